// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/** Settings of a Fetch instance, made with its Builder. */
public final class FetchConfiguration {

    final Context context;
    /**
     * Has no default here; the library falls back to its own HttpUrlConnection-based downloader.
     */
    OkHttpDownloader httpDownloader;
    boolean logging, retryOnNetworkGain, fileExistChecks, hashCheck, createFileOnEnqueue;
    int concurrentLimit = 1, autoRetryMaxAttempts;
    long progressReportingInterval = 2000;
    DefaultFetchNotificationManager notificationManager;

    private FetchConfiguration(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class Builder {

        private final FetchConfiguration config;

        public Builder(Context context) {
            config = new FetchConfiguration(context);
        }

        public Builder setHttpDownloader(OkHttpDownloader httpDownloader) {
            config.httpDownloader = httpDownloader;
            return this;
        }

        /** Logs every state change to logcat. */
        public Builder enableLogging(boolean enabled) {
            config.logging = enabled;
            return this;
        }

        /** Without the download's network type, wait paused for it instead of failing. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            config.retryOnNetworkGain = enabled;
            return this;
        }

        /** A completed download whose file is gone leaves the list. */
        public Builder enableFileExistChecks(boolean enabled) {
            config.fileExistChecks = enabled;
            return this;
        }

        /** Fails a download whose body does not match the server's Content-MD5. */
        public Builder enableHashCheck(boolean enabled) {
            config.hashCheck = enabled;
            return this;
        }

        /** Creates the (empty) file at enqueue. */
        public Builder createDownloadFileOnEnqueue(boolean enabled) {
            config.createFileOnEnqueue = enabled;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            config.concurrentLimit = limit;
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            config.autoRetryMaxAttempts = attempts;
            return this;
        }

        /** Least time between two progress updates of a download's notification. */
        public Builder setProgressReportingInterval(long millis) {
            config.progressReportingInterval = millis;
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager notificationManager) {
            config.notificationManager = notificationManager;
            return this;
        }

        public FetchConfiguration build() {
            return config;
        }
    }
}
