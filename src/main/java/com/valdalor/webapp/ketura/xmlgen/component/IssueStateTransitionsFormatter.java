/*
 * Turns one issue row into XML items and adds a TransitionValid item saying whether the move
 * between two states in that row is allowed. The allowed moves come from a result set given to the
 * constructor and kept for every row this formatter handles. formatItems writes each value with
 * formatItem, then looks up the state pair taken from the first and third values in that set.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

public class IssueStateTransitionsFormatter
     extends KeturaFormatterImpl {

     /**
      * Set of the allowed issue state transitions.
      */
     private InMemoryResultSet m_rsStateTransitions;

     /**
      * Each row of the transitions set is read with the from state in column 1 and the to state in
      * column 2 as Integers, and with a column 3 that is null when the move is not allowed.
      */
     public IssueStateTransitionsFormatter(IDatabase database, Connection connection,
                                           Locale preferredLocale, InMemoryResultSet rsStateTransitions)
          throws SQLException, ApplicationException {

          super(database, connection, preferredLocale);

          m_rsStateTransitions = rsStateTransitions;
     }

     public void formatItems(Element eRecord, String[] asItemNames, Object[] aobjItemValues)
          throws SQLException, ApplicationException {

          // Names and values are paired by index, so unequal lengths are rejected before any item
          // is written.
          if (asItemNames.length != aobjItemValues.length) {
               throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
          }

          // Values at index 0 and 2 are later cast to Integer as the from and to states, so
          // callers must pass at least three values with those two as Integers.
          for (int i=0; i < asItemNames.length; ++i) {
               // Item positions passed on are 1-based, so the first name and value pair is item 1.
               formatItem(eRecord, i + 1, asItemNames[i], aobjItemValues[i]);
          }

          // Validating the issue state transition.

          XMLAddData.addDataItem(eRecord, "TransitionValid",
               getTransitionValid(m_rsStateTransitions, (Integer) aobjItemValues[0], (Integer) aobjItemValues[2]));
     }

     /**
      * Checking if we are allowed to move the issue from iFromState to
      * iToState.
      */

     private static String getTransitionValid(InMemoryResultSet rsStateTransitions,
                                                                Integer iFromState, Integer iToState) {

          String sTransitionValid = null;

          // Equal states start as "never", but a matching row found in the loop below still
          // replaces that value.
          if (iFromState.intValue() == iToState.intValue())
               sTransitionValid = "never";

          // Every row is scanned with no early exit, so when a pair appears more than once the
          // last matching row decides; for example, rows (1,2,x) then (1,2,null) give "false" for
          // a move from 1 to 2.
          for (int i=0; i < rsStateTransitions.getCountRows(); ++i) {

               Integer iFromValue = (Integer)rsStateTransitions.getObject(i, 1);
               Integer iToValue = (Integer)rsStateTransitions.getObject(i, 2);

               if(iFromState.intValue() == iFromValue.intValue() &&
                  iToState.intValue() == iToValue.intValue()) {

                    if(rsStateTransitions.getObject(i, 3) == null)
                         sTransitionValid = "false";
                    else
                         sTransitionValid = "true";
               }
          }

          // A pair with no row in the set and with different states ends as "false"; equal states
          // with no row keep "never".
          if(sTransitionValid == null)
               sTransitionValid = "false";

          return sTransitionValid;
     }
}
