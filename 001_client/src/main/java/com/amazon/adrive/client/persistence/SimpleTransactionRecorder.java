package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.task.Task;

/**
 * The recorder while nobody is signed in: it records nothing and rebuilds nothing.
 */
public class SimpleTransactionRecorder implements TransactionRecorder {

    @Override
    public Task rebuildTaskTree() {
        return null;
    }

    @Override
    public void recordUpdate(Task task) {
    }

    @Override
    public void flush() {
    }
}
