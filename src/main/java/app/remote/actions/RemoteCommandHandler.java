package app.remote.actions;

import android.os.SystemClock;

import io.fieldx.api.device.model.FieldXUser;

/**
 * The remote shell's session: one user at a time, valid for five minutes after sign-in.
 */
public class RemoteCommandHandler {

    private static final long SESSION_MILLIS = 5 * 60 * 1000;
    private static final RemoteCommandHandler INSTANCE = new RemoteCommandHandler();

    private FieldXUser user;
    private long loginTime;

    public static RemoteCommandHandler getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isSessionActive() {
        return user != null && SystemClock.elapsedRealtime() - loginTime < SESSION_MILLIS;
    }

    public void login(FieldXUser user) {
        synchronized (this) {
            this.user = user;
            loginTime = SystemClock.elapsedRealtime();
        }
        ConnectionManager.sendCommand("Logged in as " + user.getUsername());
    }

    /**
     * Ends the session unless another user holds an active one.
     */
    public synchronized boolean logout(String username) {
        if (isSessionActive() && !user.getUsername().equals(username)) {
            return false;
        }
        user = null;
        return true;
    }
}
