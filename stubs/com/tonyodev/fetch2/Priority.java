// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** Priority of a download. */
public enum Priority {
    /**
     * Fetch also has LOW and HIGH; this stub has only NORMAL.
     */
    NORMAL
}
