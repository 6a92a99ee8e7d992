package com.valdalor.webapp.ketura.event;

import com.valdalor.application.db.IDatabase;

import java.sql.Connection;

import javax.servlet.ServletContext;

public interface IEventListener
{
    /**
     * Notifies the event listener that an event has occured.
     *
     * @param idb the database.
     * @param cn the database connection.
     * @param servletContext the servlet context.
     * @param event the event being notified.
     */
    public void eventOccured(IDatabase idb, Connection cn, ServletContext servletContext, IEvent event);
    /**
     * Finalises any resources used by the event listener.
     */
    public void shutdown();
}
