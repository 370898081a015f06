/*
 * Enumerates six install type values, from REGULAR through ROOT.
 */
package io.fieldx.api.device.model.enums;

public enum InstallType {
    REGULAR,
    ADMIN,
    OWNER,
    PLATFORM,
    SAMSUNG,
    ROOT
}
