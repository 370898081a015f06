package app.remote.actions;

import android.content.Context;
import android.os.Looper;

import app.device.sync.ApiClient;

import io.fieldx.lib.FieldXLibrary;

/**
 * Sends the remote shell's replies to the server's shell endpoint.
 */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    public static ConnectionManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Posts on the calling thread, or on a new one when called on the main thread (Android refuses
     * network calls there; AppUpdater's download list arrives there).
     */
    public static void sendCommand(String text) {
        Context context = FieldXLibrary.get().getContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> ApiClient.postShell(context, text)).start();
        } else {
            ApiClient.postShell(context, text);
        }
    }
}
