/*
 * Abstract base for tasks that move one file between a local path and a cloud path, built from a
 * Builder whose fields the constructor copies. Every status change goes through
 * setCompletionStatus, which keeps errorInfo consistent with the ERRORED status and zeroes the
 * monitor's byte count when a run starts. exceptionHandler turns a CloudDriveException into
 * PENDING (retry), FINISHED or ERRORED, counting generic failures per task. throttle gives
 * subclasses a doubling sleep between attempts.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.FileNotFoundException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base task object of AmzCD that is responsible for file transfers (uploads, downloads).
 * TransferTask also maintains a reference of the OperationMonitor which records the amount of bytes transferred for a specific task.
 */
public abstract class TransferTask extends Task implements Runnable {
	/**
	 * Fixed per task by the subclass constructor; it cannot change after construction.
	 */
	public static enum Direction {
		UP, DOWN
	}

	private static final Logger logger = LoggerFactory.getLogger(TransferTask.class);

	/*
	 * File size threshold of 2GB.
	 */
	public static final long MAX_FILE_SIZE = 2l * 1024l * 1024l * 1024l; // 2.0G

	/**
	 * Unlike the other fields these paths are not final, so subclasses may reassign them.
	 */
	protected String localPath;
	protected String cloudPath;
	
	protected final Direction direction;
	protected final ConflictResolution cRes;
	protected final CloudDriveClient client;
	protected final OperationMonitor monitor;
	/**
	 * Seeded from the builder; setCompletionStatus keeps it non-null while ERRORED and clears it
	 * when leaving ERRORED.
	 */
	protected ErrorInfo errorInfo;

	/**
	 * Builder defaults apply when unset: RENAME conflict resolution, a fresh SimpleMonitor and no
	 * errorInfo.
	 */
	protected TransferTask(final Builder<?> builder, final Direction direction) {
		super(builder);
		this.direction = direction;
		this.errorInfo = builder.errorInfo;
		this.localPath = builder.localPath;
		this.cloudPath = builder.cloudPath;
		this.cRes = builder.cRes;
		this.client = builder.client;
		this.monitor = builder.monitor;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getCloudPath() {
		return cloudPath;
	}

	public Direction getDirection() {
		return direction;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public ConflictResolution getConflictResolution() {
		return cRes;
	}

	public OperationMonitor getMonitor() {
		return monitor;
	}

	//****************************** Task status ************************************
	@Override
	public void setCompletionStatus(final TaskInfo.Status newStatus) {
		// Read before super.setCompletionStatus so the previous status can be compared with the
		// new one.
		final TaskInfo.Status oldStatus = status;
		// An ERRORED status always has errorInfo: if none was set, UNKNOWN is stamped with the
		// current time. Otherwise, when the status leaves ERRORED, errorInfo is dropped.
		if (newStatus == TaskInfo.Status.ERRORED && this.errorInfo == null) {
			this.errorInfo = new ErrorInfo(ErrorType.UNKNOWN, new Date());
		} else if (oldStatus == TaskInfo.Status.ERRORED && newStatus != TaskInfo.Status.ERRORED) {
			this.errorInfo = null;
		}

		// Each entry into RUNNING restarts progress at zero bytes, so the monitor reports only the
		// current run; this needs a non-null monitor.
		if (newStatus.equals(TaskInfo.Status.RUNNING)) {
			/* Reset the transferred byte count for the new run */
			this.monitor.setBytesTransferred(0L);
		}
		// Delegated last so the new status is stored only after errorInfo and the byte count are
		// adjusted.
		super.setCompletionStatus(newStatus);
	}

	public void markErrored(final ErrorInfo errorInfo) {
		// Logged before the new errorInfo is assigned, so the line shows the task's previous error
		// fields, if any.
		logger.error("Error Task: {}", this.toString());
		// Assigned before the status change so setCompletionStatus sees a non-null errorInfo and
		// keeps it; passing null leaves it to stamp UNKNOWN.
		this.errorInfo = errorInfo;
		setCompletionStatus(TaskInfo.Status.ERRORED);
	}

	public void markErrored(final ErrorType errorType) {
		// The ErrorInfo is timestamped with the current time.
		markErrored(new ErrorInfo(errorType));
	}

	/****************************** Task execution, retry, and throttling **********************/
	private long sleepTime = 1L;
	/**
	 * Sleeps run 1, 2, 4, … milliseconds; the 13th call sleeps 4096 ms and every later call stays
	 * at 4096.
	 */
	private static final long MAX_SLEEP_TIME = 4096L;

	protected void throttle() {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the finally block still doubles the delay.
			Thread.currentThread().interrupt();
		} finally {
			if(sleepTime < MAX_SLEEP_TIME) { //slow down 
				sleepTime = sleepTime << 1;
			}
		}
	}

	private static final int MAX_RETRY = 3;
	private int retryNum = 0; // default value
	final FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();

	/**
	 * Checks run in order, so a network or interrupt cause sends the task back to PENDING before
	 * the exception type is examined.
	 */
	protected void exceptionHandler(final CloudDriveException e) {
		//Cause: may be either NoRouteToHostException (network lost) or UnknownHostException (cannot get DNS).
		final Throwable cause = e.getCause();
		if ((cause instanceof NoRouteToHostException) || (cause instanceof UnknownHostException)) {
			setCompletionStatus(TaskInfo.Status.PENDING);
		} else if (cause instanceof InterruptedException) {
			setCompletionStatus(TaskInfo.Status.PENDING);
		} else if (e instanceof ObjectAlreadyExistsException) {
			// With NONE, an object already at the cloud path counts as a completed transfer; any
			// other policy reports it as unwritable.
			if (getConflictResolution().equals(ConflictResolution.NONE)) {
				setCompletionStatus(TaskInfo.Status.FINISHED);
			} else {
				markErrored(ErrorType.FILE_CANNOT_BE_WRITTEN);
			}
		} else if (e instanceof MetadataNotFoundException) {
			markErrored(ErrorType.FILE_NOT_FOUND);
		} else if (e.getCause() instanceof FileNotFoundException) {
			markErrored(ErrorType.FILE_NOT_FOUND);
		} else if ((e.getMessage().indexOf("StorageLimitException") >= 0) || (e.getMessage().indexOf("OVER_QUOTA") >= 0)) {
			markErrored(ErrorType.OVER_QUOTA);
		} else {
			/* Put the task back to PENDING; give up after MAX_RETRY attempts */
			setCompletionStatus(TaskInfo.Status.PENDING);
			// Counted over the life of this task object: failures 1 to 3 leave it PENDING, the 4th
			// makes retryNum 4 > 3 and marks it ERRORED with UNKNOWN.
			retryNum++;
			if (retryNum > MAX_RETRY) {
				markErrored(ErrorType.UNKNOWN);
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		out.append(super.toString());
		out.append(",localpath=");
		out.append(localPath);
		out.append(",cloudpath=");
		out.append(cloudPath);
		out.append(",conflictResolution=");
		out.append(cRes);

		// Error fields appear only while errorInfo is set, that is mainly for ERRORED tasks.
		if (errorInfo != null) {
			out.append(",errorType=");
			out.append(errorInfo.errorType);
			out.append(",errorTime=");
			out.append(errorInfo.errorDate);
		}

		return out.toString();
	}

	/**
	 * Immutable pair of error kind and time; the one-argument constructor stamps the current time.
	 */
	public static class ErrorInfo {
		public final ErrorType errorType;
		public final Date errorDate;

		public ErrorInfo(final ErrorType errorType, final Date errorTime) {
			this.errorType = errorType;
			this.errorDate = errorTime;
		}

		public ErrorInfo(final ErrorType errorType) {
			this.errorType = errorType;
			this.errorDate = new Date();
		}
	}

	/******************  Builder class ************************/

	public static abstract class Builder<T extends Builder<T>> extends Task.Builder<T> {
		protected final String localPath; // required
		protected final String cloudPath; // required
		/**
		 * Used unless conflictResolution(...) is called.
		 */
		protected ConflictResolution cRes = ConflictResolution.RENAME; // default
		protected CloudDriveClient client = null; // required
		/**
		 * Each builder creates its own monitor, so tasks do not share byte counts unless one is
		 * passed in.
		 */
		protected OperationMonitor monitor = new SimpleMonitor();
		protected ErrorInfo errorInfo = null;

		/**
		 * Paths and client are supplied here because they have no defaults.
		 */
		public Builder(final String localPath, final String cloudPath, final CloudDriveClient client) {
			this.localPath = localPath;
			this.cloudPath = cloudPath;
			this.client = client;
		}

		public T conflictResolution(final ConflictResolution cRes) {
			this.cRes = cRes;
			return self();
		}

		public T errorInfo(final ErrorInfo errorInfo) {
			this.errorInfo = errorInfo;
			return self();
		}

		public T monitor(final OperationMonitor monitor) {
			this.monitor = monitor;
			return self();
		}
	}
}
