/*
 * Exercises SQLiteTransactionRecorder against a real SQLite file. Each test opens a recorder on a
 * path, records nodes of a fixed task tree with recordUpdate, then compares what rebuildTaskTree
 * returns with the in-memory tree after changing that tree the way the test expects the stored
 * copy to change. setUp builds an eleven-node tree, a root with upload and download branches and
 * nested folder and file download tasks, and deletes any leftover database; tearDown deletes it
 * again, so tests share no stored state. Every test closes its recorder in a finally block and
 * turns each checked exception from opening into an assertion failure.
 */
package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.FileDownloadTask;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderDownloadTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.task.TransferTask.ErrorInfo;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.Date;
import java.util.Stack;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteTransactionRecorderTest {
    private static Logger logger = LoggerFactory.getLogger(SQLiteTransactionRecorderTest.class);
    
    /**
     * Base path without extension: the tester's getDbPath appends ".db", and setUp and tearDown
     * delete "tst/junit.db" by building the same name.
     */
    String dbLoc = "tst/junit";
    
    /**
     * The fixture tree is held in instance fields and rebuilt by setUp before each test, so status
     * changes, removals and reparenting made in one test never reach another.
     */
    RootTask taskAll;
    RootTask taskUploads;
    RootTask taskDownloads;
    FolderDownloadTask folderDownloadTask;
    FileUploadTask fileUploadTask1;
    FileUploadTask fileUploadTask2;
    FileDownloadTask fileDownloadTask1;
    FileDownloadTask fileDownloadTask2;
    FolderDownloadTask folderDownloadTask3;
    FileDownloadTask fileDownloadTask31;
    FolderDownloadTask folderDownloadTask32;
 
    // Recorder without a cloud client, storing its DB at the given path
    @Ignore
    private class SQLiteTransactionRecorderTester extends SQLiteTransactionRecorder {

        /**
         * Passes the path through unchanged; getDbPath below decides the file name the recorder
         * opens.
         */
        public SQLiteTransactionRecorderTester(String id) throws ClassNotFoundException, SQLException, IOException {
            super(id);
        }

        @Override
        protected CloudDriveClient getClient() {
            return null;
        }

        /**
         * Adds only the extension, so "tst/junit" becomes the relative file "tst/junit.db" and
         * "tst/junit-bad" becomes "tst/junit-bad.db", matching the files the tests create and
         * delete.
         */
        @Override
        protected String getDbPath(String name) {
            return name + ".db";
        }
        
    }
    
    /**
     * Depth-first search that returns the node found inside root's tree rather than dest itself,
     * so callers can inspect the rebuilt instance's parent or settings; match is by equals, and
     * null comes back when no node matches.
     */
    @Ignore
    private Task findTask(Task root, Task dest) {
        Stack<Task> stack = new Stack<Task>();
        stack.push(root);
        Task cur = null;
        while (!stack.isEmpty()) {
            cur = stack.pop();
            if (cur.equals(dest)) {
                return cur;
            }
            // Children are pushed only after the current node fails to match, so the whole subtree
            // is visited; a node whose getChildren is empty adds nothing and the loop moves on.
            stack.addAll(cur.getChildren());
        }
            
        return null;
    }
    
    @Ignore
    private void reparent(Task child, Task newParent) {
        if (child.getParent() != null) {
            child.getParent().removeChild(child);
        }
        newParent.addChild(child);
    }
    
    @Before
    public void setUp() {
        // Removes a database left by an earlier run so every test opens the recorder on a path
        // with no file.
        File db = new File(dbLoc + ".db");
        if (db.exists()){
            db.delete();
        }

        // Resulting tree: all has children upload and download; upload holds file uploads 1 and 2;
        // download holds folder 0, which holds file downloads 1 and 2 and folder 3; folder 3 holds
        // file download 4 and folder 5.
        taskAll = RootTask.builder("all").build();
        
        taskUploads = RootTask.builder("upload")
                .parent(taskAll)
                .build();
        
        taskDownloads = RootTask.builder("download")
                .parent(taskAll)
                .build();
        
        // Only this task is given a conflict resolution explicitly; testRebuild reads it back from
        // the rebuilt tree to check that the setting survives storage.
        folderDownloadTask = FolderDownloadTask.builder("pathLocal\\", "0", null)
                .parent(taskDownloads)
                .conflictResolution(ConflictResolution.NONE)
                .build();
        
        // Each file task gets a different size: 1, 10, 100, 1000 and 10000.
        fileUploadTask1 = FileUploadTask.builder("localPath\\1", "cloudPath/1", null, 1L)
                .parent(taskUploads)
                .build();

        fileUploadTask2 = FileUploadTask.builder("localPath\\2", "cloudPath/2", null, 10L)
                .parent(taskUploads)
                .build();
        
        fileDownloadTask1 = FileDownloadTask.builder("pathLocal\\", "1", null, 100L)
                .parent(folderDownloadTask)
                .build();
        
        fileDownloadTask2 = FileDownloadTask.builder("pathLocal\\", "2", null, 1000L)
                .parent(folderDownloadTask)
                .build();
        
        folderDownloadTask3 = FolderDownloadTask.builder("pathLocal\\", "3", null)
                .parent(folderDownloadTask)
                .build();

        fileDownloadTask31 = FileDownloadTask.builder("pathLocal\\3\\", "4", null, 10000L)
                .parent(folderDownloadTask3)
                .build();
        
        folderDownloadTask32 = FolderDownloadTask.builder("pathlocal\\3\\5", "5", null)
                .parent(folderDownloadTask3)
                .build();

    }

    @Test
    public void testInit() {
        // Kept outside the try so the finally block can close a recorder that opened, and skip
        // closing when construction threw.
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            // Closing on a recorder that failed to construct is avoided by the null check, since
            // tr keeps its initial null.
            if (tr != null) {
                tr.close();
            }
        }
    }

    @Test
    public void testReInit() {
        SQLiteTransactionRecorder tr = null;
        try {
            // Only the root, the upload branch and its two files are recorded; the download branch
            // never reaches the database.
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            // Closed right after recording, before the timed flush: the second open must still
            // find the tree.
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }

        try {
            // A second recorder on the same file has only what the first one stored to work from.
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            // The download branch was never recorded, so it is taken out of the expected tree
            // before the printed forms are compared.
            taskAll.removeChild(taskDownloads);
            Assert.assertEquals(taskAll.toString(), tr.rebuildTaskTree().toString());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }

    @Test
    public void testRecordCreation() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            // Parents are recorded before their children throughout, for example upload before
            // file uploads 1 and 2 and folder 3 before file 4 and folder 5.
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
     
            // Passes when recording all eleven nodes and the explicit flush raise no exception;
            // nothing is read back.
            tr.flush();
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }


    @Test
    public void testRebuild() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
     
            // Rebuilt from the same open recorder, without an explicit flush, right after
            // recording.
            Task rebuiltRoot = tr.rebuildTaskTree();
            // Both equals and the printed form are asserted, so a difference that shows up only in
            // toString, such as a child's placement, also fails the test.
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals(taskAll.toString(), rebuiltRoot.toString());
            // findTask returns the rebuilt copy of folder 0, which is cast to TransferTask to read
            // its restored conflict resolution.
            Assert.assertEquals("Error restoring conflict resolution", ConflictResolution.NONE, 
                    ((TransferTask)findTask(rebuiltRoot, folderDownloadTask)).getConflictResolution());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }
    
    @Test
    public void testRecordUpdate() { 
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
            
            // A finished task is recorded and then removed from its parent in memory, so the
            // expected tree holds only unfinished tasks; the test thus expects rebuildTaskTree to
            // leave finished tasks out.
            fileUploadTask1.setCompletionStatus(Status.FINISHED);
            tr.recordUpdate(fileUploadTask1);
            fileUploadTask1.getParent().removeChild(fileUploadTask1);
            
            Task rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals(taskAll.toString(), rebuiltRoot.toString());
            
            // After both uploads finish, the upload branch is still expected in the rebuilt tree,
            // now with no children.
            fileUploadTask2.setCompletionStatus(Status.FINISHED);
            tr.recordUpdate(fileUploadTask2);
            fileUploadTask2.getParent().removeChild(fileUploadTask2);
            
            rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals(taskAll.toString(), rebuiltRoot.toString());
            
            // Three download files finish before the next rebuild, leaving folder 0 with only
            // folder 3, and folder 3 with only folder 5.
            fileDownloadTask1.setCompletionStatus(Status.FINISHED);
            tr.recordUpdate(fileDownloadTask1);
            fileDownloadTask1.getParent().removeChild(fileDownloadTask1);
            
            fileDownloadTask2.setCompletionStatus(Status.FINISHED);
            tr.recordUpdate(fileDownloadTask2);
            fileDownloadTask2.getParent().removeChild(fileDownloadTask2);
            
            fileDownloadTask31.setCompletionStatus(Status.FINISHED);
            tr.recordUpdate(fileDownloadTask31);
            fileDownloadTask31.getParent().removeChild(fileDownloadTask31);
            
            rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals(taskAll.toString(), rebuiltRoot.toString());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }
    
    @Test
    public void testBadDB() {
        // Uses its own path so the garbage file never clashes with the shared "tst/junit.db".
        String badDbLoc = dbLoc + "-bad";
        File badDB = new File(badDbLoc + ".db");
        if (badDB.exists()) {
            badDB.delete();
        }
        
        try {
            // Writes a few text bytes, which do not form an SQLite database, to the file the
            // recorder will open.
            badDB.createNewFile();
            OutputStream os = new FileOutputStream(badDB);
            os.write("garbage".getBytes());
            os.close();
        } catch (FileNotFoundException e) {
            logger.error("Could find file for bad DB", e);
            Assert.fail("Error creating bad DB");
        } catch (IOException e) {
            logger.error("Could create file for bad DB", e);
            Assert.fail("Error creating bad DB");
        }
        SQLiteTransactionRecorder tr = null;
        try {
            // The test expects opening this file to succeed: an SQLException, or any other checked
            // exception, fails it.
            tr = new SQLiteTransactionRecorderTester(badDbLoc);
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("SQLException when accessing bad DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading bad DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
            // Deleted in finally so the garbage file is removed even when opening failed.
            badDB.delete();
        }
        
    }
    
    @Test
    public void testTaskErrors() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
     
            // Records an error of type FILE_TOO_BIG on file download 1; the rebuilt tree must
            // still print the same as the in-memory one.
            fileDownloadTask1.markErrored(new ErrorInfo(ErrorType.FILE_TOO_BIG, new Date()));
            tr.recordUpdate(fileDownloadTask1);
            
            Task rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals("Counts wrong after setting error", 
                    taskAll.toString(), rebuiltRoot.toString());
            
            // Setting the status back to PENDING and recording again checks that clearing the
            // error is also stored.
            fileDownloadTask1.setCompletionStatus(Status.PENDING);
            tr.recordUpdate(fileDownloadTask1);
            
            rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals("Counts wrong after clearing error", 
                    taskAll.toString(), rebuiltRoot.toString());
            
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }
    
    @Test
    public void testReparent() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
     
            // Moves file download 1 from folder 0 directly under the download branch, then records
            // only the moved task.
            reparent(fileDownloadTask1, taskDownloads);
            tr.recordUpdate(fileDownloadTask1);
            
            Task rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals("Error updating parent", taskAll.toString(), rebuiltRoot.toString());
            // Compares the parent of the rebuilt copy found by findTask with the in-memory parent,
            // so a node that only looks right in the printed tree but hangs under the wrong parent
            // still fails.
            Assert.assertEquals("Error updating parent", fileDownloadTask1.getParent(), 
                    findTask(rebuiltRoot, fileDownloadTask1).getParent());
            
            // Second move goes deeper: file download 2 goes under folder 5, which sits two levels
            // below folder 0.
            reparent(fileDownloadTask2, folderDownloadTask32);
            tr.recordUpdate(fileDownloadTask2);
            
            rebuiltRoot = tr.rebuildTaskTree();
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals("Error updating parent", taskAll.toString(), rebuiltRoot.toString());
            Assert.assertEquals("Error updating parent", fileDownloadTask2.getParent(), 
                    findTask(rebuiltRoot, fileDownloadTask2).getParent());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }
    
    @Test
    public void testCancel() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
            
            tr.recordUpdate(taskAll);
            tr.recordUpdate(taskUploads);
            tr.recordUpdate(taskDownloads);
            tr.recordUpdate(folderDownloadTask);
            tr.recordUpdate(fileUploadTask1);
            tr.recordUpdate(fileUploadTask2);
            tr.recordUpdate(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask2);
            tr.recordUpdate(folderDownloadTask3);
            tr.recordUpdate(fileDownloadTask31);
            tr.recordUpdate(folderDownloadTask32);
    
            // Only the download branch is marked cancelled and recorded; its descendants are left
            // unchanged.
            taskDownloads.setCompletionStatus(Status.CANCELLED);
            tr.recordUpdate(taskDownloads);
            
            Task rebuiltRoot = tr.rebuildTaskTree();
            // Removed from the expected tree after the rebuild; the test expects the cancelled
            // branch and everything under it to be missing from the rebuilt tree.
            taskAll.removeChild(taskDownloads);
            Assert.assertEquals(taskAll, rebuiltRoot);
            Assert.assertEquals("Error cancelling downloads node", taskAll.toString(), rebuiltRoot.toString());
            
            // Cancelling the root is expected to leave nothing to rebuild, so rebuildTaskTree must
            // return null.
            taskAll.setCompletionStatus(Status.CANCELLED);
            tr.recordUpdate(taskAll);
            
            Assert.assertEquals("Error cancelling root", null, tr.rebuildTaskTree());
            
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }
    
    @Test
    public void testUpgrade() {
        // Opens "tst/junit-old.db" only for reading and works on the copy "tst/junit-old.bak.db",
        // so the stored old-format file stays as it is from run to run.
        String oldDbLoc = dbLoc + "-old";
        String oldDbLocCopy = oldDbLoc +".bak";
        
        File oldDB = new File(oldDbLoc + ".db");
        File oldDBCopy = new File(oldDbLocCopy + ".db");
        // A copy left by an earlier run is deleted before copying again.
        if (oldDBCopy.exists()) {
            oldDBCopy.delete();
        }
        
        FileChannel source = null;
        FileChannel destination = null;
        
        try {
            // The old database must already exist at this path; if it does not,
            // FileNotFoundException fails the test here.
            source = new FileInputStream(oldDB).getChannel();
            destination = new FileOutputStream(oldDBCopy).getChannel();
            // Copies the whole file in one channel transfer, from position 0 for source.size()
            // bytes.
            destination.transferFrom(source, 0, source.size());
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            Assert.fail("File not found backing up old DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("IOException backing up old DB");
        } finally {
            // Both channels are closed on every path; a failure while closing is only logged and
            // does not fail the test.
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                logger.error("Can't stop all these errors, jeeze", e);
            }
        }
        
        SQLiteTransactionRecorder tr = null;
        try {
            // The first open runs on the old-format copy, which is then recorded into like a
            // current one.
            tr = new SQLiteTransactionRecorderTester(oldDbLocCopy);
            // File upload 1 is marked ERRORED and recorded without first recording its parents;
            // the test expects findTask to still find it in the rebuilt tree.
            fileUploadTask1.setCompletionStatus(Status.ERRORED);
            tr.recordUpdate(fileUploadTask1);
            Assert.assertNotNull(findTask(tr.rebuildTaskTree(), fileUploadTask1));
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
        
        
        try {
            // Reopening the same copy checks that a file already opened and written by the first
            // recorder opens again without error.
            tr = new SQLiteTransactionRecorderTester(oldDbLocCopy);
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
            // The copy is deleted in finally so the next run starts again from the untouched old
            // file.
            if (oldDBCopy.exists()) {
                oldDBCopy.delete();
            }
        }
        
    }
    
    @Test
    public void testRename() {
        SQLiteTransactionRecorder tr = null;
        try {
            tr = new SQLiteTransactionRecorderTester(dbLoc);
     
            // Detached before recording, so file download 1 is stored with no parent, and the test
            // expects it to come back as the rebuilt root.
            fileDownloadTask1.getParent().removeChild(fileDownloadTask1);
            tr.recordUpdate(fileDownloadTask1);

            // Different local path and cloud id but the same task id; recording it is expected to
            // replace the stored entry, not add a second root.
            FileDownloadTask fileDownloadTaskRenamed = FileDownloadTask.builder("wakka", "2", null, 100L)
                    .taskId(fileDownloadTask1.getTaskId())
                    .build();
            tr.recordUpdate(fileDownloadTaskRenamed);
            
            Task rebuiltRoot = tr.rebuildTaskTree();
            // Only the renamed task is expected as the root, so the rebuilt tree must hold the new
            // paths and not the ones recorded first.
            Assert.assertEquals(fileDownloadTaskRenamed, rebuiltRoot);
            Assert.assertEquals("Error updating paths", 
                    fileDownloadTaskRenamed.toString(), rebuiltRoot.toString());

        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
            Assert.fail("Could not load SQLiteJDBC");
        } catch (SQLException e) {
            logger.error("SQLException", e);
            Assert.fail("Error initializing DB");
        } catch (IOException e) {
            logger.error("IOException", e);
            Assert.fail("Error loading DB file");
        } finally {
            if (tr != null) {
                tr.close();
            }
        }
    }

    @After
    public void tearDown() {
        // Only the shared "tst/junit.db" is removed here; the bad and old-copy files are deleted
        // in the finally blocks of their own tests.
        File db = new File(dbLoc + ".db");
        if (db.exists()){
            db.delete();
        }
    }
}
