// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** Network a download may use. */
public enum NetworkType {
    /**
     * Fetch also has GLOBAL_OFF and UNMETERED, which this stub lacks.
     */
    ALL, WIFI_ONLY
}
