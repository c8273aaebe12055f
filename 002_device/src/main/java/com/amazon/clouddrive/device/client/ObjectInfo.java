/*
 * Metadata of one cloud object. It is either read from a service JSON reply or left empty by the
 * no-argument constructor, and afterwards only the name can change.
 */
package com.amazon.clouddrive.device.client;

import org.json.JSONObject;

/**
 * Metadata of one cloud object, as the service describes it.
 */
public class ObjectInfo {
    private String objectId;
    private String name;
    private String path;
    private long size;
    private ObjectType type;
    private ObjectStatus objectStatus;
    private boolean hidden;

    /**
     * Every field keeps its default: null references, size 0, hidden false.
     */
    public ObjectInfo() {
    }

    /**
     * A missing objectId, name or path stays null, a missing size becomes 0 and a missing hidden
     * becomes false.
     */
    public ObjectInfo(final JSONObject json) {
        objectId = json.optString("objectId", null);
        name = json.optString("name", null);
        path = json.optString("path", null);
        size = json.optLong("size");
        // A missing type defaults to FILE; a type name that ObjectType lacks makes valueOf throw
        // IllegalArgumentException.
        type = ObjectType.valueOf(json.optString("type", ObjectType.FILE.name()));
        // A missing status defaults to AVAILABLE, and an unknown one throws just as type does.
        objectStatus = ObjectStatus.valueOf(json.optString("status", ObjectStatus.AVAILABLE.name()));
        hidden = json.optBoolean("hidden");
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public ObjectType getType() {
        return type;
    }

    public ObjectStatus getObjectStatus() {
        return objectStatus;
    }

    public boolean isHidden() {
        return hidden;
    }
}
