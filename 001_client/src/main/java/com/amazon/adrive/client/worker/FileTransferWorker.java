/*
 * Dispatches a transfer request by its action to one of three handlers. Each handler builds
 * transfer tasks with the signed-in account's client, hands each one to the transfer manager as a
 * new request, and then posts a scheduled message. Paths arrive as a JSON array of strings; a
 * value that isn't one raises IllegalArgumentException, which process turns into the
 * unformatted-request reply. Uploads first ask the cloud for name clashes through listNames, so
 * one conflict choice covers the whole request. Downloads need a save-to folder and end quietly
 * without one.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.ConflictFormImpl;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.task.FileDownloadTask;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderDownloadTask;
import com.amazon.adrive.client.task.FolderUploadTask;
import com.amazon.adrive.client.task.SelectionDownloadTask;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns upload, download and download-selection requests into transfer tasks.
 */
public class FileTransferWorker implements ServletWorker {
    private static final Logger logger = LoggerFactory.getLogger(FileTransferWorker.class);

    private final FileTransferManager fileTransferManager;

    public FileTransferWorker(FileTransferManager fileTransferManager) {
        this.fileTransferManager = fileTransferManager;
    }

    @Override
    public String process(Map<String, String> paras) {
        // Each constant is on the left of equals, so a missing action reaches the else branch
        // instead of throwing.
        String action = paras.get(AmznCDConstants.STR_CD_LS_ACTION);
        try {
            if (AmznCDConstants.STR_CD_LS_FT_UPLOAD.equals(action)) {
                procUploadRequest(paras);
            } else if (AmznCDConstants.STR_CD_LS_FT_DOWNLOAD.equals(action)) {
                procDownloadRequest(paras);
            } else if (AmznCDConstants.STR_CD_LS_FT_DOWNLOAD_SELECTION.equals(action)) {
                procDownloadSelectionRequest(paras);
            } else {
                logger.warn("Unknown file transfer action: {}", paras);
                return ErrorRequest.UN_FORMATTED_REQUEST.toString();
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException maps to the error reply; other unchecked exceptions
            // from the handlers pass to the caller.
            logger.error("Bad file transfer request {}", paras, e);
            return ErrorRequest.UN_FORMATTED_REQUEST.toString();
        }
        return "";
    }

    /**
     * @param json a JSON array of paths
     */
    private List<String> parsePaths(String json) {
        try {
            // The anonymous TypeReference keeps the List<String> element type for Jackson, which a
            // plain List.class would lose.
            return new ObjectMapper().readValue(String.valueOf(json), new TypeReference<List<String>>() {
            });
        } catch (IOException e) {
            // Wrapping the parse failure as IllegalArgumentException lets process answer with the
            // unformatted-request error.
            throw new IllegalArgumentException("Not a JSON array of paths: " + json, e);
        }
    }

    private Set<String> listNames(CloudDriveClient client, String path, String filter) throws CloudDriveException,
            InterruptedException {
        // Collects only names, so the caller can test a local file's name against what already
        // exists in that cloud folder.
        Set<String> names = new HashSet<String>();
        try {
            // The filter text restricts which objects come back; the callers pass an
            // available-only filter, optionally limited to folders.
            for (ObjectInfo info : client.listByPath("", path, "keyName", null, 0L, AmznCDConstants.ACD_DOMAINS,
                    false, filter, new SimpleMonitor())) {
                names.add(info.getName());
            }
        } catch (MetadataNotFoundException e) {
            // A folder that doesn't exist yet holds no clashing names, so this lookup failure
            // yields an empty set instead of an error.
            logger.debug("{} does not exist yet", path);
        }
        return names;
    }

    /**
     * Uploads each local path to /Uploads; a folder named like a folder in the cloud root goes to
     * "/". A name conflict asks once, and the answer applies to every path of the request.
     */
    private void procUploadRequest(Map<String, String> paras) {
        List<String> localPaths = parsePaths(paras.get(AmznCDConstants.STR_CD_LS_LOCAL_PATH));
        // Nothing to upload means no cloud lookups, no tasks and no scheduled message.
        if (localPaths.isEmpty()) {
            return;
        }
        CloudDriveClient client = AuthorizationManager.getInstance().getCloudDriveClient();
        // Local folders whose names match a folder in the cloud root; they are uploaded to "/"
        // instead of the default cloud path.
        Set<String> toRoot = new HashSet<String>();
        try {
            // Only directories are checked against the root, and the root is listed only when the
            // request has at least one directory.
            List<String> folders = new ArrayList<String>();
            for (String path : localPaths) {
                if (new File(path).isDirectory()) {
                    folders.add(path);
                }
            }
            if (!folders.isEmpty()) {
                Set<String> rootFolders = listNames(client, "/", "status=AVAILABLE and type=FOLDER");
                for (String path : folders) {
                    if (rootFolders.contains(new File(path).getName())) {
                        toRoot.add(path);
                    }
                }
            }
            // A folder bound for the root always counts as a conflict, because a folder of its
            // name already exists there; only otherwise is the default upload folder listed.
            boolean conflict = !toRoot.isEmpty();
            if (!conflict) {
                Set<String> uploaded = listNames(client, AmznCDConstants.STR_CD_DEFAULT_CLOUD_PATH, "status=AVAILABLE");
                for (String path : localPaths) {
                    // Every path, file or folder, is checked against names in the default upload
                    // folder; uploading report.pdf when report.pdf already exists there sets
                    // conflict.
                    conflict |= uploaded.contains(new File(path).getName());
                }
            }

            // Without a conflict the resolution stays RENAME and the user is not asked.
            ConflictResolution cRes = ConflictResolution.RENAME;
            if (conflict) {
                cRes = ConflictFormImpl.promptConflictResolution();
                // A null answer means the prompt was cancelled, so no task is queued and no
                // message is sent.
                if (cRes == null) {
                    logger.info("Upload cancelled by the user");
                    return;
                }
            }

            // Every cloud lookup runs before this loop, so a lookup failure caught below leaves
            // nothing queued.
            for (String path : localPaths) {
                File file = new File(path);
                // A local folder Photos that matches a root folder Photos goes to "/", while a
                // file a.txt goes to the default cloud path.
                String cloudPath = toRoot.contains(path) ? "/" : AmznCDConstants.STR_CD_DEFAULT_CLOUD_PATH;
                // Files pass their byte length from File.length; folders use the folder builder
                // with no size.
                TransferTask task = file.isDirectory()
                        ? FolderUploadTask.builder(path, cloudPath, client).conflictResolution(cRes).build()
                        : FileUploadTask.builder(path, cloudPath, client, file.length()).conflictResolution(cRes).build();
                fileTransferManager.executeTask(task, FileTransferManager.ExeType.NewRequest);
            }
        } catch (CloudDriveException e) {
            logger.error("Can not check the cloud for name conflicts", e);
            return;
        } catch (InterruptedException e) {
            logger.info("Upload request interrupted", e);
            // Catching InterruptedException clears the interrupt flag, so it is set again for the
            // caller's thread to see.
            Thread.currentThread().interrupt();
            return;
        }
        // Reached only after every path was handed to the manager.
        PostmanWorker.getInstance().sendMessage(new Message(Message.Type.UPLOAD, Message.State.SCHEDULED));
    }

    /**
     * Downloads each cloud path into the save-to folder; a path that can't be looked up is skipped.
     */
    private void procDownloadRequest(Map<String, String> paras) {
        List<String> cloudPaths = parsePaths(paras.get(AmznCDConstants.STR_CD_LS_CLOUD_PATH));
        // getSaveToFolder may prompt for a folder; null means none was chosen, and the request is
        // dropped before any lookup.
        String saveTo = LocalFolderManagerImpl.getInstance().getSaveToFolder();
        if (saveTo == null) {
            return;
        }
        CloudDriveClient client = AuthorizationManager.getInstance().getCloudDriveClient();
        for (String cloudPath : cloudPaths) {
            ObjectInfo info;
            try {
                // Each path is looked up on its own, so one failed lookup skips just that path
                // while the others are still queued.
                info = client.getInfoByPath("", cloudPath, AmznCDConstants.ACD_DOMAINS, new SimpleMonitor());
            } catch (CloudDriveException e) {
                logger.error("Can not look up {}, it is skipped", cloudPath, e);
                continue;
            } catch (InterruptedException e) {
                logger.info("Download request interrupted", e);
                // An interrupt ends the loop: paths already queued stay queued, but no scheduled
                // message is sent.
                Thread.currentThread().interrupt();
                return;
            }
            // The local target is the save-to folder plus the cloud object's name: saveTo
            // D:\Downloads and name Photos give D:\Downloads\Photos.
            String localPath = new File(saveTo, info.getName()).getPath();
            // The task id is set to the cloud object id rather than left to the builder.
            TransferTask task = info.getType().isFolder()
                    ? FolderDownloadTask.builder(localPath, info.getPath(), client)
                            .taskId(info.getObjectId()).build()
                    : FileDownloadTask.builder(localPath, info.getPath(), client, info.getSize())
                            .taskId(info.getObjectId()).build();
            fileTransferManager.executeTask(task, FileTransferManager.ExeType.NewRequest);
        }
        // Sent even when every path was skipped after failed lookups.
        PostmanWorker.getInstance().sendMessage(new Message(Message.Type.DOWNLOAD, Message.State.SCHEDULED));
    }

    private void procDownloadSelectionRequest(Map<String, String> paras) {
        String saveTo = LocalFolderManagerImpl.getInstance().getSaveToFolder();
        if (saveTo == null) {
            return;
        }
        // The selection parameter goes to the builder as raw text, unlike the JSON path lists of
        // the other two handlers.
        TransferTask task = SelectionDownloadTask.builder(saveTo, paras.get(AmznCDConstants.STR_CD_LS_SELECTION),
                AuthorizationManager.getInstance().getCloudDriveClient()).build();
        fileTransferManager.executeTask(task, FileTransferManager.ExeType.NewRequest);
        PostmanWorker.getInstance().sendMessage(new Message(Message.Type.DOWNLOAD, Message.State.SCHEDULED));
    }
}
