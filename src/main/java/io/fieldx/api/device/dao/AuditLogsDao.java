/*
 * Appends audit entries to a preferences file; each call stores one new DeviceAuditLog, INFO
 * unless a priority is given.
 */
package io.fieldx.api.device.dao;

import android.content.Context;

import app.prefs.PreferencesUtility;

import io.fieldx.api.device.model.DeviceAuditLog;

import java.util.UUID;

/**
 * The device's audit trail: one entry per event, kept in the "audit_logs" preferences.
 */
public class AuditLogsDao {

    private static final String PREFS = "audit_logs";

    public static void add(Context context, String message, String category) {
        add(context, message, category, DeviceAuditLog.Priority.INFO);
    }

    public static void add(Context context, String message, String category, DeviceAuditLog.Priority priority) {
        DeviceAuditLog log = new DeviceAuditLog(message, category, priority);
        // A random UUID key keeps every entry separate, so identical messages never overwrite one
        // another.
        PreferencesUtility.putObjectIn(context, PREFS, UUID.randomUUID().toString(), log);
    }
}
