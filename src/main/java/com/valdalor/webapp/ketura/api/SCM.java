package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceLoader;


/**
 * Static data access for SCM configurations and the changeset tables tblChangeSets, tblChanges and
 * tblIssueChangeSets, plus the registry of SCM plugins found on the class path. Every method takes
 * the caller's IDatabase and Connection and rejects null for both.
 */
public class SCM
{
	//========================================================================================
	//                                  STATIC HELPERS
	//========================================================================================
	private static final String SQL_INSERT_SCM                                   = " INSERT INTO tblScms (Type, Name, Username, Password, ServerAddress, ExecutableLocation, LastChecked, WebInterfaceId, WebInterfaceField1, WebInterfaceField2, WebInterfaceField3, WebInterfaceField4)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * ScmId is the second sort key, so configurations that share a name still come back in a fixed
	 * order.
	 */
	private static final String SQL_GET_SCM_CONFIGURATIONS                       = " SELECT ScmId, Type, Name, Username, Password, ServerAddress, ExecutableLocation, LastChecked, WebInterfaceId, WebInterfaceField1, WebInterfaceField2, WebInterfaceField3, WebInterfaceField4 FROM tblScms ORDER BY Name Asc, ScmId ASC";
	/**
	 * This single-row query backs getSCMConfiguration, configurationExists and the original-value
	 * check in updateSCMConfiguration. Its column names are the keys used in hmOriginalValues.
	 */
	private static final String SQL_GET_SCM_CONFIGURATION                        = " SELECT ScmId, Type, Name, Username, Password, ServerAddress, ExecutableLocation, LastChecked, WebInterfaceId, WebInterfaceField1, WebInterfaceField2, WebInterfaceField3, WebInterfaceField4 FROM tblScms WHERE ScmId = ?";
	private static final String SQL_DELETE_SCMS                                  = " DELETE FROM tblScms WHERE ScmId = ?";
	private static final String SQL_UPDATE_SCM                                   = " UPDATE tblScms SET  Type = ?,  Name = ?,  Username = ?,  Password = ?,  ServerAddress = ?,  ExecutableLocation = ?,  WebInterfaceId = ?,  WebInterfaceField1 = ?,  WebInterfaceField2 = ?,  WebInterfaceField3 = ?,  WebInterfaceField4 = ? WHERE ScmId = ?";
	private static final String SQL_UPDATE_SCM_LAST_CHECKED                      = " UPDATE tblScms SET  LastChecked = ? WHERE ScmId = ?";
	private static final String SQL_INSERT_CHANGESET                             = " INSERT INTO tblChangeSets (ScmId, ScmChangeSetId, Comment, Submitter, SubmissionTimestamp) VALUES (?,?,?,?,?)";
	/**
	 * The three SCM deletes must run in the order 33, 34, 35. The first two find their rows
	 * through a subquery on tblChangeSets, so if the changesets were deleted first, those
	 * subqueries would match nothing and the link and change rows would stay behind.
	 */
	private static final String SQL_DELETE_ISSUE_CHANGESET_ASSOCIATIONS          = " DELETE FROM tblIssueChangeSets WHERE ChangeSetId IN (SELECT ChangeSetId FROM tblChangeSets WHERE ScmId = ?)";
	private static final String SQL_DELETE_CHANGES                               = " DELETE FROM tblChanges WHERE ChangeSetId IN (SELECT ChangeSetId FROM tblChangeSets WHERE ScmId = ?)";
	private static final String SQL_DELETE_CHANGESETS                            = " DELETE FROM tblChangeSets WHERE ScmId = ?";
	private static final String SQL_INSERT_CHANGE                                = " INSERT INTO tblChanges (ChangeSetId, ScmPath) VALUES (?,?)";
	private static final String SQL_INSERT_ISSUE_CHANGE_CHANGESET_ASSOCIATION    = " INSERT INTO tblIssueChangeSets (IssueId, ChangeSetId) VALUES (?,?)";
	private static final String SQL_DELETE_ISSUE_FROM_ISSUE_CHANGESET_ASSOCIATIONS = "DELETE FROM tblIssueChangeSets WHERE IssueId = ?";
	/**
	 * This deletes every change whose changeset has no row left in tblIssueChangeSets, for any SCM
	 * and not only the issues just unlinked. A changeset that was created but not yet linked to an
	 * issue is removed as well. GROUP BY only removes duplicate ids from the subquery.
	 */
	private static final String SQL_DELETE_CHANGES_THAT_ARE_NO_LONGER_ASSOCIATED = "DELETE FROM tblChanges WHERE tblChanges.ChangeSetId NOT IN (SELECT tblIssueChangeSets.ChangeSetId FROM tblIssueChangeSets GROUP BY tblIssueChangeSets.ChangeSetId)";
	/**
	 * This must run after the changes delete above, because both statements find their targets the
	 * same way and the changes are keyed by ChangeSetId. It removes every changeset with no issue
	 * link, whichever SCM it belongs to.
	 */
	private static final String SQL_DELETE_CHANGESETS_THAT_ARE_NO_LONGER_ASSOCIATED = "DELETE FROM tblChangeSets WHERE tblChangeSets.ChangeSetId NOT IN (SELECT tblIssueChangeSets.ChangeSetId FROM tblIssueChangeSets GROUP BY tblIssueChangeSets.ChangeSetId)";
	private static final String SQL_SELECT_CHANGE                                = "SELECT ChangeId, ChangeSetId, ScmPath FROM tblChanges WHERE ChangeId = ?";
	/**
	 * Despite its name, this query returns rows from tblChanges, one per changed path in the given
	 * changeset, not the changeset row itself.
	 */
	private static final String SQL_SELECT_CHANGE_SET                            = "SELECT ChangeId, ChangeSetId, ScmPath FROM tblChanges WHERE ChangeSetId = ?";
	
	
	//the list of available plugin for our app to use (could be 0)
	private static final HashMap<String, ISCMPlugin> AVAILABLE_PLUGINS_MAP  = new HashMap<String, ISCMPlugin>(5);
	/**
	 * The list keeps the order in which providers were discovered, and the map is keyed by
	 * canonical class name. If two providers share a canonical name, the map keeps the later one
	 * while the list keeps both.
	 */
	private static final ArrayList<ISCMPlugin> AVAILABLE_PLUGINS_LIST       = new ArrayList<ISCMPlugin>(5);
	
	//static initialization block used to pick up any plugins available for use 
	static
	{
	    // This runs once, when the SCM class is first loaded. Providers are found through
	    // META-INF/services entries for ISCMPlugin on the class path. If none are found, both
	    // collections stay empty and getPlugin returns null for every name.
	    for (Iterator<ISCMPlugin> i = ServiceLoader.load(ISCMPlugin.class).iterator(); i.hasNext();)
	    {
	        // Each provider is instantiated once here, and that single instance is shared by every
	        // caller for the life of the class.
	        final ISCMPlugin plugin = i.next();
	        //map for quick access to plugins 
	        AVAILABLE_PLUGINS_MAP.put(plugin.getClass().getCanonicalName(), plugin);
	        //list for ordered access to plugins
	        AVAILABLE_PLUGINS_LIST.add(plugin);
	    }
	    
	}
	
	/**
	 * Getter for list of available SCM plugins
	 * @return An iterator for the available SCM plugins
	 */
	public static Iterator<ISCMPlugin> getAvailablePlugins()
	{
	    // The iterator walks the shared list directly, so calling remove() on it would take the
	    // plugin away for all later callers.
	    return AVAILABLE_PLUGINS_LIST.iterator();
	}
	
	/**
	 * Retrieves a specific SCM plugin reference based on it's classname
	 * @param sClassname The classname of the plugin we wish to retrieve
	 * @return A specific SCM plugin
	 */
	public static ISCMPlugin getPlugin(String sClassname)
	{
	    // A null name throws, while a name that is non-null but unknown returns null.
	    if (sClassname == null)
	    {
	        throw new NullPointerException("sClassname must not be null");
	    }
	    // A whitespace-only name is rejected, but the lookup below uses the name exactly as given.
	    // A name with surrounding spaces, or one that matches no provider, returns null rather
	    // than throwing.
	    if (sClassname.trim().length() == 0)
	    {
	        throw new IllegalArgumentException("sClassname must not be an empty string");
	    }
	    return AVAILABLE_PLUGINS_MAP.get(sClassname);
	}
	
	
    /**
     * Creates a new SCM configuration
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param sType The type of SCM, can be one of the values specified in Constants.java
     * @param sName The user supplied name of this SCM configuration, used only for the purposes of identification
     * @param sUsername The username required to access this SCM repository
     * @param sPassword The password required to access this SCM repository
     * @param sServerAddress The address of the SCM repository server
     * @param sExecutableLocation The location, relative to this running instance of Ketura, where the SCM executable is located
     * @param sWebInterfaceId The id that unique identifies this SCM throughout an entire installation of Ketura
     * @param sWebInterfaceField1 Data required by the native web integration plugin
     * @param sWebInterfaceField2 Data required by the native web integration plugin
     * @param sWebInterfaceField3 Data required by the native web integration plugin
     * @param sWebInterfaceField4 Data required by the native web integration plugin
     * @return The id of the new SCM
     * @throws SQLException
     * @throws ApplicationException
     */
    public static int createSCMConfiguration(IDatabase db, Connection cn,  String sType, String sName, String sUsername, String sPassword,  String sServerAddress,  String sExecutableLocation, String sWebInterfaceId, String sWebInterfaceField1, String sWebInterfaceField2, String sWebInterfaceField3, String sWebInterfaceField4) throws SQLException, ApplicationException
    {
        // All null checks come before any blank check, so a null argument always surfaces as
        // NullPointerException, even when another argument is blank.
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }        
        
        if (sType == null)
        {
            throw new NullPointerException("sType cannot be null.");
        }
        
        if (sName == null)
        {
            throw new NullPointerException("sName cannot be null.");
        }            
        
        if (sUsername == null)
        {
            throw new NullPointerException("sUsername cannot be null.");
        } 

        if (sPassword == null)
        {
            throw new NullPointerException("sPassword cannot be null.");
        } 

        if (sServerAddress == null)
        {
            throw new NullPointerException("sServerAddress cannot be null.");
        } 

        if (sExecutableLocation == null)
        {
            throw new NullPointerException("sExecutableLocation cannot be null.");
        } 

        if (sWebInterfaceId == null)
        {
            throw new NullPointerException("sWebInterfaceId cannot be null.");
        } 

        if (sWebInterfaceField1 == null)
        {
            throw new NullPointerException("sWebInterfaceField1 cannot be null.");
        } 
        
        if (sWebInterfaceField2 == null)
        {
            throw new NullPointerException("sWebInterfaceField2 cannot be null.");
        }
        
        if (sWebInterfaceField3 == null)
        {
            throw new NullPointerException("sWebInterfaceField3 cannot be null.");
        }  
        
        if (sWebInterfaceField4 == null)
        {
            throw new NullPointerException("sWebInterfaceField4 cannot be null.");
        }             
                
        // Password and the four WebInterfaceField values are only null-checked, so empty strings
        // are stored as given. Every other string must contain at least one non-whitespace
        // character.
        if (sType.trim().length() == 0)
        {
            throw new IllegalArgumentException("sType cannot be an empty string.");
        }
        
        if (sName.trim().length() == 0)
        {
            throw new IllegalArgumentException("sName cannot be an empty string.");
        }   
        
        if (sUsername.trim().length() == 0)
        {
            throw new IllegalArgumentException("sUsername cannot be an empty string.");
        }         
        
        if (sServerAddress.trim().length() == 0)
        {
            throw new IllegalArgumentException("sServerAddress cannot be an empty string.");
        } 
        
        if (sExecutableLocation.trim().length() == 0)
        {
            throw new IllegalArgumentException("sExecutableLocation cannot be an empty string.");
        }    
        
        if (sWebInterfaceId.trim().length() == 0)
        {
            throw new IllegalArgumentException("sWebInterfaceId cannot be an empty string.");
        }        
        
        // The values must stay in the column order of SQL_INSERT_SCM. LastChecked is not supplied
        // by the caller and always starts at Constants.SCM_LAST_CHECKED_TIMESTAMP_INITIAL_VALUE.
        // The returned id is the generated ScmId.
        return Utils.executeUpdateProcedureAndReturnIdentity
            ( db
            , cn
            , SQL_INSERT_SCM
            , new Object [] 
              { 
                sType
              , sName
              , sUsername
              , sPassword
              , sServerAddress
              , sExecutableLocation
              , Constants.SCM_LAST_CHECKED_TIMESTAMP_INITIAL_VALUE
              , sWebInterfaceId
              , sWebInterfaceField1
              , sWebInterfaceField2
              , sWebInterfaceField3
              , sWebInterfaceField4
              }
            );
    }    
    
    /**
     * Deletes multiple SCM configurations
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param aiScmIds An array of the SCM ids to delete
     * @return An array representing the number of rows affected by each delete statement  
     * @throws SQLException
     * @throws ApplicationException
     */
    public static int [] deleteSCMConfigurations(IDatabase db, Connection cn, Integer [] aiScmIds) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (aiScmIds == null)
        {
            throw new NullPointerException("iScmIds must not be null");
        }

        // An empty array is rejected here rather than being passed on as an empty batch.
        if (aiScmIds.length == 0)
        {
            throw new IllegalArgumentException("iScmIds must not be a zero length array");
        }
        
        //set up parameter array         
        Integer [][] aParameters = new Integer [aiScmIds.length][1];
        // Each id becomes a one-element parameter row, so the single DELETE runs once per id in
        // one batch. For example, ids {4, 9} become {{4}, {9}}, and the returned counts line up
        // with the input by index.
        for (int i = 0; i < aParameters.length; i++)
        {
        	aParameters [i][0] = aiScmIds [i];
        }
        
        // Only tblScms rows are removed here. Changesets, changes and issue links for these ids
        // are removed by deleteAllAssociationsForScm.
        return Utils.executeBatchUpdateProcedureAndReturnRowCounts 
        ( db  
        , cn
        , SQL_DELETE_SCMS
        , aParameters
        , false
        );          
    }
            
    /**
     * Updates the specified SCM's configuration
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iScmId The ID of the SCM to update
     * @param sType The type of SCM, can be one of the values specified in Constants.java
     * @param sName The user supplied name of this SCM configuration, used only for the purposes of identification
     * @param sUsername The username required to access this SCM repository
     * @param sPassword The password required to access this SCM repository
     * @param sServerAddress The address of the SCM repository server
     * @param sExecutableLocation The location, relative to this running instance of Ketura, where the SCM executable is located
     * @param sWebInterfaceId The id that unique identifies this SCM throughout an entire installation of Ketura
     * @param sWebInterfaceField1 Data required by the native web integration plugin
     * @param sWebInterfaceField2 Data required by the native web integration plugin
     * @param sWebInterfaceField3 Data required by the native web integration plugin
     * @param sWebInterfaceField4 Data required by the native web integration plugin
     * @param sOriginalType The type of SCM, can be one of the values specified in Constants.java
     * @param sOriginalName The user supplied name of this SCM configuration, used only for the purposes of identification
     * @param sOriginalUsername The username required to access this SCM repository
     * @param sOriginalPassword The password required to access this SCM repository
     * @param sOriginalServerAddress The address of the SCM repository server
     * @param sOriginalExecutableLocation The location, relative to this running instance of Ketura, where the SCM executable is located
     * @param sOriginalWebInterfaceId The id that unique identifies this SCM throughout an entire installation of Ketura
     * @param sOriginalWebInterfaceField1 Data required by the native web integration plugin
     * @param sOriginalWebInterfaceField2 Data required by the native web integration plugin
     * @param sOriginalWebInterfaceField3 Data required by the native web integration plugin
     * @param sOriginalWebInterfaceField4 Data required by the native web integration plugin
     * @throws ApplicationException
     * @throws SQLException
     */
    public static void updateSCMConfiguration 
    ( IDatabase db
    , Connection cn
    , Integer iScmId
    , String sType
    , String sName
    , String sUsername
    , String sPassword
    , String sServerAddress
    , String sExecutableLocation
    , String sWebInterfaceId 
    , String sWebInterfaceField1 
    , String sWebInterfaceField2
    , String sWebInterfaceField3
    , String sWebInterfaceField4
    , String sOriginalType
    , String sOriginalName
    , String sOriginalUsername
    , String sOriginalPassword
    , String sOriginalServerAddress
    , String sOriginalExecutableLocation
    , String sOriginalWebInterfaceId 
    , String sOriginalWebInterfaceField1 
    , String sOriginalWebInterfaceField2
    , String sOriginalWebInterfaceField3
    , String sOriginalWebInterfaceField4
    ) throws ApplicationException, SQLException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }   
        
        if (iScmId == null)
        {
            throw new NullPointerException("iScmId must not be null");
        }       
        
        if (sType == null)
        {
            throw new NullPointerException("sType cannot be null.");
        }
        
        if (sName == null)
        {
            throw new NullPointerException("sName cannot be null.");
        }            
        
        if (sUsername == null)
        {
            throw new NullPointerException("sUsername cannot be null.");
        } 

        if (sPassword == null)
        {
            throw new NullPointerException("sPassword cannot be null.");
        } 

        if (sServerAddress == null)
        {
            throw new NullPointerException("sServerAddress cannot be null.");
        } 

        if (sExecutableLocation == null)
        {
            throw new NullPointerException("sExecutableLocation cannot be null.");
        } 

        if (sWebInterfaceId == null)
        {
            throw new NullPointerException("sWebInterfaceId cannot be null.");
        } 

        if (sWebInterfaceField1 == null)
        {
            throw new NullPointerException("sWebInterfaceField1 cannot be null.");
        } 
        
        if (sWebInterfaceField2 == null)
        {
            throw new NullPointerException("sWebInterfaceField2 cannot be null.");
        }
        
        if (sWebInterfaceField3 == null)
        {
            throw new NullPointerException("sWebInterfaceField3 cannot be null.");
        }  
        
        if (sWebInterfaceField4 == null)
        {
            throw new NullPointerException("sWebInterfaceField4 cannot be null.");
        } 
        
        if (sOriginalType == null)
        {
            throw new NullPointerException("sOriginalType cannot be null.");
        }
        
        if (sOriginalName == null)
        {
            throw new NullPointerException("sOriginalName cannot be null.");
        }            
        
        if (sOriginalUsername == null)
        {
            throw new NullPointerException("sOriginalUsername cannot be null.");
        } 

        if (sOriginalPassword == null)
        {
            throw new NullPointerException("sOriginalPassword cannot be null.");
        } 

        if (sOriginalServerAddress == null)
        {
            throw new NullPointerException("sOriginalServerAddress cannot be null.");
        } 

        if (sOriginalExecutableLocation == null)
        {
            throw new NullPointerException("sOriginalExecutableLocation cannot be null.");
        } 

        if (sOriginalWebInterfaceId == null)
        {
            throw new NullPointerException("sOriginalWebInterfaceId cannot be null.");
        } 

        if (sOriginalWebInterfaceField1 == null)
        {
            throw new NullPointerException("sOriginalWebInterfaceField1 cannot be null.");
        } 
        
        if (sOriginalWebInterfaceField2 == null)
        {
            throw new NullPointerException("sOriginalWebInterfaceField2 cannot be null.");
        }
        
        if (sOriginalWebInterfaceField3 == null)
        {
            throw new NullPointerException("sOriginalWebInterfaceField3 cannot be null.");
        }  
        
        if (sOriginalWebInterfaceField4 == null)
        {
            throw new NullPointerException("sOriginalWebInterfaceField4 cannot be null.");
        }       
                        
        // The same rule as in createSCMConfiguration applies to both the new and the original
        // values: Password and the WebInterfaceField values may be empty, the rest may not be
        // blank.
        if (sType.trim().length() == 0)
        {
            throw new IllegalArgumentException("sType cannot be an empty string.");
        }
        
        if (sName.trim().length() == 0)
        {
            throw new IllegalArgumentException("sName cannot be an empty string.");
        }   
        
        if (sUsername.trim().length() == 0)
        {
            throw new IllegalArgumentException("sUsername cannot be an empty string.");
        }         
        
        if (sServerAddress.trim().length() == 0)
        {
            throw new IllegalArgumentException("sServerAddress cannot be an empty string.");
        } 
        
        if (sExecutableLocation.trim().length() == 0)
        {
            throw new IllegalArgumentException("sExecutableLocation cannot be an empty string.");
        }    
        
        if (sWebInterfaceId.trim().length() == 0)
        {
            throw new IllegalArgumentException("sWebInterfaceId cannot be an empty string.");
        }        
                
        if (sOriginalType.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalType cannot be an empty string.");
        }
        
        if (sOriginalName.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalName cannot be an empty string.");
        }   
        
        if (sOriginalUsername.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalUsername cannot be an empty string.");
        }         
        
        if (sOriginalServerAddress.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalServerAddress cannot be an empty string.");
        } 
        
        if (sOriginalExecutableLocation.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalExecutableLocation cannot be an empty string.");
        }    
        
        if (sOriginalWebInterfaceId.trim().length() == 0)
        {
            throw new IllegalArgumentException("sOriginalWebInterfaceId cannot be an empty string.");
        }        
        
        // The keys must match the column names returned by SQL_GET_SCM_CONFIGURATION, because the
        // stored row is checked against these values before the update runs. A key that is
        // misspelt or missing would not be compared.
        HashMap<String, Object> hmOriginalValues = new HashMap<String, Object>();
        
        hmOriginalValues.put("Type", sOriginalType);
        hmOriginalValues.put("Name", sOriginalName);
        hmOriginalValues.put("Username", sOriginalUsername);
        // The password is part of the comparison, so the caller has to pass the stored password as
        // the original value even when it is not being changed.
        hmOriginalValues.put("Password", sOriginalPassword);
        hmOriginalValues.put("ServerAddress", sOriginalServerAddress);
        hmOriginalValues.put("ExecutableLocation", sOriginalExecutableLocation);
        hmOriginalValues.put("WebInterfaceId", sOriginalWebInterfaceId);
        hmOriginalValues.put("WebInterfaceField1", sOriginalWebInterfaceField1);
        hmOriginalValues.put("WebInterfaceField2", sOriginalWebInterfaceField2);
        hmOriginalValues.put("WebInterfaceField3", sOriginalWebInterfaceField3);
        hmOriginalValues.put("WebInterfaceField4", sOriginalWebInterfaceField4);
        
        //check integrity of original data
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase 
        ( db
        , cn
        , SQL_GET_SCM_CONFIGURATION
        , new Object [] { iScmId }
        , hmOriginalValues
        );            
                    
        // The parameters follow the SET list in SQL_UPDATE_SCM, with iScmId last for the WHERE
        // clause. LastChecked is not part of this statement; it is written only by
        // updateSCMConfigurationLastChecked.
        Utils.executeUpdateProcedureAndReturnRowCount 
        ( db    
        , cn
        , SQL_UPDATE_SCM
        , new Object [] 
          { 
            sType
          , sName
          , sUsername
          , sPassword
          , sServerAddress
          , sExecutableLocation
          , sWebInterfaceId
          , sWebInterfaceField1
          , sWebInterfaceField2
          , sWebInterfaceField3
          , sWebInterfaceField4
          , iScmId                    
          }
        , true
        );   
    }
    
    /**
     * Updates the last checked value for a specific SCM configuration
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iScmId The SCM id of the scm configuration to update
     * @param lLastChecked The timestamp, represented as the num of milliseconds since epoch, to store as the SCM's last checked value
     * @throws SQLException
     * @throws ApplicationException
     */
    public static void updateSCMConfigurationLastChecked(IDatabase db,  Connection cn, Integer iScmId, Long lLastChecked) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        // Only the id is validated; lLastChecked is bound to the update as given.
        if (iScmId == null)
        {
            throw new NullPointerException("iScmId must not be null");
        }
        
        //execute update                   
        Utils.executeUpdateProcedureAndReturnRowCount 
        ( db    
        , cn
        , SQL_UPDATE_SCM_LAST_CHECKED
        , new Object [] 
          { 
            lLastChecked
          , iScmId                    
          }
        , true
        ); 
    }
    
    /**
     * Retrieves all SCM configurations available
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @return All currently available SCM configurations 
     * @throws ApplicationException
     * @throws SQLException
     */
    public static InMemoryResultSet getSCMConfigurations(IDatabase db, Connection cn) throws ApplicationException, SQLException 
    {  
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        // No parameters are bound, because the query has no placeholders and returns every
        // configuration.
        return Utils.getInMemoryResultSet(db, cn, SQL_GET_SCM_CONFIGURATIONS, null /*no parameters*/, false /*not cached*/);
    }
    
    /**
     * Retrieves a specific SCM configuration
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iScmId The SCM configuration that we wish to retrieve
     * @param bCache Determines whether the query is to be cached or not
     * @return The SCM configuration
     * @throws ApplicationException
     * @throws SQLException
     */
    public static InMemoryResultSet getSCMConfiguration(IDatabase db, Connection cn, Integer iScmId, boolean bCache) throws ApplicationException, SQLException 
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (iScmId == null)
        {
            throw new NullPointerException("iScmId cannot be null.");
        }
        
        // bCache is passed through unchanged, so the caller decides whether this lookup is cached.
        return Utils.getInMemoryResultSet(db, cn, SQL_GET_SCM_CONFIGURATION, new Object [] { iScmId }, bCache /*cache if required*/);
    }    
    
    /**
     * Checks if the supplied SCM configuration exists or not
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iScmId The SCM configuration that we wish to check for
     * @return True if the SCM configuration exists, false otherwise
     * @throws ApplicationException
     * @throws SQLException
     */
    public static boolean configurationExists(IDatabase db, Connection cn, Integer iScmId) throws ApplicationException, SQLException 
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (iScmId == null)
        {
            throw new NullPointerException("iScmId cannot be null.");
        }
        
        // The full configuration query is reused here; the result is true when the id matches a
        // row.
        return Utils.recordExists
        ( db  
        , cn
        , SQL_GET_SCM_CONFIGURATION
        , new Object [] { iScmId }
        );
    }    
    
    /**
     * Creates a new changeset associated with an SCM
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iScmId The SCM id of the scm configuration to update
     * @param sScmChangeSetId The id of the change set as assigned by the SCM
     * @param sComment The comment associated with this change set
     * @param sSubmitter The submitter of this change set
     * @param dtSubmissionTimestamp The date this change set was submitted
     * @return The Ketura id assigned to this new change set
     * @throws SQLException
     * @throws ApplicationException
     */
    public static int createChangeSet(IDatabase db, Connection cn, Integer iScmId, String sScmChangeSetId, String sComment, String sSubmitter, Date dtSubmissionTimestamp) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (iScmId == null)
        {
            throw new NullPointerException("iScmId must not be null");
        }       
        
        if (sScmChangeSetId == null)
        {
            throw new NullPointerException("sScmChangeSetId cannot be null.");
        }        
        
        if (sComment == null)
        {
            throw new NullPointerException("sComment cannot be null.");
        }    

        if (sSubmitter == null)
        {
            throw new NullPointerException("sSubmitter cannot be null.");
        }            
        
        if (dtSubmissionTimestamp == null)
        {
            throw new NullPointerException("dtSubmissionTimestamp cannot be null.");
        }    
        
        // All three strings must contain at least one non-whitespace character, so an empty
        // comment or submitter is rejected rather than stored.
        if (sScmChangeSetId.trim().length() == 0)
        {
            throw new IllegalArgumentException("sScmChangeSetId cannot be an empty string.");
        }      
        
        if (sComment.trim().length() == 0)
        {
            throw new IllegalArgumentException("sComment cannot be an empty string.");
        }         
        
        if (sSubmitter.trim().length() == 0)
        {
            throw new IllegalArgumentException("sSubmitter cannot be an empty string.");
        }          
        
        // The start time is taken after validation, so the trace measures only the insert. It is
        // taken even when debug output is off.
        long lBegin = TimeTrace.getStartTime();

        //get the new changeset id
        int iReturnValue = Utils.executeUpdateProcedureAndReturnIdentity
        ( db
        , cn
        , SQL_INSERT_CHANGESET
        , new Object [] 
          { 
            iScmId
          , sScmChangeSetId
          , sComment
          , sSubmitter
          , dtSubmissionTimestamp
          }
        ); 
 
        // Timing is written only when debug information is enabled; otherwise lBegin is simply
        // unused.
        if (DefaultServletContextListener.shouldShowDebugInformation())
        {
            TimeTrace.trace(lBegin, "DEBUG: Time taken to insert new changeset " + sScmChangeSetId + '.');
        } 
        
        return iReturnValue;
    }
    
    /**
     * Removes all changeset associations for the specified SCMs
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param aiScmIds The list of scms whose associations are to be deleted
     * @return An array containing a set of arrays representing the rows affected by recursively deleting all relevant associations. Each associated query is contained in each array, i.e. [0] is for the delete issue/changeset assocs, [1] is for the delete change assocs [2] is for the delete changeset assocs
     * @throws SQLException
     * @throws ApplicationException
     */
    public static int [][] deleteAllAssociationsForScm(IDatabase db, Connection cn, Integer [] aiScmIds) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (aiScmIds == null)
        {
            throw new NullPointerException("aiScmIds must not be null");
        }

        // An empty array is rejected before any of the three batches is run.
        if (aiScmIds.length == 0)
        {
            throw new IllegalArgumentException("aiScmIds must not be a zero length array");
        }
        
        //set up parameter array 
        Integer [][] aParameters = new Integer[aiScmIds.length][1];
        // One parameter array is shared by all three batches. Java evaluates an array initializer
        // from left to right, so the returned array runs the deletes in the order the SQL
        // requires: links, then changes, then changesets. Index 0, 1 and 2 of the result match
        // that order.
        for (int i = 0; i < aParameters.length; i++)
        {
            aParameters[i][0] = aiScmIds[i];
        }
        
        //delete all issue changeset assocs
        return new int [][] { Utils.executeBatchUpdateProcedureAndReturnRowCounts
                ( db
                , cn
                , SQL_DELETE_ISSUE_CHANGESET_ASSOCIATIONS
                , aParameters
                , false
                )
                //delete all changes
                , Utils.executeBatchUpdateProcedureAndReturnRowCounts
                ( db
                , cn
                , SQL_DELETE_CHANGES
                , aParameters
                , false
                )    
                //delete all changsets
                , Utils.executeBatchUpdateProcedureAndReturnRowCounts
                ( db
                , cn
                , SQL_DELETE_CHANGESETS
                , aParameters
                , false
                )                          
        };
    }
    
    /**
     * Removes all changesets and associated changes that were ONLY associated with the specified issues
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param aiIssueIds The list of issue whose associations are to be deleted
     * @return An array representing the rows affected by deleting the issue/changeset associations of each issue
     * @throws SQLException
     * @throws ApplicationException
     */
    public static int [] deleteAllAssociationsForIssue(IDatabase db, Connection cn, Integer [] aiIssueIds) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (aiIssueIds == null)
        {
            throw new NullPointerException("aiIssueIds must not be null");
        }
        
        // An empty array is rejected before the cleanup statements can run.
        if (aiIssueIds.length == 0)
        {
            throw new IllegalArgumentException("aiIssueIds must not be a zero length array");
        }
        
        //set up parameter array 
        Integer [][] aParameters = new Integer[aiIssueIds.length][1];
        
        // Every element is checked before any statement runs, so a null anywhere in the array
        // throws before the database is touched.
        for (int i = 0; i < aParameters.length; i++)
        {
            if (aiIssueIds[i] == null)
            {
                throw new NullPointerException("aiIssueIds[" + i + "] must not be null");
            }
            
            aParameters[i][0] = aiIssueIds[i];
        }
        
        //delete all issue/changeset assocs   
        int [] aBatchUpdateCounts = Utils.executeBatchUpdateProcedureAndReturnRowCounts
        ( db
        , cn
        , SQL_DELETE_ISSUE_FROM_ISSUE_CHANGESET_ASSOCIATIONS
        , aParameters
        , false
        );
        
        //delete changes associated with previously deleted issue assocs
        Utils.executeUpdateProcedureAndReturnRowCount
        ( db
        , cn
        , SQL_DELETE_CHANGES_THAT_ARE_NO_LONGER_ASSOCIATED
        , null//no parameters required
        , false
        );       
        
        //delete changesets associated with previously deleted issue assocs
        Utils.executeUpdateProcedureAndReturnRowCount
        ( db
        , cn
        , SQL_DELETE_CHANGESETS_THAT_ARE_NO_LONGER_ASSOCIATED
        , null//no parameters required
        , false
        );           
        
        
        // Only the per-issue counts from the first batch are returned. The two cleanup statements
        // run once for the whole call, not once per issue, and their row counts are discarded.
        return aBatchUpdateCounts;
    }    
    
    /**
     * Associates several changed files with a specific changeset
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iChangeSetId The id of the changeset
     * @param asScmPaths The collection fo changed files to associate with a changeset
     * @throws SQLException
     * @throws ApplicationException
     */
    public static void createChangeSetChanges(IDatabase db, Connection cn, Integer iChangeSetId, String [] asScmPaths) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        if (iChangeSetId == null)
        {
            throw new NullPointerException("iChangeSetId must not be null");
        }        
        
        if (asScmPaths == null)
        {
            throw new NullPointerException("asScmPaths cannot be null.");
        }
        
        // An empty array is rejected, so every call inserts at least one change row.
        if (asScmPaths.length == 0)
        {
            throw new IllegalArgumentException("asScmPaths cannot be an empty string array.");
        }

        //set up parameter array 
        Object [][] aParameters = new Object[asScmPaths.length][2];
        
        // i is declared outside the loop so that afterwards it equals asScmPaths.length, which the
        // debug message reports. For example, three paths give "batch update of 3".
        int i = 0;
        for (; i < asScmPaths.length; i++)
        {
            if (asScmPaths[i] == null)
            {
                throw new NullPointerException("asScmPaths[" + i + "] must not be null");
            } 
            // This check uses length() without trim(), so a whitespace-only path is accepted here,
            // unlike the string checks elsewhere in this class.
            if (asScmPaths[i].length() == 0)
            {
                throw new IllegalArgumentException("asScmPaths [" + i + "] cannot be an empty string.");
            }             
            
            // Every row carries the same changeset id, with one row per path: {iChangeSetId,
            // path}.
            aParameters[i][0] = iChangeSetId;
            aParameters[i][1] = asScmPaths[i];
        } 
        
        // Timing covers only the batch insert, not the building of the parameter rows above.
        long lBegin = TimeTrace.getStartTime();
        
        //since results of this call are not used and if no exception occurs we can safely assume they were all inserted
        //correctly, we do not need to have this returned for anything
        Utils.executeBatchUpdateProcedureAndReturnRowCounts
        ( db 
        , cn
        , SQL_INSERT_CHANGE
        , aParameters
        , true
        );
        
        if (DefaultServletContextListener.shouldShowDebugInformation())
        {
            TimeTrace.trace(lBegin, "DEBUG:  Time taken to perform batch update of " + i + " Changeset changes.");
        }        
    }

    /**
     * Associates an issue with a changeset
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iIssueId The id of the issue
     * @param iChangeSetId The id of the changeset
     * @throws SQLException
     * @throws ApplicationException
     */
    public static void createIssueChangeSetAssociation(IDatabase db, Connection cn, Integer iIssueId, Integer iChangeSetId) throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        
        // Both ids are required. The insert adds one link row per call, so calling it repeatedly
        // with the same pair issues the insert again.
        if (iIssueId == null)
        {
            throw new NullPointerException("iIssueId cannot be null.");
        }        
        
        if (iChangeSetId == null)
        {
            throw new NullPointerException("iChangeSetId must not be null");
        }
        
        // The trace below measures only the single insert.
        long lBegin = TimeTrace.getStartTime();
        
        //update values
        Utils.executeUpdateProcedureAndReturnRowCount
        ( db    
        , cn
        , SQL_INSERT_ISSUE_CHANGE_CHANGESET_ASSOCIATION
        , new Object [] { iIssueId, iChangeSetId }
        , true
        );
        
        if (DefaultServletContextListener.shouldShowDebugInformation())
        {
            TimeTrace.trace(lBegin, "DEBUG: Time taken to insert association between changeset and issue.");
        }        
    }    
        
    /**
     * Retrieves a collection of changes associated with a particular changeset
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iChangeSetId The changeset whose associated changes are to be retuned
     * @return A collection of changes associated with a particular changeset
     * @throws ApplicationException
     * @throws SQLException
     */
    public static InMemoryResultSet getChangeSetChanges(IDatabase db, Connection cn, Integer iChangeSetId) throws ApplicationException, SQLException 
    {  
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        } 
        
        if (iChangeSetId == null)
        {
            throw new NullPointerException("iChangeSetId must not be null");
        } 
        
        // The result has one row per path recorded for the changeset, with the columns ChangeId,
        // ChangeSetId and ScmPath.
        return Utils.getInMemoryResultSet(db, cn, SQL_SELECT_CHANGE_SET, new Object [] { iChangeSetId }, true /*cache*/);
    }  
    
    /**
     * Retrieves a specific changed file 
     * @param db The database associated with this call
     * @param cn The connection associated with this call
     * @param iChangeId The id of the change
     * @return The change that was retrieved
     * @throws ApplicationException
     * @throws SQLException
     */
    public static InMemoryResultSet getChange(IDatabase db, Connection cn, Integer iChangeId) throws ApplicationException, SQLException 
    {  
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        } 
        
        if (iChangeId == null)
        {
            throw new NullPointerException("iChangeSetId must not be null");
        } 
        
        return Utils.getInMemoryResultSet(db, cn, SQL_SELECT_CHANGE, new Object [] { iChangeId }, true /*cache*/);
    }      
}
