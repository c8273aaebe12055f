/*
 * STAND-IN for the cloud drive service, not part of the product: one account's drive, kept on
 * disk. The folder of an account holds drive.db (SQLite: the metadata table of every object, the
 * config table of the accepted terms of use) and one file per stored object, named by its id.
 * Every answer is computed from what was stored; errors are {"Error":{"Code":..,"Message":..}}.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStore {

    /** The versions of the terms of use, oldest first; a drive with terms accepted from the start has the last. */
    static final List<String> TERMS_VERSIONS = Arrays.asList("1.0", "1.1");
    private static final List<String> FILTER_COLUMNS = Arrays.asList("status", "type", "name");

    private final File folder;
    private final long quota;
    private final String drive;
    private final String termsUrl;
    private Connection db;

    /** A service error with its code. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(final String code, final String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * @param drive whether the drive exists before any createAccount: "yes" (terms accepted),
     *            "unaccepted" (no terms accepted) or "no"
     */
    public CloudStore(final File folder, final long quota, final String drive, final String termsUrl) {
        this.folder = folder;
        this.quota = quota;
        this.drive = drive;
        this.termsUrl = termsUrl;
    }

    static JSONObject error(final String code, final String message) {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    public JSONObject call(final Map<String, String> args) throws Exception {
        synchronized (CloudStore.class) {
            try {
                return run(args.get("Operation"), args);
            } catch (final Failure f) {
                return error(f.code, f.getMessage());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private JSONObject run(final String operation, final Map<String, String> a) throws Exception {
        final File dbFile = new File(folder, "drive.db");
        if ("getTermsOfUse".equals(operation)) {
            final JSONArray terms = new JSONArray();
            for (final String version : TERMS_VERSIONS) {
                terms.put(new JSONObject().put("version", version).put("url", termsUrl + version + ".html"));
            }
            return new JSONObject().put("termsOfUse", terms);
        } else if ("createAccount".equals(operation)) {
            if (dbFile.exists()) {
                throw new Failure("AccountExistsException", "The account already has a drive");
            }
            createDrive(dbFile, a.get("termsOfUse"));
            return new JSONObject();
        }
        if (dbFile.exists()) {
            db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
        } else if (!"no".equals(drive)) {
            createDrive(dbFile, "yes".equals(drive) ? TERMS_VERSIONS.get(TERMS_VERSIONS.size() - 1) : null);
        } else {
            throw new Failure("AccountNotFoundException", "The account has no drive yet");
        }

        switch (String.valueOf(operation)) {
        case "getInfoByPath":
            return byPath(a.get("path"));
        case "getInfoById":
            return byId(a.get("objectId"));
        case "list":
            return list(a);
        case "createFolderByPath": {
            final JSONObject parent = folders(a.get("parentPath"));
            if (find(childPath(parent, a.get("name"))) != null) {
                throw new Failure("ObjectAlreadyExistsException", "Name taken: " + a.get("name"));
            }
            return insert(parent, a.get("name"), "FOLDER", 0);
        }
        case "uploadBlock":
            return uploadBlock(a);
        case "completeUpload":
            return completeUpload(a);
        case "downloadBlock":
            return downloadBlock(a);
        case "getUserStorage":
            return new JSONObject().put("usedSpace", used()).put("totalSpace", quota);
        case "getAcceptedTermsOfUse": {
            final ResultSet row = db.createStatement().executeQuery("SELECT value FROM config WHERE key = 'terms'");
            return new JSONObject().put("version", row.next() ? row.getString(1) : "null");
        }
        case "acceptTermsOfUse":
            setTerms(a.get("version"));
            return new JSONObject();
        case "selectMetadata":
            return select(a.get("query"));
        default:
            throw new Failure("InvalidOperationException", "Unknown operation " + operation);
        }
    }

    private void createDrive(final File dbFile, final String terms) throws SQLException {
        folder.mkdirs();
        db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
        db.createStatement().executeUpdate("CREATE TABLE metadata(objectId TEXT PRIMARY KEY, parentId TEXT,"
                + " name TEXT NOT NULL, path TEXT NOT NULL UNIQUE, type TEXT NOT NULL, status TEXT NOT NULL,"
                + " size INTEGER NOT NULL, hidden INTEGER NOT NULL)");
        db.createStatement().executeUpdate("CREATE TABLE config(key TEXT PRIMARY KEY, value TEXT)");
        final PreparedStatement root = db.prepareStatement(
                "INSERT INTO metadata VALUES(?, NULL, '', '/', 'FOLDER', 'AVAILABLE', 0, 0)");
        root.setString(1, UUID.randomUUID().toString());
        root.executeUpdate();
        if (terms != null) {
            setTerms(terms);
        }
    }

    private void setTerms(final String version) throws SQLException {
        final PreparedStatement update = db.prepareStatement("INSERT OR REPLACE INTO config VALUES('terms', ?)");
        update.setString(1, version);
        update.executeUpdate();
    }

    private static JSONObject row(final ResultSet rs) throws SQLException {
        return new JSONObject().put("objectId", rs.getString("objectId")).put("name", rs.getString("name"))
                .put("path", rs.getString("path")).put("type", rs.getString("type"))
                .put("status", rs.getString("status")).put("size", rs.getLong("size"))
                .put("hidden", rs.getInt("hidden") != 0);
    }

    private JSONObject findBy(final String column, final String value) throws SQLException {
        final PreparedStatement select = db.prepareStatement("SELECT * FROM metadata WHERE " + column + " = ?");
        select.setString(1, value);
        final ResultSet rs = select.executeQuery();
        return rs.next() ? row(rs) : null;
    }

    private JSONObject find(final String path) throws SQLException {
        String normal = (path == null || path.isEmpty()) ? "/" : path;
        if (normal.length() > 1 && normal.endsWith("/")) {
            normal = normal.substring(0, normal.length() - 1);
        }
        return findBy("path", normal);
    }

    private JSONObject byPath(final String path) throws Exception {
        final JSONObject found = find(path);
        if (found == null) {
            throw new Failure("MetadataNotFoundException", "No object at " + path);
        }
        return found;
    }

    private JSONObject byId(final String objectId) throws Exception {
        final JSONObject found = findBy("objectId", objectId);
        if (found == null) {
            throw new Failure("MetadataNotFoundException", "No object " + objectId);
        }
        return found;
    }

    private static String childPath(final JSONObject parent, final String name) {
        final String path = parent.getString("path");
        return ("/".equals(path) ? "" : path) + "/" + name;
    }

    /** Creates each missing folder of the path and returns the last. */
    private JSONObject folders(final String path) throws Exception {
        JSONObject current = find("/");
        for (final String name : String.valueOf(path).split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            final JSONObject next = find(childPath(current, name));
            if (next != null && !"FOLDER".equals(next.getString("type"))) {
                throw new Failure("InvalidParameterException", "Not a folder: " + next.getString("path"));
            }
            current = (next != null) ? next : insert(current, name, "FOLDER", 0);
        }
        return current;
    }

    /** Objects whose names start with a dot are hidden; names with $ \ | " ? : * < > are refused. */
    private JSONObject insert(final JSONObject parent, final String name, final String type, final long size)
            throws Exception {
        if (name.matches(".*[$\\\\|\"?:*<>].*")) {
            throw new Failure("InvalidParameterException", "Unsupported name: " + name);
        }
        final PreparedStatement insert = db.prepareStatement("INSERT INTO metadata VALUES(?, ?, ?, ?, ?, 'AVAILABLE', ?, ?)");
        insert.setString(1, UUID.randomUUID().toString());
        insert.setString(2, parent.getString("objectId"));
        insert.setString(3, name);
        insert.setString(4, childPath(parent, name));
        insert.setString(5, type);
        insert.setLong(6, size);
        insert.setInt(7, name.startsWith(".") ? 1 : 0);
        insert.executeUpdate();
        return find(childPath(parent, name));
    }

    private long used() throws SQLException {
        final ResultSet rs = db.createStatement().executeQuery("SELECT COALESCE(SUM(size), 0) FROM metadata WHERE type = 'FILE'");
        rs.next();
        return rs.getLong(1);
    }

    /** Filters are "column=value" terms joined by "and", on status, type or name. */
    private JSONObject list(final Map<String, String> a) throws Exception {
        final JSONObject parent = a.containsKey("objectId") ? byId(a.get("objectId")) : byPath(a.get("path"));
        final StringBuilder sql = new StringBuilder("SELECT * FROM metadata WHERE parentId = ?");
        final List<String> values = new ArrayList<String>();
        values.add(parent.getString("objectId"));
        if (!"true".equals(a.get("showHidden"))) {
            sql.append(" AND hidden = 0");
        }
        if (a.get("filter") != null) {
            for (final String term : a.get("filter").split("(?i)\\s+and\\s+")) {
                final String[] pair = term.trim().split("\\s*=\\s*", 2);
                if (pair.length != 2 || !FILTER_COLUMNS.contains(pair[0])) {
                    throw new Failure("InvalidParameterException", "Bad filter: " + term);
                }
                sql.append(" AND ").append(pair[0]).append(" = ?");
                values.add(pair[1]);
            }
        }
        if ("keyName".equals(a.get("ordering"))) {
            sql.append(" ORDER BY name");
        }
        if (a.get("maxItems") != null && Long.parseLong(a.get("maxItems")) > 0) {
            sql.append(" LIMIT ").append(Long.parseLong(a.get("maxItems")));
        }
        final PreparedStatement select = db.prepareStatement(sql.toString());
        for (int i = 0; i < values.size(); i++) {
            select.setString(i + 1, values.get(i));
        }
        final JSONArray objects = new JSONArray();
        final ResultSet rs = select.executeQuery();
        while (rs.next()) {
            objects.put(row(rs));
        }
        return new JSONObject().put("objects", objects);
    }

    private File upload(final Map<String, String> a) throws Failure {
        if (!a.get("uploadId").matches("[\\w-]+")) {
            throw new Failure("InvalidParameterException", "Bad upload id");
        }
        return new File(folder, "upload-" + a.get("uploadId"));
    }

    /** The first block (offset 0) checks the quota and, under NONE, the name. */
    private JSONObject uploadBlock(final Map<String, String> a) throws Exception {
        final File part = upload(a);
        final long offset = Long.parseLong(a.get("offset"));
        if (offset == 0) {
            if (used() + Long.parseLong(a.get("size")) > quota) {
                throw new Failure("StorageLimitException", "Not enough space for " + a.get("name"));
            }
            final JSONObject parent = find(a.get("parentPath"));
            if ("NONE".equals(a.get("conflictResolution")) && parent != null
                    && find(childPath(parent, a.get("name"))) != null) {
                throw new Failure("ObjectAlreadyExistsException", "Name taken: " + a.get("name"));
            }
            part.delete();
        } else if (offset != part.length()) {
            throw new Failure("InvalidParameterException", "Block out of order");
        }
        try (OutputStream out = new FileOutputStream(part, true)) {
            out.write(Base64.getDecoder().decode(a.get("data")));
        }
        return new JSONObject().put("received", part.length());
    }

    private JSONObject completeUpload(final Map<String, String> a) throws Exception {
        final File part = upload(a);
        if (!part.exists()) {
            throw new Failure("InvalidParameterException", "Unknown upload");
        }
        final JSONObject parent = folders(a.get("parentPath"));
        String name = a.get("name");
        final JSONObject existing = find(childPath(parent, name));
        if (existing != null) {
            if ("FOLDER".equals(existing.getString("type")) || "NONE".equals(a.get("conflictResolution"))) {
                throw new Failure("ObjectAlreadyExistsException", "Name taken: " + name);
            } else if ("OVERWRITE".equals(a.get("conflictResolution"))) {
                final PreparedStatement update = db.prepareStatement("UPDATE metadata SET size = ? WHERE objectId = ?");
                update.setLong(1, part.length());
                update.setString(2, existing.getString("objectId"));
                update.executeUpdate();
                move(part, existing.getString("objectId"));
                return byId(existing.getString("objectId"));
            }
            name = freeName(parent, name);
        }
        if (used() + part.length() > quota) {
            throw new Failure("StorageLimitException", "Not enough space for " + name);
        }
        final JSONObject created = insert(parent, name, "FILE", part.length());
        move(part, created.getString("objectId"));
        return created;
    }

    private void move(final File part, final String objectId) throws IOException {
        Files.move(part.toPath(), new File(folder, objectId).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** "name.ext" becomes "name (2).ext", or the next number not taken. */
    private String freeName(final JSONObject parent, final String name) throws SQLException {
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        int number = 2;
        while (find(childPath(parent, base + " (" + number + ")" + extension)) != null) {
            number++;
        }
        return base + " (" + number + ")" + extension;
    }

    private JSONObject downloadBlock(final Map<String, String> a) throws Exception {
        final JSONObject object = byId(a.get("objectId"));
        if (!"FILE".equals(object.getString("type"))) {
            throw new Failure("InvalidParameterException", "Not a file: " + object.getString("path"));
        }
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, object.getString("objectId")), "r")) {
            final long offset = Long.parseLong(a.get("offset"));
            final byte[] block = new byte[(int) Math.max(0, Math.min(Long.parseLong(a.get("length")), file.length() - offset))];
            file.seek(offset);
            file.readFully(block);
            return new JSONObject().put("data", Base64.getEncoder().encodeToString(block)).put("size", file.length());
        }
    }

    /** Runs the client's select statement over the metadata table; one object per row. */
    private JSONObject select(final String query) throws Exception {
        if (query == null || !query.trim().toLowerCase().startsWith("select ")) {
            throw new Failure("InvalidParameterException", "Not a select statement");
        }
        final JSONArray results = new JSONArray();
        final ResultSet rs = db.createStatement().executeQuery(query);
        final ResultSetMetaData columns = rs.getMetaData();
        while (rs.next()) {
            final JSONObject result = new JSONObject();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                result.put(columns.getColumnLabel(i), rs.getObject(i));
            }
            results.put(result);
        }
        return new JSONObject().put("results", results);
    }
}
