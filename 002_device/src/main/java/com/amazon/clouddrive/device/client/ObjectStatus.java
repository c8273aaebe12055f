/*
 * The states of a cloud object, read from its "status" field.
 */
package com.amazon.clouddrive.device.client;

public enum ObjectStatus {
    AVAILABLE, PENDING, RECYCLED
}
