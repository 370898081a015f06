package app.remote.actions;

import android.content.Context;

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
     * Posts on the calling thread.
     */
    public static void sendCommand(String text) {
        ApiClient.postShell(FieldXLibrary.get().getContext(), text);
    }
}
