/*
 * Enumerates network kinds, with a separate value for each cellular generation.
 */
package io.fieldx.api.device.model.enums;

public enum NetworkType {
    UNKNOWN,
    WIFI_WIFIMAX,
    CELLULAR_UNKNOWN,
    CELLULAR_2G,
    CELLULAR_3G,
    CELLULAR_4G,
    CELLULAR_UNIDENTIFIED_GEN
}
