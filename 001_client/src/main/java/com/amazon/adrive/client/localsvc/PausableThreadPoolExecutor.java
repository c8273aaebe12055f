/*
 * Thread pool whose workers can be held back before starting new tasks. pause sets a flag under
 * pauseLock. Each worker checks that flag in beforeExecute and waits on the unpaused condition
 * until resume clears it and signals all waiters. Tasks already running are not stopped. Each task
 * sits in workingTasks from just before its pause check until it finishes, so getActiveTasks also
 * lists tasks waiting for a resume.
 */
package com.amazon.adrive.client.localsvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Logger logger = LoggerFactory.getLogger(PausableThreadPoolExecutor.class);
    public static final int WAITING_TIME = 5;
    public static final int NUM_OF_MAX_THREADS = 10;
    public static final int NUM_OF_CORE_THREADS = 4;
    private volatile boolean isPaused;
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private final List<Runnable> workingTasks = Collections
            .synchronizedList(new ArrayList<Runnable>());
    private final String threadName;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, String threadName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.threadName = threadName;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Lock the synchronized list explicitly while modifying it.
        synchronized (workingTasks) {
            workingTasks.add(r);
        }

        pauseLock.lock();
        try {
            // The loop re-checks the flag after each wakeup, so a spurious wakeup, or a resume
            // quickly followed by a new pause, keeps the worker waiting.
            while (isPaused)
                unpaused.await();
        } catch (InterruptedException ie) {
            // On interrupt the flag is restored on the worker thread and beforeExecute returns
            // normally, so the task then runs even if the pool is still paused.
            logger.warn("Thread Pool interrupted.", ie);
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        synchronized (workingTasks) {
            workingTasks.remove(r);
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            logger.info("{} has been granted lock to pause.", threadName);
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            logger.info("{} has been granted lock to resume.", threadName);
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Returns a copy taken under the list lock, so callers can iterate it while workers add and
     * remove entries.
     */
    public List<Runnable> getActiveTasks() {
        List<Runnable> retTasks = new ArrayList<Runnable>();
        synchronized (workingTasks) {
            retTasks.addAll(workingTasks);
        }
        return retTasks;
    }

    public boolean isPaused() {
        boolean paused = false;
        pauseLock.lock();
        paused = isPaused;
        pauseLock.unlock();
        return paused;
    }
}
