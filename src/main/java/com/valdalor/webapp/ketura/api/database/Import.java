/*
 * Restores the database from an export zip file, or drops and rebuilds it from scratch, while the
 * application is held in single-user mode. importDatabase reads the schema version recorded in the
 * export file and picks the matching table list. It then drops the tables of this build's schema
 * and recreates the schema of the file's version, seeding identity columns from MetaData.txt. It
 * loads each table's XML entry and then the attachment binaries, rebuilds the search dictionary
 * and upgrades the schema from the file's version. reinitalizeDatabase drops and recreates the
 * version 38 schema with default identity seeds, populates it, and stores the licence and backup
 * location. Both use a dedicated serializable, non-autocommit connection, record a failure event
 * on error, close the connection, and restore the previous system mode only on success.
 */
package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Search;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.licence.runtime.LicenceFile;
import com.valdalor.webapp.ketura.servlet.ApplicationServletContextListener;
import com.valdalor.webapp.ketura.setup.Configure;
import com.valdalor.webapp.ketura.setup.CreateDb;
import com.valdalor.webapp.ketura.setup.PopulateDb;
import com.valdalor.webapp.ketura.setup.PopulateDbSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

/**
 * Restores the database from an export file or reinitialises it.
 */
public class Import {
  static final int        EXAMPLE_DATABASE                                     = 1;
  static final int        NORMAL_DATABASE                                      = 2;
  /**
   * Each row pairs a table name with the name of its identity column, or null when the table has
   * none; importTableData only tests whether that second value is null. Row order is the order in
   * which tables are imported, and the reverse of the version 38 list is the order in which they
   * are dropped. This version 28 list has 44 rows, including tblPriorTasks.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V28      = new String[][] {
      { "tblValidate",                           null },
      { "tblGroups",                             "GroupId" },
      { "tblContactTypes",                       "ContactTypeId" },
      { "tblCountries",                          "CountryId" },
      { "tblContacts",                           "ContactId" },
      { "tblUsers",                              "UserId" },
      { "tblPermissions",                        null },
      { "tblEvents",                             "EventId" },
      { "tblGlobalProperties",                   null },
      { "tblIssueTypes",                         "IssueType" },
      { "tblIssueSeverityTypes",                 "Severity" },
      { "tblIssueStateTypes",                    "State" },
      { "tblComponents",                         "ComponentId" },
      { "tblComponentVersions",                  "ComponentVersionId" },
      { "tblSearchStopWords",                    "WordId" },
      { "tblUserProperties",                     null },
      { "tblIssues",                             "IssueId" },
      { "tblSearchDictionary",                   null },
      { "tblEventNotifications",                 "NotificationId" },
      { "tblIssueRelations",                     null },
      { "tblIssueAttachments",                   "AttachmentId" },
      { "tblIssueContacts",                      null },
      { "tblIssueStateTransitions",              null },
      { "tblTasks",                              "TaskId" },
      { "tblPriorTasks",                         null },
      { "tblWorkEntries",                        "WorkEntryId" },
      { "tblIssueStateTaskSet",                  null },
      { "tblFavourites",                         "FavouriteId" },
      { "tblMilestones",                         "MilestoneId" },
      { "tblMilestoneIssues",                    null },
      { "tblProjectPlans",                       "ProjectPlanId" },
      { "tblAvailabilityTemplates",              "AvailabilityTemplateId" },
      { "tblUserAvailabilities",                 null },
      { "tblUserAvailabilityExceptions",         null },
      { "tblAvailabilityTemplateExceptions",     null },
      { "tblUserAllocations",                    null },
      { "tblCacheIssueValues",                   null },
      { "tblCacheTaskValues",                    null },
      { "tblCacheIssueWorkByUser",               null },
      { "tblComponentIssueStates",               null },
      { "tblCacheProjectPlanScheduleDates",      null },
      { "tblCacheUserScheduleDates",             null },
      { "tblProjectSnapshots",                   null },
      { "tblMilestoneSnapshots",                 null }
  };
  /**
   * The version 30 list is the version 28 list with tblPriorTasks removed, leaving 43 rows in
   * otherwise the same order.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V30      = new String[][] {
      { "tblValidate",                            null                    },
      { "tblGroups",                              "GroupId"               },
      { "tblContactTypes",                        "ContactTypeId"         },
      { "tblCountries",                           "CountryId"             },
      { "tblContacts",                            "ContactId"             },
      { "tblUsers",                               "UserId"                },
      { "tblPermissions",                         null                    },
      { "tblEvents",                              "EventId"               },
      { "tblGlobalProperties",                    null                    },
      { "tblIssueTypes",                          "IssueType"             },
      { "tblIssueSeverityTypes",                  "Severity"              },
      { "tblIssueStateTypes",                     "State"                 },
      { "tblComponents",                          "ComponentId"           },
      { "tblComponentVersions",                   "ComponentVersionId"    },
      { "tblSearchStopWords",                     "WordId"                },
      { "tblUserProperties",                      null                    },
      { "tblIssues",                              "IssueId"               },
      { "tblSearchDictionary",                    null                    },
      { "tblEventNotifications",                  "NotificationId"        },
      { "tblIssueRelations",                      null                    },
      { "tblIssueAttachments",                    "AttachmentId"          },
      { "tblIssueContacts",                       null                    },
      { "tblIssueStateTransitions",               null                    },
      { "tblTasks",                               "TaskId"                },
      { "tblWorkEntries",                         "WorkEntryId"           },
      { "tblIssueStateTaskSet",                   null                    },
      { "tblFavourites",                          "FavouriteId"           },
      { "tblMilestones",                          "MilestoneId"           },
      { "tblMilestoneIssues",                     null                    },
      { "tblProjectPlans",                        "ProjectPlanId"         },
      { "tblAvailabilityTemplates",               "AvailabilityTemplateId"},
      { "tblUserAvailabilities",                  null                    },
      { "tblUserAvailabilityExceptions",          null                    },
      { "tblAvailabilityTemplateExceptions",      null                    },
      { "tblUserAllocations",                     null                    },
      { "tblCacheIssueValues",                    null                    },
      { "tblCacheTaskValues",                     null                    },
      { "tblCacheIssueWorkByUser",                null                    },
      { "tblComponentIssueStates",                null                    },
      { "tblCacheProjectPlanScheduleDates",       null                    },
      { "tblCacheUserScheduleDates",              null                    },
      { "tblProjectSnapshots",                    null                    },
      { "tblMilestoneSnapshots",                  null                    }
  };
  /**
   * Compared with version 30, tblProjectPlans now comes before tblMilestones, and
   * tblAlertSubscriptions is appended, giving 44 rows. Import follows this order, so project plans
   * are loaded before milestones for files of version 31 onwards.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V31      = new String[][] {
      { "tblValidate",                            null                    },
      { "tblGroups",                              "GroupId"               },
      { "tblContactTypes",                        "ContactTypeId"         },
      { "tblCountries",                           "CountryId"             },
      { "tblContacts",                            "ContactId"             },
      { "tblUsers",                               "UserId"                },
      { "tblPermissions",                         null                    },
      { "tblEvents",                              "EventId"               },
      { "tblGlobalProperties",                    null                    },
      { "tblIssueTypes",                          "IssueType"             },
      { "tblIssueSeverityTypes",                  "Severity"              },
      { "tblIssueStateTypes",                     "State"                 },
      { "tblComponents",                          "ComponentId"           },
      { "tblComponentVersions",                   "ComponentVersionId"    },
      { "tblSearchStopWords",                     "WordId"                },
      { "tblUserProperties",                      null                    },
      { "tblIssues",                              "IssueId"               },
      { "tblSearchDictionary",                    null                    },
      { "tblEventNotifications",                  "NotificationId"        },
      { "tblIssueRelations",                      null                    },
      { "tblIssueAttachments",                    "AttachmentId"          },
      { "tblIssueContacts",                       null                    },
      { "tblIssueStateTransitions",               null                    },
      { "tblTasks",                               "TaskId"                },
      { "tblWorkEntries",                         "WorkEntryId"           },
      { "tblIssueStateTaskSet",                   null                    },
      { "tblFavourites",                          "FavouriteId"           },
      { "tblProjectPlans",                        "ProjectPlanId"         },
      { "tblMilestones",                          "MilestoneId"           },
      { "tblMilestoneIssues",                     null                    },
      { "tblAvailabilityTemplates",               "AvailabilityTemplateId"},
      { "tblUserAvailabilities",                  null                    },
      { "tblUserAvailabilityExceptions",          null                    },
      { "tblAvailabilityTemplateExceptions",      null                    },
      { "tblUserAllocations",                     null                    },
      { "tblCacheIssueValues",                    null                    },
      { "tblCacheTaskValues",                     null                    },
      { "tblCacheIssueWorkByUser",                null                    },
      { "tblComponentIssueStates",                null                    },
      { "tblCacheProjectPlanScheduleDates",       null                    },
      { "tblCacheUserScheduleDates",              null                    },
      { "tblProjectSnapshots",                    null                    },
      { "tblMilestoneSnapshots",                  null                    },
      { "tblAlertSubscriptions",                  null                    }
  };
  /**
   * It has 48 rows, with the four new tables appended at the end, so they are imported last and,
   * because version 38 shares this array, dropped first.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V32      = new String[][] { // same as v31 plus the source control tables
      { "tblValidate",                            null                    },
      { "tblGroups",                              "GroupId"               },
      { "tblContactTypes",                        "ContactTypeId"         },
      { "tblCountries",                           "CountryId"             },
      { "tblContacts",                            "ContactId"             },
      { "tblUsers",                               "UserId"                },
      { "tblPermissions",                         null                    },
      { "tblEvents",                              "EventId"               },
      { "tblGlobalProperties",                    null                    },
      { "tblIssueTypes",                          "IssueType"             },
      { "tblIssueSeverityTypes",                  "Severity"              },
      { "tblIssueStateTypes",                     "State"                 },
      { "tblComponents",                          "ComponentId"           },
      { "tblComponentVersions",                   "ComponentVersionId"    },
      { "tblSearchStopWords",                     "WordId"                },
      { "tblUserProperties",                      null                    },
      { "tblIssues",                              "IssueId"               },
      { "tblSearchDictionary",                    null                    },
      { "tblEventNotifications",                  "NotificationId"        },
      { "tblIssueRelations",                      null                    },
      { "tblIssueAttachments",                    "AttachmentId"          },
      { "tblIssueContacts",                       null                    },
      { "tblIssueStateTransitions",               null                    },
      { "tblTasks",                               "TaskId"                },
      { "tblWorkEntries",                         "WorkEntryId"           },
      { "tblIssueStateTaskSet",                   null                    },
      { "tblFavourites",                          "FavouriteId"           },
      { "tblProjectPlans",                        "ProjectPlanId"         },
      { "tblMilestones",                          "MilestoneId"           },
      { "tblMilestoneIssues",                     null                    },
      { "tblAvailabilityTemplates",               "AvailabilityTemplateId"},
      { "tblUserAvailabilities",                  null                    },
      { "tblUserAvailabilityExceptions",          null                    },
      { "tblAvailabilityTemplateExceptions",      null                    },
      { "tblUserAllocations",                     null                    },
      { "tblCacheIssueValues",                    null                    },
      { "tblCacheTaskValues",                     null                    },
      { "tblCacheIssueWorkByUser",                null                    },
      { "tblComponentIssueStates",                null                    },
      { "tblCacheProjectPlanScheduleDates",       null                    },
      { "tblCacheUserScheduleDates",              null                    },
      { "tblProjectSnapshots",                    null                    },
      { "tblMilestoneSnapshots",                  null                    },
      { "tblAlertSubscriptions",                  null                    },
      { "tblScms",                                "ScmId"                 },
      { "tblChangeSets",                          "ChangeSetId"           },
      { "tblChanges",                             "ChangeId"              },
      { "tblIssueChangeSets",                     null                    }
  };
  /**
   * Versions 33 to 38, and the current-schema constant, all refer to this same array object, so a
   * change to the version 32 rows changes every later version. Callers only read these arrays;
   * getTableNamesAsArray copies names into a new array before anything reorders them.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V33      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V32;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V34      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V33;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V35      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V34;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V36      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V35;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V37      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V36;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V38      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V37;
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_CURRENT_SCHEMA  = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V38;
  /**
   * It is declared after the later versions but reads only the version 28 field, which is
   * initialised earlier in textual order. That means it is not null when this line runs, and
   * version 29 files use the 44-row version 28 list.
   */
  static final String[][] TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V29      = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V28;
  //
  // Static fields needed for importing the attachment binary data
  //
  private static final String SQL_GET_LENGTH_OF_ISSUE_ATTACHMENT               = "SELECT Len FROM tblIssueAttachments WHERE AttachmentId = ?";
  /**
   * Both statements are keyed on AttachmentId, so they only reach rows that importTableData has
   * already inserted into tblIssueAttachments. This is why the binary import runs after the table
   * import. The stored Len value tells the driver how many bytes to read from the zip entry.
   */
  private static final String SQL_INSERT_ISSUE_ATTACHMENT_BINARY_DATA          = "UPDATE tblIssueAttachments SET Object = ? WHERE AttachmentId = ?";
  /**
   *  Indicates that the import file type whose action we indicate
   *  should be verified only (value = {@value}).
   *
   */
  public static final int IMPORT_FILE_ACTION_VERIFY_ONLY                       = 1;
  /**
   *  Indicates that the import file type whose action we indicate
   *  should be imported only (value = {@value}).
   *
   */
  public static final int IMPORT_FILE_ACTION_IMPORT_ONLY                       = 2;
  /**
   *  Indicates that the import file type whose action we indicate
   *  should be verified and then imported (value = {@value}).
   *
   */
  public static final int IMPORT_FILE_ACTION_VERIFY_AND_IMPORT                 = 3;

  /**
   * This method verifies and/or imports the export file into a new database, rebuilds the search
   * dictionary and upgrades the schema.
   *
   * @param db IDatabase interface for current database
   * @param cn Connection object for current database
   * @param iCurrentLoggedOnUser The currently logged on user
   * @param sExportDir The path of the export file.
   * @param sPathToSQLScriptFiles Path to folder containing the .sql scripts used to create the database
   * @param sDatabaseName Name of database.
   * @param iImportFileAction File action to be performed. One of <code>IMPORT_FILE_ACTION_VERIFY_ONLY</code>,
   *            <code>IMPORT_FILE_ACTION_IMPORT_ONLY</code> or <code>IMPORT_FILE_ACTION_VERIFY_AND_IMPORT</code>
   *
   * @throws NullPointerException
   * @throws IllegalArgumentException
   * @throws ApplicationException
   * @throws SQLException
   */
  public static void importAndOrVerifyFromXML(IDatabase db, Connection cn, Integer iCurrentLoggedOnUser,
                                              String sExportDir, String sPathToSQLScriptFiles, String sDatabaseName,
                                              int iImportFileAction) throws ApplicationException, SQLException {
    // These checks run before the export file is opened, so a bad argument changes nothing in the
    // database.
    if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
    // An empty path is rejected here rather than surfacing later as a failure to open the zip
    // file.
    if (sExportDir == null || sExportDir.length() == 0)
      throw new IllegalArgumentException("sExportDir must not be null or a zero length string.");
    if (sPathToSQLScriptFiles == null || sPathToSQLScriptFiles.length() == 0)
      throw new IllegalArgumentException("sPathToSQLScriptFiles must not be null or a zero length string.");
    //
    // Determine the database schema version of the export file before we import the file so
    // that we can use the correct SQL script to create the schema.
    //
    int iDatabaseSchemaVersionOfExportFile = Utils.getDatabaseSchemaVersionOfExportFile(sExportDir);
    // Only versions 28 to 38 have a table list. Each case passes its version number together with
    // its list, so verification, script selection, import order and the later upgrade all agree.
    // For example, a file reporting version 29 is handled with the version 28 list, including
    // tblPriorTasks.
    switch (iDatabaseSchemaVersionOfExportFile) {
      case 28:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 28, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V28);
        break;
      case 29:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 29, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V29);
        break;
      case 30:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 30, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V30);
        break;
      case 31:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 31, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V31);
        break;
      case 32:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 32, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V32);
        break;
      case 33:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 33, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V33);
        break;
      case 34:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 34, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V34);
        break;
      case 35:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 35, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V35);
        break;
      case 36:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 36, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V36);
        break;
      case 37:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 37, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V37);
        break;
      case 38:
        importAndOrVerifyFileOfDatabaseSchemaVersion(db, cn, sExportDir, sPathToSQLScriptFiles, sDatabaseName,
                                                     iImportFileAction, 38, TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V38);
        break;
      // Any other version, older or newer than this build knows, stops here before any table is
      // dropped.
      default:
        //
        // An unknown database schema version is being imported
        //
        throw new ApplicationException(-212, "Unsupported database schema version.");
    }
  }

  /**
   * Verifies and/or imports an export file of the given database schema version.
   *
   * @param db IDatabase interface for current database
   * @param cn Connection object for current database
   * @param sExportDir The path of the export file.
   * @param sDatabaseSQLScript A path to folder containing the .sql scripts used to create all versions
   *            of the db schema.
   * @param sDatabaseName Name of database.
   * @param iImportFileAction file import action to be performed
   * @throws IllegalArgumentException
   * @throws ApplicationException
   * @throws SQLException
   */
  private static void importAndOrVerifyFileOfDatabaseSchemaVersion(IDatabase db, Connection cn, String sExportDir,
                                                                   String sDatabaseSQLScript, String sDatabaseName,
                                                                   int iImportFileAction, int iSchemaVersion,
                                                                   String[][] saTableNamesAndIdentityColumnsForSchema)
      throws SQLException, ApplicationException {
    // This method is also reached only through importAndOrVerifyFromXML in the shown code, so
    // these checks repeat the caller's and guard direct calls.
    if (db == null || cn == null) throw new NullPointerException("db and/or cn must not be null.");
    if (sExportDir == null || sExportDir.length() == 0)
      throw new IllegalArgumentException("sExportDir must not be null or  a zero length string.");
    if (sDatabaseSQLScript == null || sDatabaseSQLScript.length() == 0)
      throw new IllegalArgumentException("sPathToSQLScriptFiles must not be null or a zero length string.");
    // Values 1 and 3 trigger the structural check of the export against the version's table set.
    // Any other value, including IMPORT_FILE_ACTION_IMPORT_ONLY, goes straight to the import
    // without it.
    if (iImportFileAction == IMPORT_FILE_ACTION_VERIFY_ONLY || iImportFileAction == IMPORT_FILE_ACTION_VERIFY_AND_IMPORT) {
      // verify the schema of the export file is identical to the specified
      // database schema version.
      Export.verifyExportedFile(sExportDir, iSchemaVersion,
                                getTableNamesAsHashSet(saTableNamesAndIdentityColumnsForSchema));
      // Verify-only returns after the check, so the database is left untouched.
      if (iImportFileAction == IMPORT_FILE_ACTION_VERIFY_ONLY) return;
    }
    // The import drops and recreates the tables, so everything after this point works on data from
    // the file. The order matters: the dictionary is rebuilt because tblSearchDictionary is never
    // imported, and the upgrade needs both the imported rows and the file's version number to know
    // where to start.
    importFileOfDatabaseSchema(db, cn, sExportDir, sDatabaseSQLScript, sDatabaseName, iSchemaVersion);
    //
    // Rebuild the search dictionary from the imported data.
    //
    rebuildSearchDictionaryWhilstTimingIt(db, cn);
    //
    // Upgrade imported data if required
    //
    Upgrade.upgradeSchemaFromVersion(db, cn, iSchemaVersion);
    // Final commit covers any work the upgrade left uncommitted on the non-autocommit connection.
    db.commit(cn);
  }

  /**
   * Drops the current tables, recreates the schema of the export file's version and imports
   * the table data and attachment binary data.
   *
   * @param db IDatabase interface for current database
   * @param cn Connection object for current database
   * @param sExportDir The path of the export file.
   * @param sDatabaseSQLScript A path to folder containing the .sql scripts used to create all versions
   *            of the db schema.
   * @param sDatabaseName Name of database.
   * @throws ApplicationException
   * @throws SQLException
   */
  private static void importFileOfDatabaseSchema(IDatabase db, Connection cn, String sExportDir,
                                               String sDatabaseSQLScript, String sDatabaseName, int iSchemaVersion)
      throws ApplicationException, SQLException {
    // The tables present before an import belong to this build's schema, not to the file's, so the
    // drop list is always the version 38 one, whatever version is being imported. The array
    // returned is a fresh copy, so reversing it below leaves the shared constant in import order.
    String[] sa_tableNames = getTableNamesOfSchemaVersionAsArray(38);
    //
    // Drop all the tables of the schema of this build, in reverse order of creation.
    //
    ArrayUtils.reverse(sa_tableNames);
    // Reverse order drops the tables appended last first; for version 38 that means
    // tblIssueChangeSets first and tblValidate last.
    db.dropTables(db, cn, sa_tableNames);
    //
    Map<String, Integer> map_tableNamesAndIdentityStartValuesFromMetaDataFile =
                                            getMapOfIdentityStartTokensAndValuesFromMetaDataFile(db, sExportDir);
    //
    // Create all database tables and views.
    //
    createDatabaseSchema(db, cn, sDatabaseName,
                         getAbsolutePathToSQLScriptFile(db, cn, sDatabaseSQLScript, iSchemaVersion),
                         map_tableNamesAndIdentityStartValuesFromMetaDataFile);
    //
    // Obtain the column data type definitions for each table in the database.
    //
    Map<String, Map<String, Integer>> m_columnLengthDefinitionMaps =
        db.getColumnDataTypes(db, cn, db.formatIdentifiers("tbl%"));
    //
    ZipFile o_zipFile = null;
    // The zip is opened again here; the metadata reader above opens and closes its own handle.
    // Table rows are loaded before attachment binaries because the binary step updates rows that
    // must already exist.
    try {
      //
      // Open the export file for import.
      //
      o_zipFile = new ZipFile(sExportDir);
      //
      // Import the table data, then the attachment binary data.
      //
      importTableData(db, cn, m_columnLengthDefinitionMaps, o_zipFile, iSchemaVersion);
      // This runs only after every table has been loaded, because it reads Len from
      // tblIssueAttachments rows created by importTableData.
      importIssueAttachmentBinaryData(db, cn, o_zipFile);
      // This commit is the point at which the table data and binaries are made durable, before the
      // dictionary rebuild and upgrade begin.
      db.commit(cn);
    }
    catch (IOException o_ioe) {
      // Any IOException in the try block lands here with the "open" message, including one raised
      // while reading a table entry or an attachment stream.
      throw new ApplicationException(-212,
                                     "There was an error whilst attempting to open the export zip file.", o_ioe);
    }
    finally {
      // The zip is closed on every path. An ApplicationException thrown by close replaces whatever
      // exception the try block was propagating.
      if (o_zipFile != null) {
        try {
          o_zipFile.close();
        }
        catch (IOException o_ioe2) {
          throw new ApplicationException("An error occured whilst attempting to close the export file.", o_ioe2);
        }
      }
    }
  }

  /**
   *
   * @param db
   * @param cn
   * @throws SQLException
   * @throws ApplicationException
   */
  private static void rebuildSearchDictionaryWhilstTimingIt(IDatabase db, Connection cn)
      throws SQLException, ApplicationException {
    // The start time is taken unconditionally; it is only reported when debug information is
    // enabled.
    long l_importSearchDictionarytTraceTime = TimeTrace.getStartTime(); // Debug Only
    // The minimum word length is read from the database, so the rebuilt dictionary honours the
    // setting stored in the freshly imported or populated data.
    int iMinimumAllowedWordLength = Search.getMinimumAllowedWordLength(db, cn);
    // This reads the current table contents. Callers therefore invoke it only after the import or
    // population has finished.
    Search.rebuildSearchDictionaryWithCommit(db, cn, iMinimumAllowedWordLength);
    // Timing output is written only when the servlet listener reports that debug information
    // should be shown.
    if (DefaultServletContextListener.shouldShowDebugInformation()) {
      TimeTrace.trace(l_importSearchDictionarytTraceTime, "Rebuild search dictionary"); // Debug only
    }
  }

  /**
   * Returns an array of tables names of the specified database schema version number. If iDatabaseSchemaVersion
   * is invalid (not supported) then an <code>ApplicationException</code> is thrown.
   *
   * @param iDatabaseSchemaVersion Database schema version number.
   * @return The array of table names.
   *
   * @throws ApplicationException If iDatabaseSchemaVersion is invalid (not supported).
   */
  private static final String[] getTableNamesOfSchemaVersionAsArray(int iDatabaseSchemaVersion)
      throws ApplicationException {
    String[] as_tableNames = null;
    // Every case builds a new array from the matching constant, so callers may reorder the result
    // freely. In the shown code only version 38 is requested, for dropping tables. Unknown numbers
    // raise code -1.
    switch (iDatabaseSchemaVersion) {
      case 28:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V28);
        break;
      case 29:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V29);
        break;
      case 30:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V30);
        break;
      case 31:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V31);
        break;
      case 32:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V32);
        break;
      case 33:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V33);
        break;
      case 34:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V34);
        break;
      case 35:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V35);
        break;
      case 36:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V36);
        break;
      case 37:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V37);
        break;
      case 38:
        as_tableNames = getTableNamesAsArray(TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V38);
        break;
      default:
        throw new ApplicationException(-1,
                                       "Unexpected exception occurred. Database schema verion number is not known.");
    }
    return as_tableNames;
  }

  /**
   * Returns the table names (the first column) of the given table definitions.
   */
  private static final String[] getTableNamesAsArray(String[][] asTableNamesAndIdentityColumnsForSchema) {
    // A null table list fails fast here instead of when the loop dereferences it.
    if (asTableNamesAndIdentityColumnsForSchema == null)
      throw new NullPointerException("asTableNamesAndIdentityColumnsForSchema must not be null.");
    // The result has one slot per row, in the same order. For example, the 48-row version 38 list
    // yields 48 names starting with tblValidate, and an empty list yields an empty array.
    String[] sa_tableNames = new String[asTableNamesAndIdentityColumnsForSchema.length];
    for (int i = 0; i < asTableNamesAndIdentityColumnsForSchema.length; i++) {
      sa_tableNames[i] = asTableNamesAndIdentityColumnsForSchema[i][0];
    }
    return sa_tableNames;
  }

  /**
   * Returns the table names (the first column) of the given table definitions as a set.
   */
  private static final HashSet<String> getTableNamesAsHashSet(String[][] asTableNamesAndIdentityColumnsForSchema) {
    if (asTableNamesAndIdentityColumnsForSchema == null)
      throw new NullPointerException("asTableNamesAndIdentityColumnsForSchema must not be null.");
    // The set is sized to the row count and keeps only the names; order is lost. That is enough
    // for Export.verifyExportedFile, which receives it as the set of tables the version must
    // contain.
    HashSet<String> hs_tableNames = new HashSet<String>(asTableNamesAndIdentityColumnsForSchema.length);
    for (int i = 0; i < asTableNamesAndIdentityColumnsForSchema.length; i++) {
      hs_tableNames.add(asTableNamesAndIdentityColumnsForSchema[i][0]);
    }
    return hs_tableNames;
  }

  /**
   *
   * @param db
   * @param cn
   * @param o_zipFile An open zip file.
   * @throws SQLException
   * @throws ApplicationException
   * @throws IOException
   */
  private static void importIssueAttachmentBinaryData(IDatabase db, Connection cn, ZipFile o_zipFile) throws SQLException,
          ApplicationException, IOException {
    // Entries are visited in the zip's own order, and only those whose names start with
    // IssueAttachment are treated as binaries; table XML entries and MetaData.txt are skipped.
    long l_attachmentBinaryDataImportTraceTime = TimeTrace.getStartTime(); // Debug Only
    int iCurrentAttachmentsImported = 0;
    for (Enumeration<? extends ZipEntry> e_zipFileEntries = o_zipFile.entries(); e_zipFileEntries.hasMoreElements();) {
      ZipEntry o_zipEntry = e_zipFileEntries.nextElement();
      String s_zipEntryName = o_zipEntry.getName();
      // The id is taken from the text between the prefix and the last four characters, which
      // assumes a .dat suffix. For example, IssueAttachment42.dat has length 21, so substring(15,
      // 17) gives "42". A non-numeric middle throws NumberFormatException, which importDatabase
      // catches as a RuntimeException.
      if (s_zipEntryName.startsWith("IssueAttachment")) {
        //
        // Write the binary data from the zip file into the attachment's record
        //
        int iAttachmentId = Integer.parseInt(s_zipEntryName.substring("IssueAttachment".length(),
            s_zipEntryName.length() - ".dat".length()));
        // Len comes from the attachment row that importTableData inserted. It tells the driver
        // exactly how many bytes to stream from the entry, so it must match the entry's size.
        Integer i_blobLength = (Integer)com.valdalor.webapp.ketura.api.Utils.getRecordItem(db, cn,
                                                            SQL_GET_LENGTH_OF_ISSUE_ATTACHMENT, // sSQLQuery,
                                                            new Object[] { Integer.valueOf(iAttachmentId) }, // objSQLArgs
                                                            "Len"); // vsColumnName
        // A new statement is prepared for every attachment and closed in the finally block below,
        // even when execute fails.
        PreparedStatement p_currentBlobImport = cn.prepareStatement(SQL_INSERT_ISSUE_ATTACHMENT_BINARY_DATA);
        // The input stream is read by the driver during execute, so the zip file must stay open
        // until this loop finishes; the caller closes it only afterwards.
        p_currentBlobImport.setBinaryStream(1,
                                            o_zipFile.getInputStream(o_zipEntry),
                                            i_blobLength.intValue());
        p_currentBlobImport.setObject(2, Integer.valueOf(iAttachmentId));
        try {
          p_currentBlobImport.execute();
        }
        finally {
          p_currentBlobImport.close();
        }
        // The running count feeds the progress message shown to users while the service is
        // suspended.
        iCurrentAttachmentsImported++;
        Object[] sva_messageFormatParameters =
            { "tblIssueAttachments", String.valueOf(iCurrentAttachmentsImported) };
        // The message uses resource key 1304 with the table name and the count; after the third
        // attachment the parameters are tblIssueAttachments and "3". importTableData passes the
        // same key to importData for its own progress.
        ErrorServer.setServiceSuspendedMessage("com.valdalor.webapp.ketura.constants.L10nResourceBundle", "1304",
                                               sva_messageFormatParameters);
        // Committing after each attachment makes every binary durable on its own, so a failure on
        // a later entry leaves earlier ones stored.
        db.commit(cn);
      }
    }
    // The total time for all attachments is reported only in debug mode.
    if (DefaultServletContextListener.shouldShowDebugInformation()) {
      TimeTrace.trace(l_attachmentBinaryDataImportTraceTime, "Import attachment binary data"); // Debug only
    }
  }

  /**
   *
   * @param db
   * @param cn
   * @param m_columnLengthDefinitionMaps
   * @param o_zipFile An open zip file.
   * @throws IOException
   * @throws ApplicationException
   */
  private static void importTableData(IDatabase db, Connection cn,
                               Map<String, Map<String, Integer>> m_columnLengthDefinitionMaps, ZipFile o_zipFile, int iSchemaVersion)
      throws IOException, ApplicationException {
    //
    // Obtain the array of table names and identity columns matching the schema version to be imported.
    //
    String[][] sa_tableNamesAndIdentityColumnsForSchema = null;
    // The table list is chosen again from the version number. It is the same list that
    // importAndOrVerifyFromXML selected for this version, so tables are loaded in that list's
    // order. Unknown versions raise code -10000.
    switch (iSchemaVersion) {
      case 28:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V28;
        break;
      case 29:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V29;
        break;
      case 30:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V30;
        break;
      case 31:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V31;
        break;
      case 32:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V32;
        break;
      case 33:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V33;
        break;
      case 34:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V34;
        break;
      case 35:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V35;
        break;
      case 36:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V36;
        break;
      case 37:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V37;
        break;
      case 38:
        sa_tableNamesAndIdentityColumnsForSchema = TABLE_NAMES_AND_IDENTITY_COLUMNS_FOR_SCHEMA_V38;
        break;
      default:
        throw new ApplicationException(-10000, "Schema version " + String.valueOf(iSchemaVersion) + " is unknown.");
    }
    // Tables are loaded strictly in list order, one XML entry per table, named after the table
    // with an .xml suffix.
    for (int i = 0; i < sa_tableNamesAndIdentityColumnsForSchema.length; i++) {
      String sCurrentTableName = sa_tableNamesAndIdentityColumnsForSchema[i][0];
      //
      // tblSearchDictionary is not imported as it is rebuilt afterwards.
      //
      if (!sCurrentTableName.equalsIgnoreCase("tblSearchDictionary")) {
        //
        // Get the file inside the export
        //
        InputStream o_currentTableInputStream = o_zipFile.getInputStream(o_zipFile.getEntry(sCurrentTableName + ".xml"));
        //
        // Import the table data to the current database
        //
        boolean b_currentTableHasIdentityColumn = sa_tableNamesAndIdentityColumnsForSchema[i][1] != null;
        // Only whether the identity column is null reaches importData, as a flag; the column name
        // itself is not passed. Timing starts here so each table's duration is measured
        // separately.
        long l_tableImportTimeTraceTime = TimeTrace.getStartTime(); // Debug Only
        //
        db.importData(db, cn, sCurrentTableName, b_currentTableHasIdentityColumn, o_currentTableInputStream,
                         m_columnLengthDefinitionMaps, "com.valdalor.webapp.ketura.constants.L10nResourceBundle", "1304");
        // Per-table timing is written only in debug mode.
        if (DefaultServletContextListener.shouldShowDebugInformation()) {
          TimeTrace.trace(l_tableImportTimeTraceTime, "Time taken to import " + sCurrentTableName); // Debug only
        }
      }
    }
  }

  /**
   *
   * @param db
   * @param cn
   * @param sDatabaseName
   * @param sAbsolutePathToSQLScript
   * @param map_tableNamesAndIdentityStartValuesFromMetaDataFile
   * @throws ApplicationException
   */
  private static void createDatabaseSchema(IDatabase db, Connection cn, String sDatabaseName,
                                           String sAbsolutePathToSQLScript,
                                           Map<String, Integer> map_tableNamesAndIdentityStartValuesFromMetaDataFile)
      throws ApplicationException {
    //
    // Create the database schema.
    //
    try {
      // The identity map gives the starting seed for each table's identity column. For an import
      // it carries values taken from MetaData.txt; for a reinitialisation it carries the defaults
      // from CreateDb.
      CreateDb.prepareAndRunScript(sAbsolutePathToSQLScript,
                                   sDatabaseName,
                                   db,
                                   cn,
                                   map_tableNamesAndIdentityStartValuesFromMetaDataFile,
                                   false);
    }
    catch (IOException o_ioe) {
      // Both I/O and SQL failures while running the script are reported with the same code, -212,
      // and the same message, keeping the original exception as the cause.
      throw new ApplicationException(-212,
          "There was an error whilst attempting to run the SQL database creation script.", o_ioe);
    }
    catch (SQLException o_sqle) {
      // See the I/O case above; only the wrapped cause differs.
      throw new ApplicationException(-212,
          "There was an error whilst attempting to run the SQL database creation script.", o_sqle);
    }
  }

  /**
   *
   * @param db
   * @param sExportDir
   * @return
   * @throws ApplicationException
   */
  private static Map<String, Integer> getMapOfIdentityStartTokensAndValuesFromMetaDataFile(IDatabase db, String sExportDir)
      throws ApplicationException {
    // The defaults are used only for tables whose metadata value is the literal text null. The
    // result map starts empty and is filled only from metadata keys.
    Map<String, Integer> map_defaultTableIdentityStartValues = CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues();
    Map<String, Integer> map_tableIdentityStartValuesFromMetaDataFile =
        new HashMap<String, Integer>(map_defaultTableIdentityStartValues.size());
    try {
      //
      // Obtain the identity start values from the meta data file contained within the export file.
      //
      ZipFile o_zipFile = new ZipFile(sExportDir);
      // MetaData.txt is read as a Java properties file whose keys are table names and whose values
      // are the last identity value used.
      ZipEntry o_metaDataZipEntry = o_zipFile.getEntry("MetaData.txt");
      InputStream o_metaDataZipEntryInputStream = null;
      try {
        //
        // The meta data text file holds the last identity value of each table keyed by table name.
        //
        o_metaDataZipEntryInputStream = o_zipFile.getInputStream(o_metaDataZipEntry);
        // Properties parsing handles key=value lines. Keys that do not start with tbl are ignored
        // below.
        Properties o_properties = new Properties();
        o_properties.load(o_metaDataZipEntryInputStream);
        //
        for (Map.Entry<Object,Object> o_entry : o_properties.entrySet()) {
          // Keys and values are cast to String. Properties.load only produces strings, so the
          // casts hold.
          String sName = (String)o_entry.getKey();
          String sValue = (String)o_entry.getValue();
          // The prefix test is case-sensitive, so only keys written with a lower-case tbl prefix
          // are used.
          if (sName.startsWith("tbl")) {
            // The new seed is the stored last value plus one. For example, a value of 41 for
            // tblIssues gives a seed of 42, so the next inserted issue does not reuse an exported
            // id. A value of 2147483647 wraps to -2147483648 when one is added.
            int iIdentityStartValue = 0;
            try {
              //
              // Must add one as the identity start seed value must be set to the next value.
              //
              if (!sValue.equals("null")) iIdentityStartValue = Integer.parseInt(sValue) + 1;
            }
            catch (NumberFormatException o_nfe) {
              // Any value other than null that is not an integer aborts the import with code -212
              // before any schema is created.
              throw new ApplicationException(-212,
                                             "There was an error whilst attempting to determine an identity start value.",
                                             o_nfe);
            }
            //
            // Use the default identity start value if the metadata file value for the
            // corresponding table name is specified as null.
            //
            if (sValue.equals("null")) {
              // Keys are upper-cased both when stored and when looked up in the defaults, so
              // tblIssues becomes TBLISSUES. A table with no default entry gets a null seed.
              map_tableIdentityStartValuesFromMetaDataFile.put(sName.toUpperCase(),
                                                    map_defaultTableIdentityStartValues.get(sName.toUpperCase()));
            }
            else {
              // The seed computed above is auto-boxed into the map under the upper-cased name.
              map_tableIdentityStartValuesFromMetaDataFile.put(sName.toUpperCase(),
                                                    iIdentityStartValue);
            }
          }
        }
      }
      finally {
        // The stream is closed first, and the nested finally closes the zip even if closing the
        // stream throws.
        try {
          if (o_metaDataZipEntryInputStream != null) o_metaDataZipEntryInputStream.close();
        }
        finally {
          o_zipFile.close();
        }
      }
    }
    catch (IOException o_ioe) {
      // Failing to open or read the export file here happens before createDatabaseSchema runs,
      // although the tables have already been dropped by then.
      throw new ApplicationException(-212,
          "There was an error whilst attempting to open the export file.", o_ioe);
    }
    // The map is returned with upper-cased table names as keys, ready for
    // CreateDb.prepareAndRunScript.
    return map_tableIdentityStartValuesFromMetaDataFile;
  }

  /**
   *
   * @param db Database interface instance
   * @return
   */
  private static String getAbsolutePathToSQLScriptFile(IDatabase db, Connection cn, String sDatabaseSQLScript,
                                                       int iDatbaseSchemaVersionOfExportedFile)
      throws ApplicationException {
    // db is required because the script filename depends on the database type as well as the
    // version.
    if (db == null) throw new NullPointerException("db must not be null");
    // The path is the script directory, the platform separator and the filename CreateDb picks for
    // this database and version. For a directory /opt/sql, the result is /opt/sql followed by /
    // and that filename. The export file's version is used here, not 38, so the created schema
    // matches the file, and Upgrade later raises it to the current schema.
    StringBuffer s_databaseCreatrionSQLScript = new StringBuffer(50);
    s_databaseCreatrionSQLScript.append(sDatabaseSQLScript);
    s_databaseCreatrionSQLScript.append(File.separator);
    s_databaseCreatrionSQLScript.append(CreateDb.getSQLCreateSchemaScriptFilename(db, iDatbaseSchemaVersionOfExportedFile));
    return s_databaseCreatrionSQLScript.toString();
  }

  /**
   * Restores the database from the given export file.
   *
   * @param db
   * @param response
   * @param request
   * @param sc
   * @param iCurrentLoggedOnUser
   * @param sExportDir
   * @throws ApplicationException
   * @throws SQLException
   */
  public static synchronized void importDatabase(IDatabase db, HttpServletResponse response, HttpServletRequest request, ServletContext sc,
                                                 Integer iCurrentLoggedOnUser, String sExportDir)
      throws ApplicationException, SQLException {
    //
    // First check we were not passed null parameters.
    //
    if (db == null) throw new NullPointerException("db and/or cn cannot be null.");
    // All arguments are checked before the system mode changes, so a bad call leaves other users
    // unaffected.
    if (sc == null) throw new NullPointerException("sc cannot be null.");
    if (response == null) throw new NullPointerException("response cannot be null.");
    if (request == null) throw new NullPointerException("request cannot be null.");
    if (iCurrentLoggedOnUser == null) throw new NullPointerException("iCurrentLoggedOnUser cannot be null.");
    // A blank or whitespace-only path is rejected here, also with a NullPointerException.
    if (sExportDir == null || sExportDir.trim().length() == 0) throw new NullPointerException("iCurrentLoggedOnUser cannot be null.");
    
    // Single-user mode and freeing pooled connections keep other requests off the database while
    // tables are dropped. The returned previous mode is what gets restored at the end.
    boolean b_oldSystemMode = ApplicationServletContextListener.putSystemInSingleUserModeAndFreeDatabaseConnections(sc);
    // The connection is taken while the pool is not serving others, so this one connection carries
    // the whole restore.
    Connection cn = db.getConnectionWhilstNotServingConnections();
    if (cn == null) throw new ApplicationException(-204, "Could not obtain connection for import operation.");
    // Serializable isolation and disabled autocommit mean nothing is permanent until one of the
    // explicit commits inside the import steps.
    cn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    cn.setAutoCommit(false);
    try {
      //
      // Import the zipped data back into the database
      //
      importAndOrVerifyFromXML(db,
                               cn, // cn,
                               iCurrentLoggedOnUser, // iCurrentLoggedOnUser,
                               sExportDir, // sExportDir,
                               Utils.getFullPathToPathToSQLScriptDir(sc), // sPathToSQLScriptFiles,
                               Utils.getDatabaseName(sc), // sDatabaseName,
                               IMPORT_FILE_ACTION_IMPORT_ONLY); // iImportFileAction
      //
      Event.log(db, cn, Integer.valueOf(Constants.ADMIN_USER), EventType.EVENT_DATABASE_RESTORE_SUCCESSFUL,
                null,
                null,
                null,
                null,
                null);
      // This commits the success event. The restore data itself was already committed by the
      // import steps.
      db.commit(cn);
    }
    catch (ApplicationException o_ae) {
      // Each catch logs to the servlet log, records a failure event with its own commit, and
      // rethrows the original exception unchanged, so callers see the real cause.
      sc.log("Database restore failed", o_ae);
      logDatabaseRestoreFailedEventWithCommit(sc, db, cn);
      throw o_ae;
    }
    catch (SQLException o_sqle) {
      sc.log("Database restore failed", o_sqle);
      logDatabaseRestoreFailedEventWithCommit(sc, db, cn);
      throw o_sqle;
    }
    catch (RuntimeException o_re) {
      // RuntimeExceptions are caught separately, so failures such as a NumberFormatException from
      // an attachment name are also logged and recorded before propagating.
      sc.log("Database restore failed due to RuntimeException", o_re);
      logDatabaseRestoreFailedEventWithCommit(sc, db, cn);
      throw o_re;
    }
    //
    // Ensure connection is closed.
    //
    finally {
      try {
        // The connection is closed on every path. A close failure is printed and rethrown, which
        // replaces any exception already propagating.
        db.close(cn);
      }
      catch (SQLException o_sqle) {
        o_sqle.printStackTrace();
        throw o_sqle;
      }
    }
    // This line is reached only when the restore completes without an exception; any thrown
    // exception leaves the method before the previous mode is restored.
    ApplicationServletContextListener.putSystemInMultiUserMode(sc, b_oldSystemMode);
  }

  
  /**
   * Drops and recreates all tables, populates the database and stores the licence file in it.
   *
   * @param db
   * @param response
   * @param request
   * @param context
   * @param iCurrentLoggedOnUser
   * @param sBaseDirectory
   * @param locale
   * @param sHashedAdminPassword the administrator's password, hashed
   * @param createExampleDatabase true to reinitialize and populate database with example / sample customer and project data else false
   * @param databaseBackupLocation
   * @throws ApplicationException
   * @throws SQLException
   */
  public static synchronized void reinitalizeDatabase(IDatabase db, HttpServletResponse response, HttpServletRequest request,
                                                      ServletContext context, final Integer iCurrentLoggedOnUser,
                                                      final String sBaseDirectory, final Locale locale,
                                                      final String sHashedAdminPassword,
                                                      boolean createExampleDatabase,
                                                      final String databaseBackupLocation)
      throws ApplicationException, SQLException {
    //
    // First check we were not passed null parameters.
    //
    if (db == null) throw new NullPointerException("db and/or cn cannot be null.");
    // These checks run before the mode change; sBaseDirectory, locale and the password are not
    // checked here.
    if (context == null) throw new NullPointerException("sc cannot be null.");
    if (response == null) throw new NullPointerException("response cannot be null.");
    if (request == null) throw new NullPointerException("request cannot be null.");
    if (iCurrentLoggedOnUser == null) throw new NullPointerException("iCurrentLoggedOnUser cannot be null.");

    // As in importDatabase: single-user mode plus a dedicated serializable, non-autocommit
    // connection for the whole rebuild.
    boolean b_oldSystemMode = ApplicationServletContextListener.putSystemInSingleUserModeAndFreeDatabaseConnections(context);
    Connection cn = db.getConnectionWhilstNotServingConnections();
    if (cn == null) throw new ApplicationException(-204, "Could not obtain connection for reinitalize operation.");
    cn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    cn.setAutoCommit(false);
    try {
      //
      // Drop all tables
      //
      String[] sa_tableNames = getTableNamesOfSchemaVersionAsArray(38);
      ArrayUtils.reverse(sa_tableNames);
      db.dropTables(db, cn, sa_tableNames);
      //
      // Create all database tables and views.
      //
      createDatabaseSchema(db, cn, Utils.getDatabaseName(context),
                           getAbsolutePathToSQLScriptFile(db, cn, Utils.getFullPathToPathToSQLScriptDir(context), 38),
                           CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues());
      //
      PopulateDbSettings o_populateDbSettings = null;
      // When no example data is requested, the settings stay null and doPopulation receives null.
      // Otherwise the settings point at the SQL directory, the database name and a localized
      // backup file chosen by the locale's language code, for example en.
      if (createExampleDatabase) {
        //
        // Load the example project and customer data.
        //
        o_populateDbSettings = new PopulateDbSettings();
        o_populateDbSettings.setCreateExampleDatabase(true);
        o_populateDbSettings.m_PathToSQLScriptDirectory = Utils.getFullPathToPathToSQLScriptDir(context);
        o_populateDbSettings.m_DatabaseName = Utils.getDatabaseName(context);
        o_populateDbSettings.m_FilenameOfExampleDatabaseBackup =
            Utils.getFilenameOfLocalizedExampleDatabaseBackup(sBaseDirectory, locale.getLanguage());
      }
      PopulateDb o_populateDb = new PopulateDb();
      try {
        // The password passed in is already hashed, as the PASSWORD_IS_HASHED flag tells
        // doPopulation.
        o_populateDb.doPopulation(db, cn, sHashedAdminPassword, o_populateDbSettings, locale, User.PASSWORD_IS_HASHED);
      } catch (ClassNotFoundException e) {
        // ClassNotFoundException is checked, so it is wrapped to fit the method's throws clause.
        throw new ApplicationException("A class needed to populate the database could not be loaded.", e);
      }
      //
      // Import the licence details into the new database.
      String sLicenceFileName = sBaseDirectory + Configure.KETURA_LICENCE_FILE;
      // The licence path is the base directory joined directly with the Configure constant, with
      // no separator added here.
      System.out.println("PopulateDb(): About to load licence file " + sLicenceFileName);
      // The licence is loaded from disk and stored as an XML string global property, so the
      // rebuilt database keeps the installation's licence.
      LicenceFile o_licenceFile = new LicenceFile(new File(sLicenceFileName));
      //
      System.out.println("PopulateDb(): About to store licence file in database");
      GlobalProperty.setLicenceXMLStringGlobalProperty(db, cn, o_licenceFile.saveToString());
      System.out.println("PopulateDb(): About to commit database change for licence file");
      // Committing here makes the populated data and licence durable before the dictionary rebuild
      // reads them.
      db.commit(cn);
      //
      // Rebuild the search dictionary from the populated data.
      //
      rebuildSearchDictionaryWhilstTimingIt(db, cn);
      // The backup location is stored only after the rebuild and is committed by the next line.
      PopulateDb.storeDatabaseBackupLocationGlobalProperty(db, cn, databaseBackupLocation);
      db.commit(cn);
    }
    catch (ApplicationException o_ae) {
      // Failures are handled as in importDatabase, recording the same database-restore-failed
      // event type.
      context.log("Database reinitalize failed", o_ae);
      logDatabaseRestoreFailedEventWithCommit(context, db, cn);
      throw o_ae;
    }
    catch (SQLException o_sqle) {
      context.log("Database reinitalize failed", o_sqle);
      logDatabaseRestoreFailedEventWithCommit(context, db, cn);
      throw o_sqle;
    }
    catch (RuntimeException o_re) {
      context.log("Database reinitalize failed due to RuntimeException", o_re);
      logDatabaseRestoreFailedEventWithCommit(context, db, cn);
      throw o_re;
    }
    //
    // Ensure connection is closed.
    //
    finally {
      try {
        // The connection is closed on every path, as in importDatabase.
        db.close(cn);
      }
      catch (SQLException o_sqle) {
        o_sqle.printStackTrace();
        throw o_sqle;
      }
    }
    // As in importDatabase, the previous mode is restored only after a successful run.
    ApplicationServletContextListener.putSystemInMultiUserMode(context, b_oldSystemMode);
  }

  /**
   *
   * @param context
   * @param db
   * @param cn
   */
  private static void logDatabaseRestoreFailedEventWithCommit(ServletContext context, IDatabase db, Connection cn) {
    // The failure event is written on the same connection and committed at once. Any exception is
    // swallowed after logging, so the caller's rethrow of the original failure is not masked.
    try {
      Event.log(db, cn, Integer.valueOf(Constants.ADMIN_USER), EventType.EVENT_DATABASE_RESTORE_FAILED,
                null,
                null,
                null,
                null,
                null);
      db.commit(cn);
    }
    catch (Exception o_e) {
      context.log("Failed to log that database restore failed event to database.", o_e);
      o_e.printStackTrace();
    }
  }

  /**
   * Throws if the schema version of the export file cannot be imported into this build.
   *
   * @param context contains web.xml settings, including the current schema
   *          version number
   * @param sExportFilePath path to export file selected by user to import
   * @throws ApplicationException
   * @throws SQLException
   */
  public static void verifyBackupDataCanBeImportedIntoThisBuild(ServletContext context, String sExportFilePath)
                                                                      throws ApplicationException, SQLException {
    // The file's version is read from the export itself, and the build's version is parsed from
    // the servlet context. A non-numeric context value throws NumberFormatException.
    int iSchemaVersionOfExportFile = Utils.getDatabaseSchemaVersionOfExportFile(sExportFilePath);
    int iSchemaVersionOfBuild = Integer.parseInt(Utils.getDatabaseSchemaVersionFromServletContext(context));
    // Only a result of -1 means incompatible; every other return value lets the import proceed.
    // Code -11036 is raised before any table is touched.
    if (Utils.verifyDatabaseSchemasAreCompatible(iSchemaVersionOfExportFile, iSchemaVersionOfBuild) == -1) {
      //
      // The schema of the export file is not compatible with the schema of this build.
      //
      throw new ApplicationException(-11036);
    }
  }

}
