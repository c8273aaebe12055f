/*
 * Lazily creates one process-wide factory that caches one SQLite-backed recorder per root object
 * id. getTransactionRecorder opens and caches a recorder on the first request for an id, and
 * releaseTransactionRecorder flushes, closes and drops it. Both are synchronized on the factory,
 * so concurrent callers for the same id get the same recorder. When opening fails, a do-nothing
 * recorder is returned.
 */
package com.amazon.adrive.client.persistence;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SQLite recorder per account, named by the account's root object id, so accounts never share
 * records.
 */
public final class TransactionRecorderFactory {
    private static final Logger logger = LoggerFactory.getLogger(TransactionRecorderFactory.class);
    private static TransactionRecorderFactory instance = null;
    private final Map<String, SQLiteTransactionRecorder> recorders = new HashMap<String, SQLiteTransactionRecorder>();

    private TransactionRecorderFactory() {
    }

    public static synchronized TransactionRecorderFactory getInstance() {
        if (instance == null) {
            instance = new TransactionRecorderFactory();
        }
        return instance;
    }

    /**
     * Opens the account's database; if it can't be opened, transfers go unrecorded.
     */
    public synchronized TransactionRecorder getTransactionRecorder(String rootObjectId) {
        SQLiteTransactionRecorder recorder = recorders.get(rootObjectId);
        if (recorder == null) {
            try {
                recorder = new SQLiteTransactionRecorder(rootObjectId);
            } catch (Exception e) {
                logger.error("Can not open the transaction database of {}", rootObjectId, e);
                // The fallback is not put in the map, so each later call for this id tries to open
                // the database again, and a release for this id finds nothing to close.
                return new SimpleTransactionRecorder();
            }
            recorders.put(rootObjectId, recorder);
        }
        return recorder;
    }

    public synchronized void releaseTransactionRecorder(String rootObjectId) {
        SQLiteTransactionRecorder recorder = recorders.remove(rootObjectId);
        if (recorder != null) {
            // Flushes before closing, so pending records are written while the database is still
            // open.
            recorder.flush();
            recorder.close();
        }
    }
}
