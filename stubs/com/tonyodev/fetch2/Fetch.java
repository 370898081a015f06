// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Download manager: keeps the list of downloads (one list per process, shared by every instance)
 * and downloads each started request on a worker thread through the configured OkHttpDownloader.
 * Results of calls and listener events are delivered on the main thread.
 */
public final class Fetch {

    /**
     * Downloads live in memory only and are lost when the process ends; the library keeps them in
     * a database per namespace.
     */
    private static final List<Download> DOWNLOADS = new ArrayList<>();
    private static final long NETWORK_CHECK_MS = 5000;

    private final FetchConfiguration config;
    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AbstractFetchGroupListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public static final class Impl {

        private static Fetch last;

        private Impl() {
        }

        public static synchronized Fetch getInstance(FetchConfiguration config) {
            return last = new Fetch(config);
        }

        /** An open instance with the most recent configuration. */
        public static synchronized Fetch getDefaultInstance() {
            // The configuration comes from the last getInstance call, whereas the library takes it
            // from Fetch.setDefaultInstanceConfiguration.
            if (last == null) throw new IllegalStateException("No Fetch configuration given yet");
            if (last.closed) last = new Fetch(last.config);
            return last;
        }
    }

    private Fetch(FetchConfiguration config) {
        this.config = config;
        workers = Executors.newFixedThreadPool(Math.max(1, config.concurrentLimit), runnable -> {
            Thread thread = new Thread(runnable, "fetch-download");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Adds the request, replacing a download with the same id, and starts it unless told not to. */
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        if (closed) {
            mainHandler.post(() -> func2.call(Error.FETCH_INSTANCE_IS_CLOSED));
            return;
        }
        if (config.createFileOnEnqueue) {
            File file = new File(request.fileUri.getPath());
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                mainHandler.post(() -> func2.call(Error.FILE_NOT_CREATED));
                return;
            }
        }
        // A download with the same id is always replaced here, whatever EnqueueAction is wanted.
        Download previous = find(request.getId());
        if (previous != null) stop(previous, Status.REMOVED);

        Download download = new Download(this, request, request.downloadOnEnqueue ? Status.QUEUED : Status.ADDED);
        synchronized (DOWNLOADS) {
            DOWNLOADS.add(download);
        }
        fire(download, null);
        mainHandler.post(() -> func.call(request));
        if (download.status == Status.QUEUED) download.task = workers.submit(() -> run(download));
    }

    public void getDownloads(Func<List<Download>> func) {
        List<Download> downloads = select(null);
        mainHandler.post(() -> func.call(downloads));
    }

    public void getDownloadsWithTag(String tag, Func<List<Download>> func) {
        List<Download> downloads = select(tag);
        mainHandler.post(() -> func.call(downloads));
    }

    /** Drops the download and deletes its file. */
    public void delete(int id) {
        Download download = find(id);
        if (download == null) return;
        stop(download, Status.DELETED);
        new File(download.getFile()).delete();
    }

    /** Drops the download, keeping its file. */
    public void remove(int id) {
        Download download = find(id);
        if (download != null) stop(download, Status.REMOVED);
    }

    public void addListener(AbstractFetchGroupListener listener) {
        listeners.add(listener);
    }

    /** Cancels the downloads this instance runs and ends it; its downloads stay listed. */
    public void close() {
        closed = true;
        for (Download download : select(null)) {
            if (download.fetch == this && isActive(download.status)) stop(download, Status.CANCELLED);
        }
        listeners.clear();
        workers.shutdownNow();
    }

    private List<Download> select(String tag) {
        List<Download> selected = new ArrayList<>();
        synchronized (DOWNLOADS) {
            for (Iterator<Download> it = DOWNLOADS.iterator(); it.hasNext(); ) {
                Download download = it.next();
                if (config.fileExistChecks && download.status == Status.COMPLETED && !new File(download.getFile()).exists()) {
                    it.remove();
                } else if (tag == null || tag.equals(download.getTag())) {
                    selected.add(download);
                }
            }
        }
        return selected;
    }

    private static Download find(int id) {
        synchronized (DOWNLOADS) {
            for (Download download : DOWNLOADS) {
                if (download.getId() == id) return download;
            }
        }
        return null;
    }

    private static boolean isActive(Status status) {
        return status == Status.QUEUED || status == Status.DOWNLOADING || status == Status.PAUSED;
    }

    /** Ends the download with the status; DELETED and REMOVED ones leave the list. */
    private void stop(Download download, Status status) {
        boolean wasActive;
        synchronized (DOWNLOADS) {
            wasActive = !download.stopped && isActive(download.status);
            download.stopped = true;
            download.status = status;
            if (status != Status.CANCELLED) DOWNLOADS.remove(download);
        }
        if (download.task != null) download.task.cancel(true);
        download.fetch.fire(download, wasActive ? listener -> listener.onCancelled(download.request.groupId, download, new FetchGroup()) : null);
    }

    /** Sets the status unless the download was stopped meanwhile. */
    private static boolean advance(Download download, Status status) {
        synchronized (DOWNLOADS) {
            if (download.stopped) return false;
            download.status = status;
            return true;
        }
    }

    private void run(Download download) {
        int retries = download.request.autoRetryMaxAttempts > 0 ? download.request.autoRetryMaxAttempts : config.autoRetryMaxAttempts;
        for (int attempt = 0; ; attempt++) {
            try {
                if (awaitNetwork(download) && transfer(download) && advance(download, Status.COMPLETED)) {
                    fire(download, listener -> {
                        listener.onCompleted(download);
                        listener.onCompleted(download.request.groupId, download, new FetchGroup());
                    });
                }
                return;
            } catch (Exception e) {
                if (download.stopped) return;
                if (attempt < retries) continue;
                Error error = e instanceof Failure ? ((Failure) e).error : e instanceof IOException ? Error.UNKNOWN_IO_ERROR : Error.UNKNOWN;
                if (advance(download, Status.FAILED)) fire(download, listener -> listener.onError(download, error, e));
                return;
            }
        }
    }

    /** Waits, paused, until the download's network type is there; false when stopped meanwhile. */
    private boolean awaitNetwork(Download download) throws Failure, InterruptedException {
        boolean paused = false;
        while (!hasNetwork(download.request.networkType)) {
            if (!config.retryOnNetworkGain) throw new Failure(Error.NO_NETWORK_CONNECTION, "No " + download.request.networkType + " network");
            if (!paused) {
                if (!advance(download, Status.PAUSED)) return false;
                paused = true;
                fire(download, listener -> listener.onPaused(download.request.groupId, download, new FetchGroup()));
            }
            Thread.sleep(NETWORK_CHECK_MS);
        }
        if (!advance(download, Status.DOWNLOADING)) return false;
        fire(download, paused ? listener -> listener.onResumed(download.request.groupId, download, new FetchGroup()) : null);
        return true;
    }

    private boolean hasNetwork(NetworkType type) {
        ConnectivityManager manager = (ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && (type != NetworkType.WIFI_ONLY || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /** Writes the response body into the file; false when stopped meanwhile. */
    private boolean transfer(Download download) throws Exception {
        try (Response response = config.httpDownloader.execute(download.getUrl())) {
            if (!response.isSuccessful()) {
                throw new Failure(response.code() == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL, "HTTP " + response.code() + " for " + download.getUrl());
            }
            long total = response.body().contentLength(), written = 0, reported = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            File file = new File(download.getFile());
            file.getParentFile().mkdirs();
            // FileOutputStream rewrites the file from its first byte on every attempt, whereas the
            // library resumes partial files with range requests.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !download.stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    md5.update(buffer, 0, n);
                    written += n;
                    download.progress = total > 0 ? (int) (written * 100 / total) : -1;
                    if (SystemClock.uptimeMillis() - reported >= config.progressReportingInterval) {
                        reported = SystemClock.uptimeMillis();
                        // Progress only reaches the notification manager; listeners get no
                        // progress event here, unlike the library's onProgress.
                        fire(download, null);
                    }
                }
            }
            String contentMd5 = response.header("Content-MD5");
            if (config.hashCheck && contentMd5 != null && !contentMd5.equals(Base64.encodeToString(md5.digest(), Base64.NO_WRAP))) {
                throw new Failure(Error.INVALID_CONTENT_HASH, "Content-MD5 mismatch for " + download.getUrl());
            }
            download.progress = 100;
            return !download.stopped;
        }
    }

    /** Posts the download's state to the notification manager and the event, if any, to the listeners. */
    private void fire(Download download, Func<AbstractFetchGroupListener> event) {
        if (config.logging) Log.d("Fetch", download.getTag() + " (" + download.getId() + "): " + download.status + " " + download.progress + "%");
        List<AbstractFetchGroupListener> targets = new ArrayList<>(listeners);
        mainHandler.post(() -> {
            if (config.notificationManager != null) config.notificationManager.postDownloadUpdate(download);
            if (event != null) {
                for (AbstractFetchGroupListener listener : targets) event.call(listener);
            }
        });
    }

    private static final class Failure extends IOException {

        final Error error;

        Failure(Error error, String message) {
            super(message);
            this.error = error;
        }
    }
}
