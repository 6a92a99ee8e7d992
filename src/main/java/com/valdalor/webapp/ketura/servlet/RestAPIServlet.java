package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIServlet extends ServletContainer
{
    /**
     * This attribute name stores the Connection object to the database.
     */
    public static final String CONNECTION_ATTRIBUTE_NAME = RestAPIServlet.class.getName() + "#Connection";

    /**
     * This attribute name stores the IDatabase object that represents the database.
     */
    public static final String DATABASE_ATTRIBUTE_NAME = RestAPIServlet.class.getName() + "#Database";

    /**
     * This method is called when the container receives a request for which this servlet is the intended receiver.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @throws ServletException Thrown if there is a problem processing the request.
     * @throws IOException Thrown if there is a problem processing the request.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        IDatabase database = null;
        Connection connection = null;
        boolean exceptionTriggered = false;

        // Increment the number of requests being processed.
        synchronized (UnauthenticatedArticleServlet.class)
        {
            // Return a service temporarily unavailable error, if the service has been suspended.
            if (UnauthenticatedArticleServlet.isServiceSuspended(this.getServletContext()))
            {
                assert !response.isCommitted();
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,"Service is currently suspended");
                return;
            }
            UnauthenticatedArticleServlet.incrementRequestsBeingProcessedCount();
        }


        try
        {
             database = UnauthenticatedArticleServlet.getDatabase(this.getServletContext());
            assert database != null;

            connection = this.getConnection(database);
        // Report a server error if there was a problem getting a connection to the database.
            if (connection == null)
            {
            	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Could not establish connection to database");
            	return;
            }

            // Put the database, and connection, in as attributes so they can be used.
                request.setAttribute(DATABASE_ATTRIBUTE_NAME, database);
            request.setAttribute(CONNECTION_ATTRIBUTE_NAME,connection);
                
            // Call on the superclass to do the processing of the servlet.
            super.service(request, response);
        }
        catch (Exception e)
        {
            exceptionTriggered = true;
            assert !response.isCommitted();
            // Get the exception error message.
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            this.getServletContext().log(writer.toString());
            // Send this error response to the client.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Internal server error");
        }
        finally
        {
            try
            {
                // Perform the uninitialization of the servlet.
                uninitialize(request,response,database,connection,exceptionTriggered);
            }
            finally
            {
                // Decrement the number of requests being processed.
                UnauthenticatedArticleServlet.decrementRequestsBeingProcessedCount();
            }
        }
    }

    /**
     * This method gets an open connection to the database.
     * @param database The IDatabase object that represents the database.
     * @return Returns an open connection to the database, or null, if a database connection can't be established.
     */
    private final Connection getConnection(IDatabase database)
    {
        Connection newConnection = null;

        // Try and get the database connection.
        try
        {
            newConnection = database.getConnection(this);
        }
        catch (SQLException e)
        {
            // Report the error and return null.
            this.getServletContext().log("Getting a new database connection failed.",e);

            return null;
        }

        // Return null if a connection could not be established.
        if (newConnection == null)
        {
            return null;
        }


        // Try and set the isolation level to SERIALIZABLE.
        try
        {
            UnauthenticatedArticleServlet.setTransactionIsolationLevel(database,newConnection,Connection.TRANSACTION_SERIALIZABLE);
        }
        catch (SQLException e)
        {
            // Report the error and return null.
            this.getServletContext().log("Setting database connection transaction isolation level failed.",e);

            return null;
        }


        return newConnection;
    }

    /**
     * This method performs the uninitialization required when processing completes.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @param database The IDatabase object which represents the database.
     * @param connection The open connection to the database.
     * @param exceptionTriggered A boolean value which indicates whether the request triggered an exception.
     * @throws IOException Occurs if there is an error sending an error response to the client.
     */
    private final void uninitialize(HttpServletRequest request,
                                    HttpServletResponse response,
                                    IDatabase database,
                                    Connection connection,
                                    boolean exceptionTriggered)
        throws IOException
    {
        // Nothing to uninitialize if a connection wasn't ever established.
        if (connection == null)
        {
            return;
        }

        // Nothing to uninitialize if the connection was closed and invalidated.
        if (RequestUtilities.isConnectionClosedAndMarkedAsInvalidated(request))
        {
            return;
        }

        // Try and perform a rollback of the transaction.
        try
        {
            // Check that there were no outstanding ObjectCache queued invalidations.
            if (!exceptionTriggered &&
                database.getObjectCache().getCountOfOutstandingInvalidations(connection) != 0)
            {
                this.getServletContext().log("ERROR: There were outstanding ObjectCache queued invalidations following servlet completion.");
            }

            // Perform the rollback of the transaction, discarding the object cache queued invalidations.
            //
            database.rollback(connection);
        }
        catch (SQLException e)
        {
            // If rollback fails, there is not much we can do other than report the error and carry on
            // to close this database connection.
            this.getServletContext().log("Rollback of database connection transaction failed.",e);

        }

        // Try and set the isolation level back to SERIALIZABLE.
        try
        {
            UnauthenticatedArticleServlet.setTransactionIsolationLevel(database,connection,Connection.TRANSACTION_SERIALIZABLE);
        }
        catch (SQLException e)
        {
            // Report the error but don't close the connection, as we have successfully rolledback, and the request succeeded,
            // but there was a problem putting the connection back into a reusable state.
            this.getServletContext().log("Setting database connection transaction isolation level failed.",e);

            if (!exceptionTriggered && !response.isCommitted())
            {
                // Get the exception error message.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                // Send this error response to the client.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,writer.toString());
            }
        }

        // Try and close the connection.
        try
        {
            database.close(connection);
        }
        catch (SQLException e)
        {
            // If close fails, there is not much we can do.  Report the error and send an error response to the client.
            this.getServletContext().log("Close of database connection failed.",e);

            if (!exceptionTriggered && !response.isCommitted())
            {
                // Get the exception error message.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                // Send this error response back to the client.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,writer.toString());

            }
        }
    }
}
