/*
 * Same three entry points for this driver: a single run with parameters that returns an int, and
 * two batch forms that return an int array, one of which takes the rows directly.
 */
package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MSJDBC-specific execution methods.
 */
public interface ISupportsMSJDBC
{ 
    int executeMSJDBC(IDatabase db,Connection cn,Object[] aobjParameters) throws SQLException,ApplicationException;
    int[] executeBatchMSJDBC(IDatabase db,Connection cn,Object[][] aaobjBatchData) throws SQLException,ApplicationException;
    int[] executeBatchMSJDBC(IDatabase db,Connection cn) throws SQLException,ApplicationException;
}
