/*
 * The kind of a cloud object; isFolder is true only for FOLDER.
 */
package com.amazon.clouddrive.device.client;

public enum ObjectType {
    FILE, FOLDER;

    public boolean isFolder() {
        return this == FOLDER;
    }
}
