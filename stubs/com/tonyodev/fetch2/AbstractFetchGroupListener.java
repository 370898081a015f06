// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** Download events of a Fetch instance, delivered on the main thread; override the ones wanted. */
public abstract class AbstractFetchGroupListener {

    /**
     * Only these callbacks exist here; the library's listener also has onAdded, onQueued,
     * onProgress and others.
     */
    public void onCompleted(Download download) {
    }

    public void onError(Download download, Error error, Throwable throwable) {
    }

    public void onCompleted(int groupId, Download download, FetchGroup fetchGroup) {
    }

    /** The download waits for its network type. */
    public void onPaused(int groupId, Download download, FetchGroup fetchGroup) {
    }

    /** The awaited network is back and the download goes on. */
    public void onResumed(int groupId, Download download, FetchGroup fetchGroup) {
    }

    /** A queued, running or waiting download was deleted, removed or its Fetch closed. */
    public void onCancelled(int groupId, Download download, FetchGroup fetchGroup) {
    }
}
