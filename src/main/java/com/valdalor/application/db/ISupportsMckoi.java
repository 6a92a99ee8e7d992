/*
 * Backend-specific hooks that take the IDatabase and Connection explicitly: executeMckoi runs one
 * parameter set, while the executeBatchMckoi overloads run a batch, either from a supplied row
 * array or without one.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Mckoi-specific execution methods.
 */
public interface ISupportsMckoi
{ 
    int executeMckoi(IDatabase db,Connection cn,Object[] aobjParameters) throws SQLException,ApplicationException;
    int[] executeBatchMckoi(IDatabase db,Connection cn,Object[][] aaobjBatchData) throws SQLException,ApplicationException;
    int[] executeBatchMckoi(IDatabase db,Connection cn) throws SQLException,ApplicationException;
}
