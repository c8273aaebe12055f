/*
 * Contract for the component that runs and controls file transfer tasks. Tasks start through
 * executeTask and are afterwards addressed by string id for pause, resume, cancel, status and
 * removal, grouped under upload and download parent control tasks. It also observes task status
 * and authorization events, which lets startup code register it with the authorization manager.
 * Its postman and transaction recorder factory are injected through setters before that
 * registration.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEventListener;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.task.ControlTask;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TaskStatusObserver;
import com.amazon.adrive.client.task.TransferTask;

import java.util.Collection;

public interface FileTransferManager extends TaskStatusObserver, AuthorizationEventListener {

    /**
     * Passed alongside each task to executeTask.
     */
    public enum ExeType {
        NewRequest, SubTask, ReTry
    }

    public enum State {
        InActive, Idle, InProgress, Paused
    }

    public void pause(String taskId);

    public void resume(String taskId);

    public void cancel(String taskId);

    public void shutdown();

    public TaskInfo getStatus(String taskId);

    /**
     * Initial an async execution of the task.
     * 
     * @param task
     */
    public void executeTask(TransferTask task, ExeType exeType);

    public void removeTask(TransferTask task);

    public void removeTaskById(String taskId);

    public void removeAllErrorTasks(AmznCDConstants.CtrlTaskId taskId);

    public Collection<String> getActiveTasks();

    public ControlTask getUploadParent();

    public ControlTask getDownloadParent();

    public boolean isCompleted(ControlTask ctrlTask);

    public void clearHistory(AmznCDConstants.CtrlTaskId type);

    public void setTransactionRecorderFactory(TransactionRecorderFactory factory);

    public void setPostman(Postman postMan);

    public State getState();

    public String getTimeRemaining(AmznCDConstants.CtrlTaskId ctrlId);
}
