// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** The group of a download that an event reports; AppUpdater reads nothing from it. */
public final class FetchGroup {

    /**
     * Empty here, unlike Fetch's FetchGroup, which exposes the group's id and downloads.
     */
    FetchGroup() {
    }
}
