/*
 * Declares what a device can ask of the cloud drive: metadata queries, storage and terms-of-use
 * lookups, account creation, file download and upload, folder creation, and object info and
 * listings by id or by path. Every method may throw CloudDriveException or InterruptedException,
 * and most take an OperationMonitor that follows the bytes moved. CloudDriveHttpClientBase carries
 * each operation out as one or more service calls and never sends customerId or domains.
 */
package com.amazon.clouddrive.device.client;

import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * Operations of the cloud drive service. A customerId of "" means the account of the signed
 * request. Paths start at "/".
 */
public interface CloudDriveClient {

    /**
     * Runs "select objectId ..." style queries over the account's metadata; one JSON object per
     * row.
     */
    List<String> selectMetadata(String customerId, String query, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Returns used and total bytes; the HTTP base reads them from the usedSpace and totalSpace
     * fields of a single getUserStorage reply.
     */
    CustomerInformation getUserStorage(String customerId, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * @return the accepted version, or the text "null" when none was accepted
     */
    String getAcceptedTermsOfUse(String customerId, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Takes no monitor; in the HTTP base a null versionNumber is left out of the request.
     */
    void acceptTermsOfUse(String customerId, String versionNumber) throws CloudDriveException, InterruptedException;

    /**
     * The HTTP base writes the bytes to data block by block, sets the running total on the monitor
     * after each block and does not close data.
     */
    void downloadFileById(String customerId, String objectId, OutputStream data, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Missing parent folders are created.
     */
    void uploadFileByPath(String customerId, String parentPath, String name, File file,
            ConflictResolution conflictResolution, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Creates one folder named name under parentPath.
     */
    void createFolderByPath(String customerId, String parentPath, String name, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * domains is not sent by the HTTP base, so missing reply fields take ObjectInfo's defaults.
     */
    ObjectInfo getInfoById(String customerId, String objectId, Set<String> domains, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Same as getInfoById, except that the object is named by its path.
     */
    ObjectInfo getInfoByPath(String customerId, String path, Set<String> domains, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * ordering, nextToken, maxItems and filter may be null, and the HTTP base then leaves them
     * out; showHidden is always sent.
     */
    List<ObjectInfo> listById(String customerId, String objectId, String ordering, String nextToken, Long maxItems,
            Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Same as listById, except that the folder is named by its path.
     */
    List<ObjectInfo> listByPath(String customerId, String path, String ordering, String nextToken, Long maxItems,
            Set<String> domains, boolean showHidden, String filter, OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException;

    /**
     * Each entry pairs a version with its URL; it takes no monitor.
     */
    List<TermsOfUse> getTermsOfUse(String customerId) throws CloudDriveException, InterruptedException;

    /**
     * The HTTP base sends termsOfUse as the only argument besides the operation name.
     */
    void createAccount(String customerId, String termsOfUse) throws CloudDriveException, InterruptedException;
}
