/*
 * Exercises the SQLite JDBC driver against a throwaway database file at tst/sample.db, relative to
 * the working directory. The file is deleted before and after each test, so every run starts
 * empty. testSqlite checks that the driver loads in native mode, writes two rows and reads them
 * back in insertion order. bench is marked ignored; it times single-row commits against one
 * batched commit. Any SQLException prints its message and then fails the test.
 */
package com.amazon.adrive.client.persistence;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteJDBCLoader;

/**
 * Sqlite sample database test
 */
public class SqliteTest {
    private static Logger logger = LoggerFactory.getLogger(SqliteTest.class);

    @After
    public void after() {
        // Runs even after a failed test, so a leftover file can't affect the next run.
        File sampleDb = new File("tst/sample.db");
        if (sampleDb.exists()) {
            sampleDb.delete();
        }
    }

    @Before
    public void before() {
        File sampleDb = new File("tst/sample.db");
        if (sampleDb.exists()) {
            sampleDb.delete();
        }
    }

    @Test
    public void testSqlite() throws Exception {
        try {
            // Loading the class registers the driver with DriverManager before the connection URL
            // is used.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e1) {
            Assert.fail("Could not load class");
        }
        // Requires the driver to report native mode.
        Assert.assertTrue(SQLiteJDBCLoader.isNativeMode());

        String[] nameArr = new String[] { "Darth Vader", "Luke Skywalker" };

        Connection connection = null;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:tst/sample.db");
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30); // set timeout to 30 sec.

            statement.executeUpdate("drop table if exists person");
            // Dropping and then creating the table makes it fresh even if the file was not
            // deleted.
            statement.executeUpdate("create table person (id integer, name string)");

            for (int i = 0; i < nameArr.length; i++) {
                // Row i gets id i and the i-th name, so the ids are 0 and 1.
                statement.executeUpdate("insert into person values(" + i + ",'" + nameArr[i] + "')");
            }

            // read the result set
            ResultSet rs = statement.executeQuery("select * from person");
            int i = 0;
            // Compares row i with the i-th name and id; the test expects the rows back in
            // insertion order.
            while (rs.next() && i < nameArr.length) {
                Assert.assertEquals(nameArr[i], rs.getString("name"));
                Assert.assertEquals(i, rs.getInt("id"));
                i++;
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            Assert.fail("SQLException");
        } finally {
            try {
                // Closing in finally releases the connection even after a failed assertion.
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                // connection close failed.
                System.err.println(e);
                Assert.fail("SQLException");
            }
        }
    }

    @Ignore
    public void bench() throws Exception {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e1) {
            Assert.fail("Could not load class");
        }
        Assert.assertTrue(SQLiteJDBCLoader.isNativeMode());

        Connection connection = null;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:tst/sample.db");
            // With autocommit off, each commit call below ends one transaction, which is what the
            // two timings compare.
            connection.setAutoCommit(false);
            Statement createTables = connection.createStatement();
            // No drop comes first; these creates rely on before() having removed the file.
            createTables.execute("CREATE TABLE test1(id INTEGER PRIMARY KEY, val TEXT)");
            createTables.execute("CREATE TABLE test2(id INTEGER PRIMARY KEY, val TEXT)");
            createTables.close();
            connection.commit();

            logger.info("Inserting 1k rows 1-by-1");
            Date start = new Date();
            Statement test1 = connection.createStatement();
            for (int i = 0; i < 1000; ++i) {
                test1.execute("INSERT INTO test1(id, val) values(" + i + ", 'blah')");
                connection.commit();
                // Logs at i = 0, 100, ..., 900, ten checkpoints, each with the milliseconds
                // elapsed since start.
                if (i % 100 == 0) {
                    logger.info("Checkpoint {}, {} ms", i, new Date().getTime() - start.getTime());
                }
            }
            test1.close();
            Date finish = new Date();
            logger.info("Inserting 1000 rows 1-by-1 took {} ms", finish.getTime() - start.getTime());

            logger.info("Inserting 10k rows at once");
            start = new Date();
            Statement test2 = connection.createStatement();
            for (int i = 0; i < 10000; ++i) {
                // All 10000 inserts are queued in one batch and committed once, unlike the per-row
                // commits above.
                test2.addBatch("INSERT INTO test2(id, val) values(" + i + ", 'blah')");
            }
            test2.executeBatch();
            connection.commit();
            test2.close();
            finish = new Date();
            logger.info("Inserting 10000 rows at once took {} ms", finish.getTime() - start.getTime());
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            Assert.fail("SQLException");
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                // connection close failed.
                System.err.println(e);
                Assert.fail("SQLException");
            }
        }
    }
}
