// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.util.concurrent.Future;

/** An enqueued request and its live state. */
public final class Download {

    final Fetch fetch;
    final Request request;
    volatile Status status;
    volatile int progress;
    volatile boolean stopped;
    volatile Future<?> task;

    Download(Fetch fetch, Request request, Status status) {
        this.fetch = fetch;
        this.request = request;
        this.status = status;
    }

    public int getId() {
        return request.getId();
    }

    public String getTag() {
        return request.tag;
    }

    public String getUrl() {
        return request.url;
    }

    public String getFile() {
        return request.fileUri.getPath();
    }

    public Uri getFileUri() {
        return request.fileUri;
    }

    public Status getStatus() {
        return status;
    }

    /** Percent written, -1 while the total size is unknown. */
    public int getProgress() {
        return progress;
    }

    public Extras getExtras() {
        return request.extras;
    }
}
