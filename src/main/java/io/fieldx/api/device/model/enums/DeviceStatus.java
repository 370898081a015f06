/*
 * Enumerates three device status values: active, blocked or deleted.
 */
package io.fieldx.api.device.model.enums;

public enum DeviceStatus {
    ACTIVE,
    BLOCKED,
    DELETED
}
