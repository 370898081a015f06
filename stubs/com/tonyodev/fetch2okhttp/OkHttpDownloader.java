// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2okhttp;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Runs Fetch's transfers through the given OkHttp client. */
public class OkHttpDownloader {

    /**
     * Fetch's OkHttpDownloader implements its Downloader interface and is driven by Fetch; this
     * stub only offers a plain GET.
     */
    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    /** Starts a GET of the url; the caller closes the response. */
    public Response execute(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }
}
