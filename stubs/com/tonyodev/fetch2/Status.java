// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** State of a download. */
public enum Status {
    NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
