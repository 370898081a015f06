/*
 * Enumerates result statuses; ResponseDetails counts only SUCCESSFUL as success.
 */
package io.fieldx.api.device.model.net;

public enum ResponseConstants {
    SUCCESSFUL,
    FAILED,
    REGISTRATION_ALREADY_REG,
    UNKNOWN_FAILURE,
    BILLING_ISSUE
}
