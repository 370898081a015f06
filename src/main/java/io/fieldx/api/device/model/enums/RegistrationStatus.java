/*
 * Enumerates five results that a device registration attempt can report.
 */
package io.fieldx.api.device.model.enums;

public enum RegistrationStatus {
    NEW_REGISTRATION,
    ALREADY_REGISTEREED,
    FAILED_TO_REGISTER,
    LIMIT_EXCEEDED,
    BLOCKED
}
