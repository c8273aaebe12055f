package com.amazon.adrive.client.task;

import java.util.Observer;

/**
 * Observes tasks; each notification carries the task's new TaskInfo.Status.
 */
public interface TaskStatusObserver extends Observer {
}
