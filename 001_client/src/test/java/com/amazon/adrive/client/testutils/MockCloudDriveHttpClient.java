/*
 * Stands in for the CloudDrive client in tests. Every interface method either does nothing or
 * returns a fixed null, false or zero, so no call reaches a network and none throws
 * CloudDriveException. The only state is set up in the constructor: two maps seeded with a root
 * folder and one file keyed by both path and id, plus the temp directory and one temp file on
 * local disk. Calls store nothing they are given, so results never depend on call order or on
 * earlier uploads, creations or moves.
 */
package com.amazon.adrive.client.testutils;

import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Ignore;

/**
 * JUnit's Ignore annotation on the class makes a JUnit runner that finds it skip it instead of
 * trying to run it as a test class.
 */
@Ignore
public class MockCloudDriveHttpClient implements CloudDriveClient {

	@Override
	public List<String> selectMetadata(final String customerId, final String query, final OperationMonitor operationMonitor)
			throws CloudDriveException, InterruptedException {
		// Every query in this mock returns null, false or 0 and throws nothing. Callers get null,
		// not empty collections, so they must not iterate the result without a check.
		return null;
	}

	/**
	 * Returns null customer information for any customer id, so a caller must check for null
	 * before reading storage figures from it.
	 */
	@Override
	public CustomerInformation getUserStorage(final String customerId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * Returns null whatever the customer, and acceptTermsOfUse records nothing, so this still
	 * returns null after a version has been accepted.
	 */
	@Override
	public String getAcceptedTermsOfUse(final String customerId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * Accepts any customer id and version string, including null, and keeps no record of the
	 * version.
	 */
	@Override
	public void acceptTermsOfUse(final String customerId, final String versionNumber) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Writes nothing to the given stream; a caller sees a download of zero bytes.
	 */
	public void downloadFileFromUrl(final OutputStream data, final URL url) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Download URL lookups return null for every id or path, including the ids and paths seeded in
	 * the constructor.
	 */
	public URL getDownloadUrlById(final String customerId, final String objectId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	public URL getDownloadUrlByPath(final String customerId, final String path, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * The OutputStream is not written, flushed or closed, so the caller still owns it and must
	 * close it.
	 */
	@Override
	public void downloadFileById(final String customerId, final String objectId, final OutputStream data, final OperationMonitor operationMonitor)
			throws CloudDriveException, InterruptedException {
	}

	/**
	 * The path is not looked up. Even "/cloud_file.txt", whose seeded entry records a size of
	 * 1024, yields zero bytes.
	 */
	public void downloadFileByPath(final String customerId, final String path, final OutputStream data, final OperationMonitor operationMonitor)
			throws CloudDriveException, InterruptedException {
	}

	/**
	 * The file and stream arguments in the upload methods are never read, and no object is
	 * created.
	 */
	public void uploadFileById(final String customerId, final String parentId, final String name, final File file, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * ConflictResolution and the monitor are ignored, so an upload never reports a name conflict
	 * and never reports progress.
	 */
	@Override
	public void uploadFileByPath(final String customerId, final String parentPath, final String name, final File file, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * The stream is neither read nor closed, and size is never compared with it. The caller gets
	 * the stream back at the position it had before the call.
	 */
	public void uploadFileById(final String customerId, final String parentId, final String name, final long size, final InputStream is, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void uploadFileByPath(final String customerId, final String parentPath, final String name, final long size, final InputStream is, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Completing an upload does nothing, so calling it with no upload before it is accepted. No
	 * order between upload and complete calls is enforced.
	 */
	public void completeFileUploadById(final String customerId, final String objectId, final String storageKey) throws CloudDriveException, InterruptedException {
	}

	public void completeFileUploadByPath(final String customerId, final String fullPath, final String storageKey) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Creation reports no ObjectInfo and records nothing in cloudItems.
	 */
	public ObjectInfo createByPath(final String customerId, final ObjectType type, final String parentPath, final String name, final boolean overwrite,
			final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * The overwrite flag and conflictResolution are ignored, so creating the same name twice under
	 * one parent does not fail.
	 */
	public ObjectInfo createById(final String customerId, final ObjectType type, final String parentId, final String name, final boolean overwrite,
			final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * Folder creation records nothing, so a later getInfoByPath or listByPath for the new folder
	 * still returns null.
	 */
	public void createFolderById(final String customerId, final String parentId, final String name, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	@Override
	public void createFolderByPath(final String customerId, final String parentPath, final String name, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Returns null even for the seeded root id, and the domains set is never consulted.
	 */
	@Override
	public ObjectInfo getInfoById(final String customerId, final String objectId, final Set<String> domains, final OperationMonitor operationMonitor) throws CloudDriveException,
			InterruptedException {
		return null;
	}

	/**
	 * Returns null for "/" and "/cloud_file.txt" as well, even though both are seeded in
	 * cloudItems.
	 */
	@Override
	public ObjectInfo getInfoByPath(final String customerId, final String path, final Set<String> domains, final OperationMonitor operationMonitor) throws CloudDriveException,
			InterruptedException {
		return null;
	}

	/**
	 * Move, copy, remove, recycle and restore, single or bulk, change nothing.
	 */
	public void moveById(final String customerId, final String sourceId, final String destinationParentId, final String destinationName, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * autoParent is ignored, so a missing destination parent is neither created nor reported.
	 */
	public void moveByIdToPath(final String customerId, final String sourceId, final String destinationParentPath, final String destinationName, final boolean autoParent,
			final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void moveByPath(final String customerId, final String sourcePath, final String destinationParentPath, final String destinationName, final boolean autoParent,
			final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void copyById(final String customerId, final String sourceId, final String destinationParentId, final String destinationName, final ConflictResolution conflictResolution,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void copyByPath(final String customerId, final String sourcePath, final String destinationParentPath, final String destinationName, final boolean autoParent,
			final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Removing an id that was never seeded succeeds silently, exactly like removing one that was.
	 */
	public void removeById(final String customerId, final String objectId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void removeByPath(final String customerId, final String path, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Recycle and restore are both no-ops, so restoring an object that was never recycled raises
	 * no error.
	 */
	public void recycleById(final String customerId, final String objectId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void recycleByPath(final String customerId, final String path, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void restoreById(final String customerId, final String objectId, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void restoreByPath(final String customerId, final String path, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Always false, so any check on this reports that the device cannot download.
	 */
	public boolean canDeviceDownload(final String customerId) throws CloudDriveException, InterruptedException {
		return false;
	}

	/**
	 * The query and both id lists are ignored. A null query or empty inclusion list behaves the
	 * same as a full selection.
	 */
	public void moveBulkById(final String customerId, final String query, final List<String> sourceInclusionIds, final List<String> sourceExclusionIds,
			final String destinationParentId, final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void copyBulkById(final String customerId, final String query, final List<String> sourceInclusionIds, final List<String> sourceExclusionIds,
			final String destinationParentId, final ConflictResolution conflictResolution, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void removeBulkById(final String customerId, final String query, final List<String> inclusionIds, final List<String> exclusionIds,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void recycleBulkById(final String customerId, final String query, final List<String> inclusionIds, final List<String> exclusionIds,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	public void restoreBulkById(final String customerId, final String query, final List<String> inclusionIds, final List<String> exclusionIds,
			final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
	}

	/**
	 * The minimum is 0, yet isVersionSupported below returns false for every code.
	 */
	public long getMinimumSupportedVersion() throws CloudDriveException, InterruptedException {
		return 0;
	}

	public boolean isVersionSupported(final long versionCode) throws CloudDriveException, InterruptedException {
		return false;
	}

	/**
	 * Throws IOException if the temp file cannot be created. If fileX already exists,
	 * createNewFile returns false and the existing file is used. The file is not deleted
	 * afterwards.
	 */
	public MockCloudDriveHttpClient() throws IOException {
		/* The following code initializes the mocked lowest level CloudDriveHttpClient as follows:
		 * meta file names: `/`, `/cloud_file.txt`, `{16075343-f627-4905-9159-0addc4ae2b72}`, `{931905a0-aec4-413e-a9f6-6d35219aba7b}`;
		 *                  `local_folder`, `local_file` in `System.getProperty("java.io.tmpdir")`.  
		 */

		/* Mocked cloudItems */
		cloudItems.put("/", "{16075343-f627-4905-9159-0addc4ae2b72}:folder");
		// Each cloud item is stored under both keys: path maps to "id:type[:size]" and id maps to
		// "path:type[:size]". The file entry records size 1024.
		cloudItems.put("{16075343-f627-4905-9159-0addc4ae2b72}", "/:folder");
		cloudItems.put("/cloud_file.txt", "{931905a0-aec4-413e-a9f6-6d35219aba7b}:file:1024");
		cloudItems.put("{931905a0-aec4-413e-a9f6-6d35219aba7b}", "/cloud_file.txt:file:1024");
		// Both local entries are built from the JVM property java.io.tmpdir, so their absolute
		// paths differ between machines and runs.
		final String tmpDir = System.getProperty("java.io.tmpdir");
		// The folder entry is the temp directory itself, not a subfolder.
		localItems.put("local_folder", new File(tmpDir));
		// Stored under the key "local_file", but the file on disk is named fileX.
		File tmpFile = new File(tmpDir + File.separator + "fileX");
		// A newly created fileX is empty. A fileX that already exists keeps whatever contents it
		// had.
		tmpFile.createNewFile();
		// Only two local keys are seeded, "local_folder" and "local_file", and both map to File
		// objects.
		localItems.put("local_file", tmpFile);
	}

	/**
	 * Field initializers run before the constructor body, so these maps already exist when the
	 * constructor fills them, even though they are declared further down.
	 */
	private final Map<String, String> cloudItems = new HashMap<String, String>();
	/**
	 * Values here are File handles on local disk, unlike cloudItems, whose values are strings
	 * encoding path or id, type and optional size.
	 */
	private final Map<String, File> localItems = new HashMap<String, File>();

	/**
	 * Listing returns null for any path, id, paging token or filter.
	 */
	@Override
	public List<ObjectInfo> listById(final String customerId, final String objectId, final String ordering, final String nextToken, final Long maxItems, final Set<String> domains,
			final boolean showHidden, final String filter, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		// A null result carries no next-page token, so a caller that pages with nextToken and
		// maxItems stops after the first call.
		return null;
	}

	@Override
	public List<ObjectInfo> listByPath(final String customerId, final String path, final String ordering, final String nextToken, final Long maxItems, final Set<String> domains,
			final boolean showHidden, final String filter, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		// Returns null for "/" too, so the seeded file under the root never appears in a listing.
		return null;
	}

	/**
	 * The where clause is never parsed, so a malformed clause does not throw and still returns
	 * null.
	 */
	public List<ObjectInfo> selectObjectInfo(final String customerId, final String whereClause, final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so a caller must check before iterating over the
	 * terms.
	 */
	@Override
	public List<TermsOfUse> getTermsOfUse(final String customerId) throws CloudDriveException, InterruptedException {
		return null;
	}

	/**
	 * The File is not opened, so a path that does not exist on disk is accepted without error.
	 */
	public void uploadFileByObjectId(final String customerId, final String objectId, final String name, final File file, final OperationMonitor operationMonitor)
			throws CloudDriveException, InterruptedException {
	}

	/**
	 * Accepts any customer id and terms string, including null, and creates no account state.
	 */
	@Override
	public void createAccount(final String customerId, final String termsOfUse) throws CloudDriveException, InterruptedException {
	}

	/**
	 * Null device id; callers must not dereference it.
	 */
	public DeviceId getDeviceId() {
		return null;
	}

}
