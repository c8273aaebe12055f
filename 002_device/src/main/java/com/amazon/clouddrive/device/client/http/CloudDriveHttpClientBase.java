/*
 * Carries out the CloudDriveClient operations as service calls. call puts the operation name and
 * its non-null arguments in a body map, the subclass's getServiceResponse sends that map and
 * returns the JSON reply, and each method reads its result fields from the reply. Downloads ask
 * for blocks by offset until the reported size is reached. Uploads send the file in blocks under
 * one random upload id and finish with completeUpload.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every CloudDriveClient operation as one service call, named by its "Operation" argument. File
 * bytes move in blocks of CloudDriveHttpClient.getBlockSize(); the monitor holds the bytes moved
 * after each block, and an interrupted thread stops the transfer with InterruptedException.
 */
public abstract class CloudDriveHttpClientBase implements CloudDriveClient {

    /**
     * Sends the body map and returns the parsed JSON reply; the callers here read fields with
     * getString, getLong or getJSONArray, which throw JSONException when a field is absent.
     */
    public abstract JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException;

    /**
     * Turns the service's "Error" object into the exception of its code.
     */
    protected CloudDriveException getException(final JSONObject error) {
        final String code = error.optString("Code");
        final String message = error.optString("Message");
        // Each known code gets its own subclass, so callers can catch, for example,
        // MetadataNotFoundException for a missing path.
        if ("AccountNotFoundException".equals(code)) {
            return new AccountNotFoundException(message);
        } else if ("MetadataNotFoundException".equals(code)) {
            return new MetadataNotFoundException(message);
        } else if ("ObjectAlreadyExistsException".equals(code)) {
            return new ObjectAlreadyExistsException(message);
        }
        // Any other code, for example "StorageLimitException", becomes a plain CloudDriveException
        // whose message is that code, ": " and the service's message.
        return new CloudDriveException(code + ": " + message);
    }

    /**
     * @param args name and value pairs; a null value is left out
     */
    private JSONObject call(final String operation, final String... args) throws CloudDriveException,
            InterruptedException {
        // Thread.interrupted clears the flag while testing it, so an interrupt stops the next call
        // of a multi-block transfer once and is not seen again.
        if (Thread.interrupted()) {
            throw new InterruptedException(operation + " interrupted");
        }
        final Map<String, String> bodyArgs = new HashMap<String, String>();
        // Every body carries the operation name under "Operation".
        bodyArgs.put("Operation", operation);
        // args alternates names and values, so ("path", "/a", "nextToken", null) adds only path;
        // an odd count makes args[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] != null) {
                bodyArgs.put(args[i], args[i + 1]);
            }
        }
        return getServiceResponse(bodyArgs);
    }

    /**
     * Keeps array order, one ObjectInfo per element; an empty array gives an empty list.
     */
    private static List<ObjectInfo> toObjectInfos(final JSONArray objects) {
        final List<ObjectInfo> result = new ArrayList<ObjectInfo>();
        for (int i = 0; i < objects.length(); i++) {
            result.add(new ObjectInfo(objects.getJSONObject(i)));
        }
        return result;
    }

    @Override
    public List<String> selectMetadata(final String customerId, final String query,
            final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        // Each row of "results" is returned as its JSON text; an empty results array gives an
        // empty list.
        final JSONArray rows = call("selectMetadata", "query", query).getJSONArray("results");
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            result.add(rows.getJSONObject(i).toString());
        }
        return result;
    }

    @Override
    public CustomerInformation getUserStorage(final String customerId, final OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException {
        // Both fields must be present, or getLong throws JSONException.
        final JSONObject storage = call("getUserStorage");
        return new CustomerInformation(storage.getLong("usedSpace"), storage.getLong("totalSpace"));
    }

    @Override
    public String getAcceptedTermsOfUse(final String customerId, final OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException {
        return call("getAcceptedTermsOfUse").getString("version");
    }

    @Override
    public void acceptTermsOfUse(final String customerId, final String versionNumber) throws CloudDriveException,
            InterruptedException {
        // A null versionNumber is dropped by call, and the request then carries only the operation
        // name.
        call("acceptTermsOfUse", "version", versionNumber);
    }

    @Override
    public void downloadFileById(final String customerId, final String objectId, final OutputStream data,
            final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        // offset counts the bytes written so far and is also where the next block starts.
        long offset = 0;
        long size;
        do {
            // Each request asks for up to getBlockSize() bytes at offset; the reply holds them
            // Base64-encoded in "data" and the object's full length in "size".
            final JSONObject block = call("downloadBlock", "objectId", objectId, "offset", String.valueOf(offset),
                    "length", String.valueOf(CloudDriveHttpClient.getBlockSize()));
            final byte[] bytes = Base64.getDecoder().decode(block.getString("data"));
            try {
                // A write failure on the caller's stream becomes a CloudDriveException.
                data.write(bytes);
            } catch (final IOException e) {
                throw new CloudDriveException(e);
            }
            offset += bytes.length;
            // size is read again from every reply. With size 10000 and 4096-byte blocks, the calls
            // return 4096, 4096 and 1808 bytes, and the loop ends when offset reaches 10000. An
            // empty object still costs one call, because the do-while body runs once.
            size = block.getLong("size");
            // The monitor receives the running total, not the size of the block just written.
            operationMonitor.setBytesTransferred(offset);
        } while (offset < size);
    }

    @Override
    public void uploadFileByPath(final String customerId, final String parentPath, final String name,
            final File file, final ConflictResolution conflictResolution, final OperationMonitor operationMonitor)
            throws CloudDriveException, InterruptedException {
        // One random id ties all blocks of this upload and its completeUpload call together.
        final String uploadId = UUID.randomUUID().toString();
        // The service receives the enum's name, such as "RENAME", not its ordinal.
        final String resolution = conflictResolution.name();
        // The buffer is reused for every block; Arrays.copyOf below sends only the count bytes
        // filled in this round.
        final byte[] buffer = new byte[CloudDriveHttpClient.getBlockSize()];
        long offset = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int count;
            // Reading continues while blocks come back full, so an 8192-byte file in 4096-byte
            // blocks sends 4096, 4096 and then 0 bytes. An empty file sends a single empty block.
            do {
                // IOUtils.read keeps reading until the buffer is full or the file ends, so only
                // the last block can be short.
                count = IOUtils.read(in, buffer);
                // Every block repeats the target folder, the name, the full file length as "size"
                // and the conflict rule, along with its own offset and Base64 data.
                call("uploadBlock", "uploadId", uploadId, "offset", String.valueOf(offset), "size",
                        String.valueOf(file.length()), "parentPath", parentPath, "name", name, "conflictResolution",
                        resolution, "data", Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, count)));
                offset += count;
                // Progress is set only after the block's call returns, so the monitor counts only
                // blocks the service has answered.
                operationMonitor.setBytesTransferred(offset);
            } while (count == buffer.length);
        } catch (final IOException e) {
            throw new CloudDriveException(e);
        } finally {
            // Runs on both success and failure; closeQuietly also accepts a null stream when the
            // file could not be opened.
            IOUtils.closeQuietly(in);
        }
        // Reached only after every block call succeeded, because a failing call throws before this
        // point.
        call("completeUpload", "uploadId", uploadId, "parentPath", parentPath, "name", name, "conflictResolution",
                resolution);
    }

    @Override
    public void createFolderByPath(final String customerId, final String parentPath, final String name,
            final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        call("createFolderByPath", "parentPath", parentPath, "name", name);
    }

    @Override
    public ObjectInfo getInfoById(final String customerId, final String objectId, final Set<String> domains,
            final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        // ObjectInfo fills in its defaults for any field missing from the reply.
        return new ObjectInfo(call("getInfoById", "objectId", objectId));
    }

    @Override
    public ObjectInfo getInfoByPath(final String customerId, final String path, final Set<String> domains,
            final OperationMonitor operationMonitor) throws CloudDriveException, InterruptedException {
        return new ObjectInfo(call("getInfoByPath", "path", path));
    }

    @Override
    public List<ObjectInfo> listById(final String customerId, final String objectId, final String ordering,
            final String nextToken, final Long maxItems, final Set<String> domains, final boolean showHidden,
            final String filter, final OperationMonitor operationMonitor) throws CloudDriveException,
            InterruptedException {
        // The object is named under the "objectId" key.
        return list("objectId", objectId, ordering, nextToken, maxItems, showHidden, filter);
    }

    @Override
    public List<ObjectInfo> listByPath(final String customerId, final String path, final String ordering,
            final String nextToken, final Long maxItems, final Set<String> domains, final boolean showHidden,
            final String filter, final OperationMonitor operationMonitor) throws CloudDriveException,
            InterruptedException {
        // The folder is named under the "path" key.
        return list("path", path, ordering, nextToken, maxItems, showHidden, filter);
    }

    private List<ObjectInfo> list(final String key, final String value, final String ordering, final String nextToken,
            final Long maxItems, final boolean showHidden, final String filter) throws CloudDriveException,
            InterruptedException {
        // A null ordering, nextToken, maxItems or filter is dropped by call's null check;
        // showHidden always goes out as "true" or "false".
        return toObjectInfos(call("list", key, value, "ordering", ordering, "nextToken", nextToken, "maxItems",
                maxItems == null ? null : String.valueOf(maxItems), "showHidden", String.valueOf(showHidden), "filter",
                filter).getJSONArray("objects"));
    }

    @Override
    public List<TermsOfUse> getTermsOfUse(final String customerId) throws CloudDriveException, InterruptedException {
        // Each entry needs both "version" and "url", or getString throws JSONException.
        final JSONArray terms = call("getTermsOfUse").getJSONArray("termsOfUse");
        final List<TermsOfUse> result = new ArrayList<TermsOfUse>();
        for (int i = 0; i < terms.length(); i++) {
            result.add(new TermsOfUse(terms.getJSONObject(i).getString("version"),
                    terms.getJSONObject(i).getString("url")));
        }
        return result;
    }

    @Override
    public void createAccount(final String customerId, final String termsOfUse) throws CloudDriveException,
            InterruptedException {
        call("createAccount", "termsOfUse", termsOfUse);
    }
}
