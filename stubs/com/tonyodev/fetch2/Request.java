// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

/** What to download (url) and where to (file), with the download's settings. */
public class Request {

    final String url;
    final Uri fileUri;
    Priority priority = Priority.NORMAL;
    String tag;
    boolean downloadOnEnqueue = true;
    /**
     * Defaults to REPLACE_EXISTING here, unlike Fetch, whose default is UPDATE_ACCORDINGLY.
     */
    EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;
    int autoRetryMaxAttempts;
    Extras extras;
    NetworkType networkType = NetworkType.ALL;
    int groupId;

    public Request(String url, Uri fileUri) {
        this.url = url;
        this.fileUri = fileUri;
    }

    /** Same url and file, same id; ids are positive, as AppUpdater keeps them in its progress field. */
    public int getId() {
        // Masking the sign bit keeps ids here non-negative; Fetch's id hash is unmasked, so it can
        // be negative.
        return (url + "|" + fileUri.getPath()).hashCode() & Integer.MAX_VALUE;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** false: the download is only added (ADDED), not started. */
    public void setDownloadOnEnqueue(boolean downloadOnEnqueue) {
        this.downloadOnEnqueue = downloadOnEnqueue;
    }

    public void setEnqueueAction(EnqueueAction enqueueAction) {
        this.enqueueAction = enqueueAction;
    }

    /** Retries after a failed attempt; 0 takes the configuration's. */
    public void setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
        this.autoRetryMaxAttempts = autoRetryMaxAttempts;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
