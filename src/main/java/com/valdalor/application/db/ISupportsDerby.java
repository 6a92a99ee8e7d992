/*
 * Lets an implementor run itself against this backend, given the IDatabase and Connection
 * explicitly: once with a parameter array, or as a batch either with or without rows passed in.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Derby-specific execution methods.
 */
public interface ISupportsDerby
{ 
    int executeDerby(IDatabase db,Connection cn,Object[] aobjParameters) throws SQLException,ApplicationException;
    int[] executeBatchDerby(IDatabase db,Connection cn,Object[][] aaobjBatchData) throws SQLException,ApplicationException;
    int[] executeBatchDerby(IDatabase db,Connection cn) throws SQLException,ApplicationException;
}
