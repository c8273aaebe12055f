/*
 * Keeps a tree of transfer tasks in a per-user SQLite file through JDBC and rebuilds that tree
 * from the file at startup. The constructor opens the file and reads schema_version from config.
 * It then creates, upgrades or wipes the schema, loads the enum id maps, recreates the triggers
 * and prepares the statements, in that order, because the trigger SQL embeds ids taken from the
 * maps. recordCreation and recordUpdate write on a connection with auto-commit off, then call
 * tryCommit, which schedules one timed flush that commits everything written in the meantime.
 * SQLite triggers prune finished tasks that have no children, and their emptied parents, so the
 * file holds only unfinished work.
 */
package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.task.FileDownloadTask;
import com.amazon.adrive.client.task.FileTask;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderDownloadTask;
import com.amazon.adrive.client.task.FolderTask;
import com.amazon.adrive.client.task.FolderUploadTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Records transactions on a sqlite database file. Performs schema upgrades for older db files.
 */
public class SQLiteTransactionRecorder implements TransactionRecorder {
    private static Logger logger = LoggerFactory.getLogger(SQLiteTransactionRecorder.class);

    /**
     * The one connection used by every method. The constructor may replace it when the file is
     * recreated, and close sets it to null; each public recording method checks for null before
     * use.
     */
    protected Connection connection = null;

    protected final String pathPrefix = "";


    /**
     * Prepared once by populatePreparedStatements and reused on every call. The callers are
     * synchronized on this object, so no two calls set parameters on the same statement at once.
     */
    private PreparedStatement addTask, addFileTask, updateFileTask, addError, updateParentTask, deleteRoot;
    /**
     * These sweeps run only in the cancel path of recordUpdate, while foreign keys are off, to
     * remove rows left without their parent task or task row.
     */
    private PreparedStatement deleteTaskOrphans, deleteTransferOrphans, deleteErrorOrphans;

    /**
     * A stored version in this list is kept (2) or upgraded (1). Any other value wipes the file
     * and starts again at currentSchemaVersion.
     */
    private final int[] knownSchemaVersions = new int[]{1, 2};
    private final int currentSchemaVersion = 2;


    /**
     * Maps from enum constant to the id stored in the typeEnum and statusEnum tables. initializeDB
     * fills them from ordinals and fillEnums reads them from the file. They must be filled before
     * createTriggers, which concatenates the ROOT, FINISHED and ERRORED ids into trigger SQL.
     */
    private final Map<TaskType, Integer> typeEnumMap = new HashMap<TaskType, Integer>();
    private final Map<TaskInfo.Status, Integer> statusEnumMap = new HashMap<TaskInfo.Status, Integer>();


    /**
     * Each map gives the 1-based JDBC parameter index of a column in one prepared statement,
     * matching the order of the ? placeholders. For example, taskId is 5 in
     * updateTransferTaskMapping because the WHERE placeholder follows the four SET ones. Changing
     * an SQL string requires changing its map too.
     */
    private final Map<String, Integer> addTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> addFileTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> updateTransferTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> addErrorMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> updateParentTaskMapping = new HashMap<String, Integer>();
    private final Map<String, Integer> deleteRootMapping = new HashMap<String, Integer>();

    /**
     * Maps taskId to parentTaskId for tasks created since the last flush, with null for a task
     * that has no parent; containsKey tells that apart from an absent entry. recordUpdate reads it
     * instead of querying the tasks table, and flush clears it.
     */
    private final Map<String, String> dirtyTaskIds = new HashMap<String, String>();

    /**
     * Column index 1, the single value of a SELECT COUNT(*) row.
     */
    private final int ROW_COUNT = 1;

    // Maximum milliseconds for a task to be marked dirty
    private final long DIRTY_TIME_LIMIT_MS = 1000;
    /**
     * Non-null exactly while a timed flush is scheduled: tryCommit creates it and flush cancels it
     * and sets it back to null, which also ends the timer's thread.
     */
    private Timer commitTimer = null;
    /**
     * Set by TimedFlushTask just before it flushes and reset by flush.
     */
    private final AtomicBoolean flushPending = new AtomicBoolean();


    /**
     * Initialize a {@code SQLiteTransactionRecorder}.
     *
     * @param id the ID used to name the DB file
     * @throws ClassNotFoundException if sqlite-jdbc library is unavailable
     * @throws SQLException           if the DB cannot be opened or initialized
     * @throws IOException            if an existing DB isn't deleted when necessary
     */
    public SQLiteTransactionRecorder(String id) throws ClassNotFoundException, SQLException, IOException {
        // getDbPath also creates the data directory when it is missing.
        String dbLoc = getDbPath(id);

        try {
            // Loading the driver class registers it with DriverManager, so the jdbc:sqlite: URL in
            // connectToDb can be resolved.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("Could not load SQLiteJDBC", e);
            throw e;
        }

        // Stays true for a new, wiped or older file, so the schema is created or upgraded. It
        // becomes false only when the stored version equals currentSchemaVersion.
        boolean doInit = true;
        int schemaVersion = currentSchemaVersion;
        boolean configTableExists = false;
        try {
            connection = connectToDb(dbLoc);
        } catch (SQLException e) {
            logger.error("Could not connect to DB {}", dbLoc, e);
            throw e;
        }
        try {
            Statement stat = connection.createStatement();
            // A fresh empty file gives a count of 0 and a file holding config gives 1. A file that
            // is not a database throws here and falls to the catch below.
            ResultSet configTable = stat.executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'config'");
            configTableExists = configTable.getInt(ROW_COUNT) == 1;
            configTable.close();
            stat.close();
        } catch (SQLException e) {
            // no config table, bad db file
            connection.close();
            configTableExists = false;
            // recreateDBFile replaces the connection field. configTableExists stays false, so the
            // branch below takes the full-initialization path.
            recreateDBFile(dbLoc);
        }

        try {
            Statement stat = connection.createStatement();

            if (configTableExists) {
                // Worked cases: a stored "2" is current, so doInit becomes false and only
                // fillEnums runs. A stored "1" is known but older, so upgradeDB(1, 2) runs. A
                // stored "7" is unknown, so the file is wiped and schemaVersion is reset to 2,
                // which leads to initializeDB.
                ResultSet schemaVersionResults = stat.executeQuery("SELECT value FROM config WHERE key = 'schema_version'");
                if (schemaVersionResults.next()) {
                    //read int
                    schemaVersion = Integer.parseInt(schemaVersionResults.getString("value"));
                    logger.trace("DB schema ver: {}", schemaVersion);
                    boolean unknownSchema = true;
                    for (int version : knownSchemaVersions) {
                        if (schemaVersion == version) {
                            unknownSchema = false;
                            if (schemaVersion == currentSchemaVersion) {
                                doInit = false;
                            }
                            break;
                        }
                    }
                    schemaVersionResults.close();
                    stat.close();
                    if (unknownSchema) {
                        logger.warn("Unknown schema version, wiping DB");
                        connection.close();
                        recreateDBFile(dbLoc);
                        schemaVersion = currentSchemaVersion;
                    }
                }
            } else {
                schemaVersion = currentSchemaVersion;
            }

            // With auto-commit off, every write below and in the recording methods waits in one
            // open transaction until flush commits it.
            connection.setAutoCommit(false);

            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            // Only an older known version reaches upgradeDB, because an unknown version was wiped
            // and reset to current above.
            if (doInit) {
                if (schemaVersion == currentSchemaVersion) {
                    initializeDB();
                } else {
                    upgradeDB(schemaVersion, currentSchemaVersion);
                    // The enum tables of the older file hold the ids the triggers and statements use.
                    fillEnums();
                }
            } else {
                //Populate our knowledge of enums
                fillEnums();
            }

            // recreate triggers in case anything has changed.
            deleteTriggers();
            createTriggers();

            // Statements are prepared only after the schema and triggers exist, because each one
            // compiles against the tables it names.
            populatePreparedStatements();

            // Commits the schema creation or upgrade and the trigger rebuild made in the open
            // transaction.
            flush();
        } catch (SQLException e) {
            logger.error("SQLException", e);
            throw e;
        }
    }


    /**
     * The path is the data directory string followed directly by id and ".db", with no separator
     * added between them; for id "abc" it ends in "abc.db".
     */
    protected String getDbPath(String id) {
        File dataDir = new File(OS.getDataPath());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return OS.getDataPath() + id + ".db";
    }

    /**
     * The caller closes the old connection first. The file is deleted and a connection to a new
     * empty file replaces the field, and a failed delete becomes an IOException.
     */
    private void recreateDBFile(String dbLoc) throws SQLException, IOException {
        File db = new File(dbLoc);
        if (db.exists()) {
            if (!db.delete()) {
                throw new IOException("Unable to delete bad DB");
            }
            try {
                connection = connectToDb(dbLoc);
            } catch (SQLException e) {
                logger.error("Could not connect to DB {}", dbLoc, e);
                throw e;
            }
        }
    }

    /**
     * Foreign keys must be on for the ON DELETE CASCADE clauses to act. Recursive triggers let a
     * delete made inside delete_parent_task fire that trigger again, so pruning climbs through
     * several finished ancestors.
     */
    private Connection connectToDb(String dbLoc) throws SQLException {
        Connection result = DriverManager.getConnection("jdbc:sqlite:" + dbLoc);
        logger.debug("Connected to DB: {}", dbLoc);

        //This is the (present) idiom for configuring sqlite connections
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        config.enableRecursiveTriggers(true);
        config.apply(result);

        return result;
    }


    /**
     * Steps one version at a time by recursing on to - 1. From version 1 it adds
     * conflictResolution, whose default is the RENAME ordinal so existing rows read back as
     * RENAME, and it adds the errors table. It then writes from + 1 as schema_version. The batch
     * stays in the open transaction until the constructor's flush.
     */
    private void upgradeDB(int from, int to) throws SQLException {
        if (to - from > 1) {
            upgradeDB(from, to - 1);
        }
        logger.info("Upgrading DB from {} to {}", from, to);
        Statement stat = connection.createStatement();
        switch (from) {
            case 1:
                //Add a column to store the conflict resolution of each transfer.
                stat.addBatch("ALTER TABLE transferTasks ADD COLUMN conflictResolution INTEGER NOT NULL DEFAULT "
                        + ConflictResolution.RENAME.ordinal());

                //Add a table to record failed tasks and their failure reason
                stat.addBatch("CREATE TABLE errors("
                        + " taskId TEXT PRIMARY KEY NOT NULL REFERENCES transferTasks(taskId) ON DELETE CASCADE, "
                        + " errorType INTEGER NOT NULL, "
                        + " errorDate INTEGER NOT NULL"
                        + ")");
                break;
            default:
        }
        stat.addBatch("UPDATE config SET value = " + (from + 1) + " WHERE key = 'schema_version'");
        stat.executeBatch();
        stat.close();
    }


    /**
     * Builds the full current schema in one batch. Each enum id is the constant's ordinal, for
     * example typeId 2 for FOLDER, and the in-memory maps get the same values.
     */
    private void initializeDB() throws SQLException {
        logger.debug("Fully initializing DB");
        Statement stat = connection.createStatement();

        // Config table
        stat.addBatch("CREATE TABLE config("
                + " key TEXT PRIMARY KEY NOT NULL,"
                + " value TEXT"
                + ")");
        stat.addBatch("INSERT INTO config(key, value) values('schema_version', " + currentSchemaVersion + ")");

        // Enum tables
        stat.addBatch("CREATE TABLE typeEnum("
                + "  typeId INTEGER PRIMARY KEY, "
                + " name TEXT NOT NULL"
                + ")");
        // t.name() is inserted as a quoted literal; the enum tables keep the names so fillEnums
        // can map ids back by name.
        for (TaskType t : TaskType.values()) {
            stat.addBatch("INSERT INTO typeEnum(typeId, name) "
                    + " values(" + t.ordinal() + ",'" + t.name()
                    + "')");
            typeEnumMap.put(t, t.ordinal());
        }

        stat.addBatch("CREATE TABLE statusEnum("
                + "  statusId INTEGER PRIMARY KEY, "
                + " name TEXT NOT NULL"
                + ")");
        for (TaskInfo.Status t : TaskInfo.Status.values()) {
            stat.addBatch("INSERT INTO statusEnum(statusId, name) "
                    + " values(" + t.ordinal() + ",'" + t.name()
                    + "')");
            statusEnumMap.put(t, t.ordinal());
        }


        // task tables
        stat.addBatch("CREATE TABLE tasks("
                + "  taskId TEXT PRIMARY KEY NOT NULL, "
                + " parentTaskId TEXT REFERENCES tasks(taskId) ON DELETE CASCADE, "
                + " typeId INTEGER NOT NULL REFERENCES typeEnum(typeId)"
                + ")");

        // One row per file or folder task, sharing its taskId with the tasks row. direction holds
        // the Direction ordinal and filesize is null for folders.
        stat.addBatch("CREATE TABLE transferTasks("
                + "  taskId TEXT PRIMARY KEY NOT NULL REFERENCES tasks(taskId) ON DELETE CASCADE, "
                + " localPath TEXT NOT NULL, "
                + " cloudPath TEXT NOT NULL, "
                + " direction INTEGER NOT NULL, "
                + " filesize INTEGER,"
                + " statusId INTEGER NOT NULL REFERENCES statusEnum(statusId),"
                + " conflictResolution INTEGER NOT NULL DEFAULT " + ConflictResolution.RENAME.ordinal()
                + ")");

        //Error (failed task) table
        stat.addBatch("CREATE TABLE errors("
                + " taskId TEXT PRIMARY KEY NOT NULL REFERENCES transferTasks(taskId) ON DELETE CASCADE, "
                + " errorType INTEGER NOT NULL, "
                + " errorDate INTEGER NOT NULL"
                + ")");

        stat.executeBatch();
        stat.close();
    }


    /**
     * Drops every trigger in the file, whatever its name, so createTriggers can always create its
     * set from scratch.
     */
    private void deleteTriggers() throws SQLException {
        logger.debug("Dropping triggers");
        Statement stat = connection.createStatement();
        ResultSet triggers = stat.executeQuery("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        // have to buffer the triggers, get a lock timeout otherwise (no way to know when the result set is consumed)
        List<String> triggerNames = new LinkedList<String>();
        while (triggers.next()) {
            triggerNames.add(triggers.getString("name"));
        }
        triggers.close();

        // DROP statements are batched only after the result set is closed, as the comment above
        // requires.
        for (String s : triggerNames) {
            stat.addBatch("DROP TRIGGER " + s);
        }
        stat.executeBatch();
        stat.close();
    }


    /**
     * Four triggers keep the tables consistent. Removing a transfer row removes its task row, and
     * a finished, non-root parent is deleted once its last child leaves. A task is deleted when it
     * reaches FINISHED with no children, and an error row is dropped when the task leaves ERRORED.
     */
    private void createTriggers() throws SQLException {
        logger.debug("Initializing triggers");
        Statement stat = connection.createStatement();

        // Removing a transferTasks row removes the matching tasks row, and cascades then remove
        // that task's children.
        stat.addBatch("CREATE TRIGGER delete_task "
                + "AFTER DELETE ON transferTasks "
                + "BEGIN "
                + "DELETE FROM tasks WHERE tasks.taskId = old.taskId; "
                + "END");
        // Example: folder F is FINISHED and has one child file. When the file's row is deleted, F
        // has zero children and is not ROOT, so F is deleted too, and the recursion then tests F's
        // parent the same way.
        stat.addBatch("CREATE TRIGGER delete_parent_task "
                + "AFTER DELETE ON tasks "
                + "BEGIN "
                + "DELETE FROM tasks WHERE tasks.taskId = old.parentTaskId "
                + "   AND (SELECT count(*) FROM tasks WHERE tasks.parentTaskId = old.parentTaskId) = 0 "
                + "   AND typeId != " + typeEnumMap.get(TaskType.ROOT)
                + "   AND (SELECT statusId FROM transferTasks WHERE transferTasks.taskId = old.parentTaskId) = " + statusEnumMap.get(TaskInfo.Status.FINISHED) + "; "
                + "END");
        // Moving a task to another parent applies the same pruning test to the parent it left.
        stat.addBatch("CREATE TRIGGER delete_parent_task_after_reparent "
                + "AFTER UPDATE OF parentTaskId ON tasks "
                + "BEGIN "
                + "DELETE FROM tasks WHERE tasks.taskId = old.parentTaskId "
                + "   AND (SELECT count(*) FROM tasks WHERE tasks.parentTaskId = old.parentTaskId) = 0 "
                + "   AND typeId != " + typeEnumMap.get(TaskType.ROOT)
                + "   AND (SELECT statusId FROM transferTasks WHERE transferTasks.taskId = old.parentTaskId) = " + statusEnumMap.get(TaskInfo.Status.FINISHED) + "; "
                + "END");
        // The first delete also removes the transfer and error rows through the cascades from
        // tasks.
        stat.addBatch("CREATE TRIGGER update_status "
                + "AFTER UPDATE OF statusId ON transferTasks "
                + "BEGIN "
                + "DELETE FROM tasks " //Delete once finished and without children
                + " WHERE tasks.taskId = new.taskId"
                + "   AND new.statusId = " + statusEnumMap.get(TaskInfo.Status.FINISHED)
                + "   AND (SELECT COUNT(*) FROM tasks WHERE tasks.parentTaskId = new.taskId) = 0 "
                + ";"

						/* Delete any errors associated with the task if the task status was errored and is now changing
                           to something other than errored.
						 */
                + "DELETE FROM errors "
                + " WHERE errors.taskId = old.taskId"
                + "   AND old.statusId = " + statusEnumMap.get(TaskInfo.Status.ERRORED)
                + "   AND old.statusId != new.statusId"
                + ";"
                + "END");

        stat.executeBatch();
        stat.close();
    }


    /**
     * Reads the ids stored in an existing file, so lookups match what its rows and triggers use.
     * Enum.valueOf throws IllegalArgumentException if a stored name is no longer a constant.
     */
    private void fillEnums() throws SQLException {
        logger.debug("Populating enums");
        Statement stat = connection.createStatement();

        ResultSet typeEnum = stat.executeQuery("SELECT name,typeId FROM typeEnum");
        while (typeEnum.next()) {
            typeEnumMap.put(TaskType.valueOf(typeEnum.getString("name")), new Integer(typeEnum.getInt("typeId")));
        }
        typeEnum.close();

        ResultSet statusEnum = stat.executeQuery("SELECT name,statusId FROM statusEnum");
        while (statusEnum.next()) {
            statusEnumMap.put(TaskInfo.Status.valueOf(statusEnum.getString("name")), new Integer(statusEnum.getInt("statusId")));
        }
        statusEnum.close();
        stat.close();
    }


    /**
     * INSERT OR ROLLBACK means a constraint conflict, such as a duplicate taskId, rolls back the
     * whole open transaction, so every write since the last flush is lost, not only the failing
     * insert.
     */
    private void populatePreparedStatements() throws SQLException {
        addTask = connection.prepareStatement("INSERT OR ROLLBACK INTO tasks(taskId, parentTaskId, typeId) "
                + "values(?, ?, ?)");
        addTaskMapping.put("taskId", new Integer(1));//TaskId
        addTaskMapping.put("parentTaskId", new Integer(2));//ParentTaskId
        addTaskMapping.put("typeId", new Integer(3));//TypeId


        addFileTask = connection.prepareStatement(""
                + "INSERT OR ROLLBACK INTO transferTasks("
                + "taskId, localPath, cloudPath, filesize, direction, statusId, conflictResolution"
                + ") values(?, ?, ?, ?, ?, ?, ?)");
        addFileTaskMapping.put("taskId", new Integer(1));//TaskId
        addFileTaskMapping.put("localPath", new Integer(2));//LocalPath
        addFileTaskMapping.put("cloudPath", new Integer(3));//CloudPath
        addFileTaskMapping.put("filesize", new Integer(4));//FileSize
        addFileTaskMapping.put("direction", new Integer(5));//Direction
        addFileTaskMapping.put("statusId", new Integer(6));//CompletionStatus
        addFileTaskMapping.put("conflictResolution", new Integer(7));//ConflictResolution

        updateFileTask = connection.prepareStatement(""
                + "UPDATE transferTasks SET "
                + "localPath = ?, cloudPath = ?, statusId = ?, conflictResolution = ? WHERE taskId = ?");
        updateTransferTaskMapping.put("localPath", new Integer(1));//LocalPath
        updateTransferTaskMapping.put("cloudPath", new Integer(2));//CloudPath
        updateTransferTaskMapping.put("statusId", new Integer(3));//CompletionStatus
        updateTransferTaskMapping.put("conflictResolution", new Integer(4));//ConflictResolution
        updateTransferTaskMapping.put("taskId", new Integer(5));//taskId

        // The primary key on taskId allows one error row per task, and REPLACE makes the newest
        // error overwrite the old one.
        addError = connection.prepareStatement("INSERT OR REPLACE INTO errors("
                + "taskId, errorType, errorDate"
                + ") values(?, ?, ?)");
        addErrorMapping.put("taskId", new Integer(1));//taskId
        addErrorMapping.put("errorType", new Integer(2));//ErrorType
        addErrorMapping.put("errorDate", new Integer(3));//ErrorDate

        // Changing parentTaskId fires delete_parent_task_after_reparent on the old parent.
        updateParentTask = connection.prepareStatement("UPDATE tasks SET parentTaskId = ? WHERE taskid = ?");
        updateParentTaskMapping.put("parentTaskId", new Integer(1));//New parentTaskId
        updateParentTaskMapping.put("taskId", new Integer(2));//TaskId


        deleteRoot = connection.prepareStatement("DELETE FROM tasks WHERE taskId = ?");
        deleteRootMapping.put("taskId", new Integer(1));//Root taskId

        // A row with a null parentTaskId never matches NOT IN, so the root survives each sweep.
        deleteTaskOrphans = connection.prepareStatement("DELETE FROM tasks "
                + "WHERE parentTaskId NOT IN (SELECT taskId from TASKS)");

        deleteTransferOrphans = connection.prepareStatement("DELETE FROM transferTasks "
                + "WHERE taskId NOT IN (SELECT taskId FROM TASKS)");

        deleteErrorOrphans = connection.prepareStatement("DELETE FROM errors "
                + "WHERE taskId NOT IN (SELECT taskId FROM TASKS)");
    }


    /**
     * Gives each rebuilt transfer task the client currently held by the AuthorizationManager
     * singleton.
     */
    protected CloudDriveClient getClient() {
        return AuthorizationManager.getInstance().getCloudDriveClient();
    }


    /**
     * Flushes first so pending writes are committed before reading. Returns null when there is no
     * connection, the tasks table is empty, or an SQLException occurs. Otherwise it returns the
     * task whose parentTaskId is null, which is the last such row when there are several.
     */
    @Override
    public synchronized Task rebuildTaskTree() {
        if (null == this.connection) {
            //if the connection was never established then don't try and build the task tree
            logger.error("Null connection");
            return null;
        }
        logger.info("Trying to rebuild tasks...");
        Date start = new Date();
        Task newRoot = null;
        flush();
        Statement stat = null;
        try {
            stat = this.connection.createStatement();
            ResultSet taskRowsCount = stat.executeQuery("SELECT COUNT(*) FROM tasks");
            int taskCount = taskRowsCount.getInt(ROW_COUNT);
            taskRowsCount.close();

            if (taskCount != 0) {
                logger.info("Rebuilding {} task tree", taskCount);
                Statement getFiles = this.connection.createStatement();
                // The LEFT OUTER JOIN keeps root rows, which have no transferTasks row. For those
                // rows getInt on the null columns yields 0, so index 0 of each enum is read.
                ResultSet fileTransfers = getFiles.executeQuery("SELECT "
                        + " tasks.taskId, "
                        + " tasks.parentTaskId, "
                        + " tasks.typeId, "
                        + " transferTasks.localPath, "
                        + " transferTasks.cloudPath, "
                        + " transferTasks.filesize, "
                        + " transferTasks.direction, "
                        + " transferTasks.statusId, "
                        + " transferTasks.conflictResolution "
                        + "FROM tasks "
                        + "LEFT OUTER JOIN transferTasks ON  tasks.taskId = transferTasks.taskId "
                        // Make sure using rowid instead of tasks.taskId as an output ordering
                        + "ORDER BY tasks.rowid");

                Map<String, Task> tasksById = new HashMap<String, Task>();
                Queue<Tuple> parentingQueue = new LinkedList<Tuple>();
                while (fileTransfers.next()) {
                    // The stored typeId is used directly as an ordinal, matching the ids
                    // initializeDB writes.
                    TaskType type = TaskType.values()[fileTransfers.getInt(3)];

                    Task.Builder<?> newTaskBuilder = null;

                    String taskId = fileTransfers.getString("taskId");
                    String parentTaskId = fileTransfers.getString("parentTaskId");
                    String localPath = fileTransfers.getString("localPath");
                    String cloudPath = fileTransfers.getString("cloudPath");
                    TransferTask.Direction direction = TransferTask.Direction.values()[fileTransfers.getInt("direction")];
                    TaskInfo.Status status = TaskInfo.Status.values()[fileTransfers.getInt("statusId")];


                    TransferTask.ErrorInfo errorInfo = null;
                    //if task was running then it should be pending at this point (i.e. running at the time the application just quit)
                    if (status == TaskInfo.Status.RUNNING) {
                        status = TaskInfo.Status.PENDING;
                    } else if (status == TaskInfo.Status.ERRORED) {
                        //grab the errorInfo(if the task is still errored, i.e. was not resolved through a restart)
                        PreparedStatement errstat = this.connection.prepareStatement("SELECT errorType, errorDate FROM errors WHERE taskID = ?");
                        errstat.setString(1, taskId);
                        ResultSet error = errstat.executeQuery();
                        if (error.next()) {
                            long date = error.getLong("errorDate");
                            errorInfo = new TransferTask.ErrorInfo(
                                    ErrorType.fromCode(error.getInt("errorType")),
                                    new Date(date));
                        }
                        errstat.close();
                    }

                    //this should never be null (the conflictResolution database field has a default value of ConflictResolution.RENAME)
                    ConflictResolution cRes = ConflictResolution.values()[fileTransfers.getInt("conflictResolution")];


                    // Each file or folder builder is chosen by type and direction and receives the
                    // saved paths; files also receive their saved size.
                    switch (type) {
                        case ROOT:
                            newTaskBuilder = RootTask.builder(taskId);
                            break;

                        case FILE:
                            long fileSize = fileTransfers.getLong("filesize");
                            // Direction is an int in Sqlite
                            switch (direction) {
                                case UP:
                                    newTaskBuilder = FileUploadTask.builder(localPath, cloudPath, getClient(), fileSize);
                                    break;
                                case DOWN:
                                    newTaskBuilder = FileDownloadTask.builder(localPath, cloudPath, getClient(), fileSize);
                                    break;
                                default:
                                    break;
                            }
                            break;


                        case FOLDER:
                            switch (direction) {
                                case UP:
                                    newTaskBuilder = FolderUploadTask.builder(localPath, cloudPath, getClient());
                                    break;
                                case DOWN:
                                    newTaskBuilder = FolderDownloadTask.builder(localPath, cloudPath, getClient());
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    if (type != TaskType.ROOT) {    //root is a task, but not a transfertask (so the corresponding builder won't have the methods below)
                        ((TransferTask.Builder<?>) newTaskBuilder)
                                .taskId(taskId)
                                .conflictResolution(cRes)
                                .errorInfo(errorInfo);//currently can be null
                    }
                    newTaskBuilder.status(status);

                    // A task whose parent is already built is built at once. Otherwise its builder
                    // waits in parentingQueue, because build needs the parent Task object.
                    if (parentTaskId != null) {
                        // This expects an output ordering for tasks.rowid (e.g., parents before children)
                        if (tasksById.containsKey(parentTaskId)) {
                            logger.debug("Created task {}", taskId);
                            newTaskBuilder.parent(tasksById.get(parentTaskId));
                            tasksById.put(taskId, newTaskBuilder.build());
                        } else {
                            logger.debug("Unknown parent {}, pushing {} onto reparenting queue", parentTaskId, taskId);
                            parentingQueue.add(new Tuple(parentTaskId, newTaskBuilder));
                        }
                    } else {
                        logger.info("Found root node");
                        Task result = newTaskBuilder.build();
                        tasksById.put(taskId, result);
                        newRoot = result;
                    }
                }
                // Now just parent everything remaining
                while (!parentingQueue.isEmpty()) {
                    Tuple cur = parentingQueue.poll();
                    if (tasksById.containsKey(cur.parentTaskId)) {
                        cur.builder.parent(tasksById.get(cur.parentTaskId));
                        Task task = cur.builder.build();
                        logger.debug("Created task {}", task.getTaskId());
                        tasksById.put(task.getTaskId(), task);
                    } else {
                        logger.debug("Unknown parent {}, pushing back onto reparenting queue", cur.parentTaskId);
                        parentingQueue.add(cur);
                    }
                }
                fileTransfers.close();
                getFiles.close();
            }
        } catch (SQLException e) {
            logger.error("SQLException rebuilding tree", e);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (SQLException e) {
                    logger.error("SQLException handling exception", e);
                }
            }
        }

        Date finish = new Date();
        logger.info("Finished rebuilding in {} ms", (finish.getTime() - start.getTime()));
        return newRoot;
    }


    /**
     * Cancels any scheduled timer, forgets the dirty tasks and commits. A failed commit is only
     * logged, and flushPending is reset either way. The constructor, rebuildTaskTree, the cancel
     * path, close and the timer all call it.
     */
    @Override
    public synchronized void flush() {
        if (null != this.connection) {
            logger.debug("Flushing DB");
            Date start = new Date();
            if (null != commitTimer) {
                commitTimer.cancel();
                commitTimer = null;
            }
            dirtyTaskIds.clear();
            try {
                this.connection.commit();
            } catch (SQLException e) {
                logger.error("Error commiting", e);
            }
            this.flushPending.set(false);
            Date finish = new Date();
            logger.info("Flushed in {} ms", (finish.getTime() - start.getTime()));
        } else {
            logger.warn("Flushing null connection");
        }
    }


    /**
     * Called only from the synchronized recording methods, which guard commitTimer. Example: fifty
     * updates within one second create a single timer, and its flush 1000 ms later commits them
     * all together.
     */
    private void tryCommit() {

        //schedule a flush DIRTY_TIME_LIMIT_MS from now unless one is already scheduled
        if (null == commitTimer) {
            commitTimer = new Timer();
            commitTimer.schedule(new TimedFlushTask(), DIRTY_TIME_LIMIT_MS);
        }
    }


    /**
     * Writes the tasks row before the transferTasks row because the latter references it. FileTask
     * maps to FILE, FolderTask to FOLDER and any other task to ROOT, with a transfer row only for
     * FILE and FOLDER. An ERRORED task must carry ErrorInfo here, because its fields are read
     * without a null check.
     */
    protected synchronized void recordCreation(Task task) {
        if (null == this.connection) {
            logger.error("Null connection");
            return;
        }
        if (null == task) {
            logger.warn("Null task");
            return;
        }

        logger.debug("Recording creation: {}", task);
        Date start = new Date();
        try {
            addTask.setString(addTaskMapping.get("taskId"), task.getTaskId());
            if (task.getParent() != null) {
                addTask.setString(addTaskMapping.get("parentTaskId"), task.getParent().getTaskId());
                dirtyTaskIds.put(task.getTaskId(), task.getParent().getTaskId());
            } else {
                // A task with id "all" and no parent is recorded without a warning.
                if (!task.getTaskId().equals("all")) {
                    logger.warn("Recording a task with null parent: {}", task);
                }
                addTask.setNull(addTaskMapping.get("parentTaskId"), Types.VARCHAR);
                dirtyTaskIds.put(task.getTaskId(), null);
            }

            //we need to record the kind of task if we are to rebuild correctly...
            TaskType type = TaskType.ROOT;
            if (task instanceof FileTask) {
                type = TaskType.FILE;
            } else if (task instanceof FolderTask) {
                type = TaskType.FOLDER;
            }

            addTask.setInt(addTaskMapping.get("typeId"), typeEnumMap.get(type));
            logger.debug("Adding task of type {}", type);
            addTask.executeUpdate();

            if ((type == TaskType.FILE) || (type == TaskType.FOLDER)) {
                if (type == TaskType.FILE) {
                    addFileTask.setLong(addFileTaskMapping.get("filesize"), ((FileTask) task).getFileSize());
                } else {
                    addFileTask.setNull(addFileTaskMapping.get("filesize"), Types.INTEGER);
                }
                addFileTask.setInt(addFileTaskMapping.get("statusId"), statusEnumMap.get(task.getCompletionStatus()));
                addFileTask.setString(addFileTaskMapping.get("taskId"), task.getTaskId());
                addFileTask.setString(addFileTaskMapping.get("localPath"), ((TransferTask) task).getLocalPath());
                addFileTask.setInt(addFileTaskMapping.get("direction"), ((TransferTask) task).getDirection().ordinal());
                addFileTask.setString(addFileTaskMapping.get("cloudPath"), ((TransferTask) task).getCloudPath());
                addFileTask.setInt(addFileTaskMapping.get("conflictResolution"), ((TransferTask) task).getConflictResolution().ordinal());

                if (task.getCompletionStatus() == TaskInfo.Status.ERRORED) {
                    addError.setString(addErrorMapping.get("taskId"), task.getTaskId());
                    addError.setLong(addErrorMapping.get("errorType"), ((TransferTask) task).getErrorInfo().errorType.getErrCode());
                    addError.setLong(addErrorMapping.get("errorDate"), ((TransferTask) task).getErrorInfo().errorDate.getTime());
                }

                logger.debug("Updating transferTasks");
                addFileTask.executeUpdate();

                // the error row references the transfer row, so it is written afterwards
                if (task.getCompletionStatus() == TaskInfo.Status.ERRORED) {
                    addError.executeUpdate();
                }
            }

            logger.debug("Queuing update");
            tryCommit();

            Date finish = new Date();
            logger.debug("RecordCreation took {} ms", (finish.getTime() - start.getTime()));
        } catch (SQLException e) {
            logger.error("SQLException, recording new task {}", task, e);
        }
    }


    /**
     * Finds the stored parent from dirtyTaskIds or from a query, and hands a task with no row to
     * recordCreation. A CANCELLED task is deleted with its subtree. Any other task has its parent
     * link and transfer fields updated and a commit queued.
     */
    @Override
    public synchronized void recordUpdate(Task task) {
        if (null == connection) {
            logger.error("Null connection");
            return;
        }
        if (null == task) {
            logger.warn("Null task");
            return;
        }

        logger.debug("Updating task: {}", task);
        Date start = new Date();

        try {
            // Check to see if the task was created already
            boolean newTask = false;
            String parentTaskId = null;
            if (!dirtyTaskIds.containsKey(task.getTaskId())) {
                PreparedStatement stat = connection.prepareStatement("SELECT parentTaskId FROM tasks WHERE taskId = ?");
                stat.setString(1, task.getTaskId());
                ResultSet exists = stat.executeQuery();
                if (exists.next()) {
                    parentTaskId = exists.getString("parentTaskId");
                } else {
                    newTask = true;
                }
                exists.close();
                stat.close();
                if (newTask) {
                    logger.debug("Called recordUpdate on unknown task");
                    recordCreation(task);
                    return;
                }
            } else {
                parentTaskId = dirtyTaskIds.get(task.getTaskId());
            }

            // For a cancel, triggers are dropped and pending writes committed first. Foreign keys
            // are switched off while auto-commit is on, since SQLite ignores that setting inside a
            // transaction, so deleting the row does not cascade.
            if (task.getCompletionStatus() == TaskInfo.Status.CANCELLED) {
                // Delete the node
                logger.debug("Cancelling task {}", task.getTaskId());
                deleteTriggers();
                flush();
                connection.setAutoCommit(true);
                SQLiteConfig config = new SQLiteConfig();
                config.enforceForeignKeys(false);
                config.apply(connection);
                connection.setAutoCommit(false);
                deleteRoot.setString(deleteRootMapping.get("taskId"), task.getTaskId());
                deleteRoot.executeUpdate();
                // Each pass removes one level of descendants. Example: cancelling folder F holding
                // folder G holding file H takes one pass to delete G, a second to delete H, and a
                // third that deletes 0 rows and ends the loop.
                while (deleteTaskOrphans.executeUpdate() > 0) {
                    deleteTransferOrphans.executeUpdate();
                    deleteErrorOrphans.executeUpdate();
                }
                // A task with no children ends the loop at once, so its own rows go here.
                deleteTransferOrphans.executeUpdate();
                deleteErrorOrphans.executeUpdate();
                // Turning auto-commit back on commits the deletes. Foreign keys and triggers are
                // then restored before the next transaction begins.
                connection.setAutoCommit(true);
                config.enforceForeignKeys(true);
                config.apply(connection);
                createTriggers();
                connection.setAutoCommit(false);

                Date end = new Date();
                logger.info("Cancel of {} took {} ms", task.getTaskId(), end.getTime() - start.getTime());
                return;
            }

            // Compares the stored parent with the current one, allowing null on either side.
            // Example: stored "A" and current "B" gives an update, while both null gives none.
            boolean updateTasks = false;
            if (task.getParent() != null) {
                if (!task.getParent().getTaskId().equals(parentTaskId)) {
                    updateTasks = true;
                }
            } else if (parentTaskId != null) {
                updateTasks = true;
            }

            if (updateTasks) {
                logger.debug("Updating tasks with new parentTaskId");
                updateParentTask.setString(updateParentTaskMapping.get("taskId"), task.getTaskId());
                if (task.getParent() == null) {
                    logger.warn("New parentTaskId is null");
                    updateParentTask.setNull(updateParentTaskMapping.get("parentTaskId"), Types.VARCHAR);
                } else {
                    updateParentTask.setString(updateParentTaskMapping.get("parentTaskId"), task.getParent().getTaskId());
                }
                updateParentTask.executeUpdate();
            }

            //if the task is a transfer task --> update other fields
            if (task instanceof TransferTask) {

                logger.debug("Updating transferTasks");
                // Record the error if it exists
                //immediately overwrite any error information that exists for the taskID
                if (task.getCompletionStatus() == TaskInfo.Status.ERRORED && ((TransferTask) task).getErrorInfo() != null) {
                    logger.debug("Writing error information");

                    addError.setString(addErrorMapping.get("taskId"), task.getTaskId());
                    addError.setLong(addErrorMapping.get("errorDate"), ((TransferTask) task).getErrorInfo().errorDate.getTime());
                    addError.setLong(addErrorMapping.get("errorType"), ((TransferTask) task).getErrorInfo().errorType.getErrCode());

                    addError.executeUpdate();
                }

                // Setting statusId to FINISHED fires update_status, which deletes the task if it
                // has no children.
                updateFileTask.setString(updateTransferTaskMapping.get("taskId"), task.getTaskId());
                updateFileTask.setString(updateTransferTaskMapping.get("localPath"), ((TransferTask) task).getLocalPath());
                updateFileTask.setString(updateTransferTaskMapping.get("cloudPath"), ((TransferTask) task).getCloudPath());
                updateFileTask.setInt(updateTransferTaskMapping.get("statusId"), statusEnumMap.get(task.getCompletionStatus()));
                updateFileTask.setInt(updateTransferTaskMapping.get("conflictResolution"), ((TransferTask) task).getConflictResolution().ordinal());
                updateFileTask.executeUpdate();

            }

            logger.debug("Queuing updates");
            tryCommit();

            Date finish = new Date();
            logger.debug("RecordUpdate took {} ms", (finish.getTime() - start.getTime()));
        } catch (SQLException e) {
            logger.error("SQLException", e);
        }
    }


    /**
     * Commits what is pending and stops the commit timer first. After close the connection is null,
     * so every recording method just logs and returns.
     */
    public synchronized void close() {
        logger.info("Closing connection");
        if (connection != null) {
            flush();
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("Error closing DB connection", e);
            } finally {
                connection = null;
            }
        }
    }


    /**
     * Kind of task stored in the tasks table; name and ordinal are written to typeEnum.
     */
    private enum TaskType {
        /**
         * Constants are stored by ordinal, and rebuildTaskTree indexes values() by the stored id,
         * so their order fixes the ids in every file.
         */
        ROOT,
        FILE,
        FOLDER
    }


    /**
     * Pairs a waiting builder with the id of the parent it needs in rebuildTaskTree.
     */
    private class Tuple {
        public String parentTaskId;
        public Task.Builder<?> builder;

        public Tuple(String parentTaskId, Task.Builder<?> builder) {
            this.parentTaskId = parentTaskId;
            this.builder = builder;
        }
    }


    /**
     * TimerTask that commits pending changes to the database once the commit timer fires.
     *
     * @see java.util.Timer
     * @see TimerTask
     */
    private class TimedFlushTask extends TimerTask {
        /**
         * Runs on the Timer's own thread. flush is synchronized, so it waits for any recording
         * call in progress to finish.
         */
        @Override
        public void run() {
            // skip if a flush is already pending; flush() clears the flag again
            if (flushPending.getAndSet(true)) {
                return;
            }
            logger.debug("Timer flush");
            flush();
        }
    }
}
