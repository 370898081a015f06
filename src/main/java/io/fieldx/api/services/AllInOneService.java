/*
 * Unbound service: every start launches a background sync, and its dump output is handed to
 * CommandRunner.
 */
package io.fieldx.api.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.remote.actions.CommandRunner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The agent's service: each start runs a sync. Its dump is the command tool's entry from a shell
 * (dumpsys activity service ...AllInOneService -a ...).
 */
public class AllInOneService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SyncScheduler.getInstance().executeAsync(this, "AllInOneService");
        // START_STICKY has the system recreate the service after it is killed, and that restart
        // runs another sync.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        CommandRunner.runInBackground(this, writer, args);
    }
}
