/*
 * Sends the request's action parameter to one handler, each returning a reply string: version
 * check, login state, per-task progress, transfer state, storage usage, tooltip summary or last
 * save-to folder. Storage replies come from a cache that a background timer refreshes every
 * minute, starting one second after the singleton is built, so they need no network round trip.
 * The tooltip path instead fetches customer information directly when idle. Progress and tooltip
 * both turn the transfer manager's remaining-time JSON into text through formatRemainingTime.
 * Blank or unknown actions return an error string.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.localsvc.ServiceState;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers query requests about the client's state, transfers and storage
 */
public class QueryWorker implements ServletWorker {
    
    private static final Logger logger = LoggerFactory.getLogger(QueryWorker.class);
    
    final FileTransferManager fileTransferManager;
    private Timer customerInfoUpdateTimer = new Timer("CustomerInformationUpdateTimer");
    /**
     * 60 * 1000 = 60000 ms, so the cache is refreshed once a minute.
     */
    private long STORAGE_QUERY_INTERVAL = 60 * 1000; // ms
    private static QueryWorker instance = null;
    
    /**
     * Volatile so request threads see the timer thread's writes. Null means not fetched yet, the
     * last fetch failed, or doStorageQuery saw a logged-out user.
     */
    private volatile CustomerInformation cachedCInfo = null; // update periodically
    
    final ObjectMapper jsonMapper = new ObjectMapper();
    
    private QueryWorker() {
        fileTransferManager = FileTransferManagerImpl.getInstance();
        
        // Update the Customer Storage Information periodically to make our request returning immediately
        customerInfoUpdateTimer.schedule(new TimedUpdateCustomerInfoTask(), 1000, STORAGE_QUERY_INTERVAL);
    }
    
    /**
     * The first call also starts the refresh timer, because the constructor schedules it.
     */
    public static synchronized QueryWorker getInstance() {
        if (null == instance) {
            instance = new QueryWorker();
        }
        return instance;
    }
    
    /**
     * Each run overwrites the cache with the latest result. A failed fetch stores null, so storage
     * queries answer "{}" until a later run succeeds.
     */
    private class TimedUpdateCustomerInfoTask extends TimerTask {
        @Override
        public void run() {
            cachedCInfo = getCustomerInformation();
        }
    }
    
    @Override
    public String process(Map<String, String> paras) {
        // Every path that does not return early ends by returning this error string.
        ErrorRequest errRequest = ServletWorker.ErrorRequest.UN_FORMATTED_REQUEST;
        
        String action = paras.get("action");
        if (StringUtils.isBlank(action)) {
            logger.error("No query action. {}", paras);
            errRequest = ServletWorker.ErrorRequest.UN_FORMATTED_REQUEST;
        } else {
            // Actions must match exactly, with case: "Alive" falls through to the error reply.
            if (action.equals("alive")) {
                return doAliveQuery(paras.get("callback"));
            } else if (action.equals("loginstate")) {
                return doLoginStateQuery();
            } else if (action.equals("progress")) {
                // Task ids come as one colon-separated string, split by strToIdVec.
                String taskIds = paras.get("taskid");
                return doProgressQuery(taskIds);
            } else if (action.equals("transferstatus")) {
                return doTransferStatusQuery();
            } else if (action.equals("storage")) {
                return doStorageQuery();
            } else if (action.equals("tooltip")) {
                return doTooltipQuery();
            } else if (action.equals("dldir")) {
                return doDlDirQuery();
            }
        }
        // Reached for a blank action or one not in the list above.
        logger.warn("Wrong Query Format! {}", paras);
        return errRequest.toString();
    }

    @Deprecated
    private String doTooltipQuery() {
        // Only LOGGED_IN and LOGGING_IN change the state set here. Unless it ends as Normal, the
        // reply is just svrState.toString().
        ServiceState svrState = new ServiceState();
        AuthorizationManager.State loginState = AuthorizationManager.getInstance().getState();
        if (loginState.equals(AuthorizationManager.State.LOGGED_IN)) {
            svrState.setServiceState(ServiceState.State.Normal);
        } else if (loginState.equals(AuthorizationManager.State.LOGGING_IN)) {
            svrState.setServiceState(ServiceState.State.SigningIn);
        }
        String retStr = svrState.toString();
        if (svrState.getServiceState().equals(ServiceState.State.Normal)) {
            TaskInfo upload = fileTransferManager.getStatus("upload");
            TaskInfo download = fileTransferManager.getStatus("download");
            Map<String, String> toolTip = new HashMap<String, String>();
            
            int upTotal = upload.getTotalFileCount();
            int downTotal = download.getTotalFileCount();
            
            int upRAndP = upload.getFileCount(TaskInfo.Status.RUNNING) + upload.getFileCount(TaskInfo.Status.PENDING);
            int downRAndP = download.getFileCount(TaskInfo.Status.RUNNING)
                    + download.getFileCount(TaskInfo.Status.PENDING);
            
            int upErr = upload.getFileCount(TaskInfo.Status.ERRORED);
            int downErr = download.getFileCount(TaskInfo.Status.ERRORED);
            // Checks run in this order, so idle wins first and errors beat progress: 3 uploads
            // with 1 errored and 2 running give "Errored".
            if (upTotal == 0 && downTotal == 0) {
                toolTip.put("state", "Idle");
            } else if (upErr > 0 || downErr > 0) {
                toolTip.put("state", "Errored");
            } else if (upRAndP > 0 || downRAndP > 0) {
                toolTip.put("state", "InProgress");
            } else {
                toolTip.put("state", "Completed");
            }
            
            // Give back the Cloud Drive status tooltip message, one line per direction:
            // Uploading/Uploaded x files (y files failed)(About xx hr, xx min)
            // Downloading/Downloaded x files (y files failed)(About xx hr, xx min)
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("Cloud Drive");
            if (upTotal > 0) {
                msgBuilder.append("\n");
                // Example: 4 uploads, 1 errored, 2 running or pending and "About 5 min" remaining
                // add the line "Uploading 4 files (1 files failed)(About 5 min)".
                msgBuilder.append((upRAndP > 0) ? "Uploading " : "Uploaded ");
                msgBuilder.append(upTotal).append(" files ");
                if (upErr > 0)
                    msgBuilder.append("(").append(upErr).append(" files failed)");
                if (upRAndP > 0) {
                    String timeRemaining = formatRemainingTime(AmznCDConstants.CtrlTaskId.Upload);
                    if (!StringUtils.isBlank(timeRemaining))
                        msgBuilder.append("(").append(timeRemaining).append(")");
                }
            }
            if (downTotal > 0) {
                msgBuilder.append("\n");
                msgBuilder.append((downRAndP > 0) ? "Downloading " : "Downloaded ");
                msgBuilder.append(downTotal).append(" files ");
                if (downErr > 0)
                    msgBuilder.append("(").append(downErr).append(" files failed)");
                if (downRAndP > 0) {
                    String timeRemaining = formatRemainingTime(AmznCDConstants.CtrlTaskId.Download);
                    if (!StringUtils.isBlank(timeRemaining))
                        msgBuilder.append("(").append(timeRemaining).append(")");
                }
            }
            
            // xx% of xxGB in use
            if (toolTip.get("state").equals("Idle")) {
                // Fetched synchronously here rather than read from the cache, and only in the idle
                // state.
                CustomerInformation cInfo = getCustomerInformation();
                if (cInfo != null) {
                    // Integer math truncates, and >> 30 gives whole GiB: 3 GiB used of 5 GiB gives
                    // "60% of 5GB in use", and a 5.5 GiB total also shows 5GB.
                    long percentage = 100 * cInfo.getUsedSpace() / cInfo.getTotalSpace();
                    String usage = new StringBuilder().append(percentage).append("% of ")
                            .append((cInfo.getTotalSpace()) >> 30).append("GB in use").toString();
                    msgBuilder.append(StringUtils.isBlank(usage) ? "" : "\n" + usage);
                }
            }
            
            toolTip.put("msg", msgBuilder.toString());
            
            // If serialization throws, retStr keeps the service-state string set above.
            ObjectMapper mapper = new ObjectMapper();
            try {
                retStr = mapper.writeValueAsString(toolTip);
            } catch (JsonParseException e) {
                logger.error("JsonParseException", e);
            } catch (JsonMappingException e) {
                logger.error("JsonMappingException", e);
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        return retStr;
    }
    
    /**
     * Gives one of three results: "" when the manager has no time string, "Calculating ..." when
     * the string holds a msg key, or parsed hours and minutes. For example,
     * {"hours":1,"minutes":20} gives "About 1 hr, 20 min", and {"hours":0,"minutes":0} gives
     * "About less than 1 min". If the JSON parse fails, the result stays empty.
     */
    private String formatRemainingTime(AmznCDConstants.CtrlTaskId taskId) {
        assert (taskId != null);
        StringBuilder sb = new StringBuilder();
        sb.append("");
        
        String timeString = fileTransferManager.getTimeRemaining(taskId);
        if (StringUtils.isBlank(timeString)) {
            return sb.toString();
        } else if (timeString.indexOf("msg") >= 0) { // no hours/minutes yet, still calculating
            sb.append("Calculating ...");
        } else {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Integer> remainTime = new ObjectMapper().readValue(timeString,
                        new TypeReference<HashMap<String, Integer>>() {
                        });
                
                sb.append("About ");
                int hours = remainTime.get("hours");
                // Zero hours are left out entirely, so 45 minutes reads "About 45 min".
                String strHrs = (hours > 0) ? hours + " hr, " : "";
                sb.append(strHrs);
                int min = remainTime.get("minutes");
                sb.append((min == 0 && hours == 0) ? "less than 1" : min).append(" min");
            } catch (JsonParseException e) {
                logger.error("JsonParseException", e);
            } catch (JsonMappingException e) {
                logger.error("JsonParseException", e);
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        return sb.toString();
    }
    
    private String doDlDirQuery() {
        return LocalFolderManagerImpl.getInstance().getLastSaveToFolder();
    }
    
    private String doTransferStatusQuery() {
        String status = "inactive";
        // Maps the manager's state to a lowercase token, and any state not listed reads as
        // "inactive".
        switch (fileTransferManager.getState()) {
        case InActive:
            status = "inactive";
            break;
        case Idle:
            status = "idle";
            break;
        case InProgress:
            status = "progress";
            break;
        case Paused:
            status = "paused";
            break;
        default:
            status = "inactive";
            break;
        }
        
        return status;
    }
    
    private String doLoginStateQuery() {
        return AuthorizationManager.getInstance().getState().toString();
    }
    
    /**
     * Returns "[]" when no ids are given or the user is not logged in. Ids the manager does not
     * know are skipped, and the rest are serialized together with their formatted remaining time.
     */
    private String doProgressQuery(String taskIds) {
        String retStr = "[]";
        
        if (StringUtils.isBlank(taskIds) ||
                !AuthorizationManager.getInstance().getState().equals(AuthorizationManager.State.LOGGED_IN))
            return retStr;
        
        List<String> vecTaskIds = strToIdVec(taskIds);
        List<TaskInfo> statusDatas = new LinkedList<TaskInfo>();
        
        for (String taskId : vecTaskIds) {
            TaskInfo statusData = fileTransferManager.getStatus(taskId);
            if (statusData == null)
                continue;
            
            String timeRemaining = formatRemainingTime(AmznCDConstants.CtrlTaskId.fromString(taskId));
            // The formatted text is stored on the TaskInfo the manager returned, so it is part of
            // the JSON written below.
            statusData.setTimeRemaining(timeRemaining);
            statusDatas.add(statusData);
        }
        
        retStr = TaskInfo.toJsonString(statusDatas);
        return retStr;
    }
    
    // Get taskids in "First:Second"
    private List<String> strToIdVec(String taskIds) {
        List<String> vecIds = new ArrayList<String>();
        if (taskIds == null)
            return vecIds;
        
        // Pieces are trimmed and blanks dropped: " a: :b:" yields ["a", "b"].
        String ids[] = taskIds.split(":");
        for (int i = 0; i < ids.length; i++) {
            if (!StringUtils.isBlank(ids[i].trim()))
                vecIds.add(ids[i].trim());
        }
        return vecIds;
    }
    
    /**
     * Wraps the version in the caller's callback, so callback "cb" yields cb("<version>"); . A
     * blank callback gets "{}".
     */
    private String doAliveQuery(String callback) {
        
        if (StringUtils.isBlank(callback)) {
            return "{}";
        }
        return new StringBuilder(String.valueOf(callback)).append("(\"").append(AmznCDConstants.STR_AWING_VERSION)
                .append("\");").toString();
    }
    
    private String doStorageQuery() {
        
        // return {} if users aren't logged in
        String userStorage = "{}";
        if (!AuthorizationManager.getInstance().getState().equals(AuthorizationManager.State.LOGGED_IN)) {
            // Clearing the cache on logout keeps the previous user's figures from being served.
            // After the next login the reply is "{}" until the timer stores new data.
            cachedCInfo = null;
            return userStorage;
        }
        
        // Read once, since the timer thread may replace it meanwhile.
        CustomerInformation cInfo = cachedCInfo;
        if (cInfo == null)
            return userStorage;
        
        try {
            // If serialization fails, the reply stays "{}".
            userStorage = jsonMapper.writeValueAsString(cInfo);
            logger.debug("the updated user storage: {}", userStorage);
        } catch (JsonGenerationException e) {
            logger.error("JsonGenerationException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        logger.debug("Returned user storage: {}", userStorage);
        return userStorage;
    }
    
    /**
     * Returns null when no Cloud Drive client exists yet or the call fails. Both the timer task
     * and the tooltip query rely on that null to mean "no data".
     */
    private CustomerInformation getCustomerInformation() {
        try {
            AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
            assert authorizationManager != null;
            CloudDriveClient cloudDriveClient = authorizationManager.getCloudDriveClient();
            if (cloudDriveClient == null)
                return null;
            return cloudDriveClient.getUserStorage("", new SimpleMonitor());
        } catch (CloudDriveException e) {
            logger.error("CloudDrive Exception", e);
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
        }
        return null;
    }
}
