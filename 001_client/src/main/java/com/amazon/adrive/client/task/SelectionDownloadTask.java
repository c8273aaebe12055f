/*
 * Downloads a selection of cloud objects into one local directory. The task ID holds the selection
 * as JSON. run parses it into object IDs, either by running its query through the client's
 * metadata select or by taking its inclusion list. It then looks up each object and queues a
 * FolderDownloadTask or FileDownloadTask for it with the shared transfer manager. An object is
 * skipped if its lookup fails, it is hidden or unavailable, or its name is not a single segment.
 * An interruption ends the run as PAUSED.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionDownloadTask extends FolderDownloadTask {
	public static Builder<?> builder(String localPath, String cloudPath,
			CloudDriveClient client) {
		return validatedBuilder(localPath, cloudPath, client);
	}

	/**
	 * Create a builder after checking that no parameter is null or empty
	 * 
	 * @throws IllegalArgumentException
	 *             if a parameter is null or empty
	 */
	public static Builder<?> validatedBuilder(String localPath, String cloudPath,
			CloudDriveClient client) {
		// Rejects null, empty or whitespace-only paths and a null client before any builder is
		// created.
		if (StringUtils.isBlank(localPath) || StringUtils.isBlank(cloudPath)
				|| client == null) {
			throw (new IllegalArgumentException(
					"Parameters can not be null or empty"));
		}
		return new DefaultBuilder(localPath, cloudPath, client);
	}

	private static class DefaultBuilder extends Builder<DefaultBuilder> {
		@Override
		protected DefaultBuilder self() {
			return this;
		}

		public DefaultBuilder(String localPath, String objectId,
				CloudDriveClient client) {
			super(localPath, objectId, client);
		}
	}

	public static abstract class Builder<T extends Builder<T>>
			extends FolderDownloadTask.Builder<T> {
		/**
		 * Create a SelectionDownloadTask builder
		 * 
		 * @param localPath
		 *            local folder path
		 * @param objectId
		 *            selection in json format, used as the task ID
		 * @param client
		 *            instance client to cloud drive
		 */
		public Builder(String localPath, String objectId,
				CloudDriveClient client) {
			super(localPath, objectId, client);
		}

		@Override
		public SelectionDownloadTask build() {
			// When no ID is set, the selection JSON passed as cloudPath becomes the task ID, which
			// is where run reads it back.
			if (this.taskId == null) {
				taskId(cloudPath);
			}
			return new SelectionDownloadTask(this);
		}
	}

	private static Logger logger = LoggerFactory
			.getLogger(SelectionDownloadTask.class);

	/**
	 * Private Constructor
	 */
	private SelectionDownloadTask(Builder<?> builder) {
		super(builder);
	}

	@Override
	public void run() {
		Status retStatus = Status.FINISHED;
		// The selection is read from the task ID, not from cloudPath, so an explicit taskId set on
		// the builder replaces the selection.
		String selection = this.taskInfo.getTaskId();
		ArrayList<String> objectIdList = parseSelection(selection);

		for (String objectId : objectIdList) {
			// Download one by one
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("Download selectin task has been interrupted.");
				retStatus = Status.PAUSED;
				break;
			}
			ObjectInfo objectInfo = null;
			try {
				// Object info is fetched through the client held by AuthorizationManager, with a
				// new monitor for each call. A failed lookup skips only this object.
				objectInfo = AuthorizationManager.getInstance()
						.getCloudDriveClient().getInfoById("", objectId,
								AmznCDConstants.ACD_DOMAINS,
								new SimpleMonitor());
			} catch (CloudDriveException e) {
				logger.error(
						"I can't get information about this objectId : {}, it is ignored.",
						objectId, e);
				continue;
			} catch (InterruptedException ie) {
				logger.debug("Interruption ", ie);
				retStatus = Status.PAUSED;
				break;
			}
			assert (objectInfo != null);

			if ((objectInfo.isHidden())
					|| (objectInfo
							.getObjectStatus() != ObjectStatus.AVAILABLE)) {
				logger.debug("Non-available or hidden object: {}",
						objectInfo.getObjectId());
				continue;
			}

			if (!isSingleName(objectInfo.getName())) {
				logger.warn("Skipping object {} with invalid name: {}",
						objectInfo.getObjectId(), objectInfo.getName());
				continue;
			}

			boolean isDirectory = (objectInfo.getType().isFolder());
			// Each object lands directly under localPath by its own name. For example, localPath
			// /dl and name a.txt give /dl/a.txt where the separator is '/'.
			String newLocalPath = this.localPath + File.separatorChar
					+ objectInfo.getName();
			String newCloudPath = objectInfo.getPath();
			TransferTask task = null;

			// The selection's object ID becomes the child's task ID, and a nested
			// FolderDownloadTask lists its children by that ID.
			if (isDirectory) {
				task = FolderDownloadTask
						.builder(newLocalPath, newCloudPath, this.client)
						.taskId(objectId).build();
			} else {
				task = FileDownloadTask
						.builder(newLocalPath, newCloudPath, this.client,
								objectInfo.getSize())
						.taskId(objectId).build();
			}
			this.fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
		}
		setCompletionStatus(retStatus);
	}

	/**
	 * Same single-segment rule as in FolderDownloadTask: null passes, while '.', '..' and names
	 * containing '/' or the platform separator fail.
	 */
	private static boolean isSingleName(String name) {
		if (name == null) {
			return true;
		}
		return !(name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf(File.separatorChar) >= 0);
	}

	/**
	 * @param selectionStr
	 *            A selection string in json format
	 * @return the object IDs to download
	 */
	private ArrayList<String> parseSelection(String selectionStr) {
		assert (!StringUtils.isBlank(selectionStr));
		String query = null;
		ArrayList<String> objectIdList = new ArrayList<String>();
		List<String> inclusionIds = new LinkedList<String>();
		List<String> exclusionIds = new LinkedList<String>();
		Map<String, Object> selection = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();

		logger.info("--Selection--: {}", selectionStr);
		try {
			// Any failure in this block returns an empty list, and run then finishes with nothing
			// queued. That includes a missing inclusionIds or exclusionIds key, which makes size()
			// throw.
			selection = mapper.readValue(selectionStr, Map.class);
			query = (String) selection.get("query");
			inclusionIds = (List<String>) selection.get("inclusionIds");
			exclusionIds = (List<String>) selection.get("exclusionIds");

			logger.debug("Selection Object: Query: {}", query);
			logger.debug("InclusionIds size : {}", inclusionIds.size());
			logger.debug("ExclusionIds size : {}", exclusionIds.size());

		} catch (Exception e) {
			logger.error("Json Exception: {}", e.toString());
			return objectIdList;
		}

		// A non-blank query takes precedence and inclusionIds are ignored; exclusionIds filter
		// only query results. Example: a blank query, inclusionIds [a, b] and exclusionIds [b]
		// give [a, b]. A query returning rows for a and b, with the same exclusions, gives [a].
		if (!StringUtils.isBlank(query)) {
			// The query text is appended after 'select objectId ', and each returned row is parsed
			// as a JSON object that carries an objectId field.
			List<String> result = callSelectMetadata("select objectId " + query);

			for (String metaData : result) {
				try {
					JSONObject jsonObject = new JSONObject(metaData);
					try {
						String objectId = jsonObject.getString("objectId");
						if (!StringUtils.isBlank(objectId)
								&& !exclusionIds.contains(objectId)) {
							objectIdList.add(objectId);
						}
					} catch (JSONException e) {
						logger.warn("Json Exception: {}", e.toString());
					}
				} catch (JSONException je) {
					logger.warn("Json Exception: {}", je.toString());
				}
				// An interruption ends parsing early with the IDs gathered so far, and run's own
				// check then stops before downloading any of them.
				if (Thread.currentThread().isInterrupted()) {
					logger.debug("Analyzing meta data has been interrupted");
					break;
				}
			}
		} else {
			objectIdList.addAll(inclusionIds);
		}
		return objectIdList;
	}

	/**
	 * Returns an empty list on any client error, which yields no downloads. On interruption it
	 * also restores the interrupt flag that the catch cleared.
	 */
	protected List<String> callSelectMetadata(String query) {
		List<String> result = new LinkedList<String>();
		try {
			result = this.client.selectMetadata("", query, new SimpleMonitor());
		} catch (CloudDriveException e) {
			logger.error("Can't select Meta data for selection", e);
		} catch (InterruptedException ie) {
			logger.error("Selection meta data has been interrupted", ie);
			Thread.currentThread().interrupt();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj) && obj instanceof SelectionDownloadTask) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("FolderDownloadTask:");
		out.append(super.toString());
		return out.toString();
	}
}
