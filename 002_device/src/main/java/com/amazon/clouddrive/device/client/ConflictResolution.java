package com.amazon.clouddrive.device.client;

/**
 * What an upload does when the name is taken: RENAME stores "name (2).ext", OVERWRITE replaces
 * the object, NONE fails. Stored by ordinal, so the order must stay.
 */
public enum ConflictResolution {
    RENAME, OVERWRITE, NONE
}
