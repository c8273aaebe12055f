/*
 * Chooses the worker for a request path by its prefix. Query and poll requests get the shared
 * singletons, so the message queue and storage cache last across requests. File transfer and
 * control requests get a new worker wrapping the shared transfer manager. Blank or unmatched paths
 * get a DefaultWorker.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * WorkerFactory creates different worker according to the request received
 */
public final class WorkerFactory {
    private static final Logger logger = LoggerFactory.getLogger(WorkerFactory.class);
    
    public static ServletWorker createWorker(String req) {
        ServletWorker worker = new DefaultWorker();
        
        if (StringUtils.isBlank(req)) {
            logger.debug("Un-supported request has received.");
            return worker;
        }
        
        FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();
        assert (fileTransferManager != null);
        // Prefixes are tested in this order with startsWith, so "/queryx" is also served by the
        // query worker.
        if(req.startsWith("/query")) {
            logger.debug("A query worker is created!");
            worker = QueryWorker.getInstance();
        } else if (req.startsWith("/filetransfer")) {
            logger.debug("A file transfer worker is created!");
            worker = new FileTransferWorker(fileTransferManager);
        } else if(req.startsWith("/control")) {
            logger.debug("A control worker is created!");
            worker = new ControlWorker(fileTransferManager);
        } else if(req.startsWith("/poll")) {
            logger.debug("The poll worker will be returned");
            worker = PostmanWorker.getInstance();
        }
        
        return worker;
    }
}
