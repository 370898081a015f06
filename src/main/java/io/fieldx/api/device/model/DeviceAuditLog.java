/*
 * Holds one audit event's message, category and priority with the time it was created.
 */
package io.fieldx.api.device.model;

/**
 * One audit trail entry.
 */
public class DeviceAuditLog {

    public enum Priority {
        INFO, WARN, ERROR
    }

    private String message;
    private String category;
    private Priority priority;
    private long time;

    public DeviceAuditLog(String message, String category, Priority priority) {
        this.message = message;
        this.category = category;
        this.priority = priority;
        // Stamped at construction, not supplied by the caller.
        this.time = System.currentTimeMillis();
    }
}
