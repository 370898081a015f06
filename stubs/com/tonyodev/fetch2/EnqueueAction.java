// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** What enqueue does with a download of the same id: replace it. */
public enum EnqueueAction {
    /**
     * The only value here; the library has others, such as INCREMENT_FILE_NAME.
     */
    REPLACE_EXISTING
}
