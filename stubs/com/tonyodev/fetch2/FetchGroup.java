// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import java.util.List;

/** The downloads sharing a group id, as they were when an event was reported. */
public final class FetchGroup {

    private final int id;
    private final List<Download> downloads;

    FetchGroup(int id, List<Download> downloads) {
        this.id = id;
        this.downloads = downloads;
    }

}
