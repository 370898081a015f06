/*
 * Runs before any activity, service or receiver, so FieldXLibrary holds a context and logging is
 * ready when they start.
 */
package io.fieldx.app.devices;

import android.app.Application;

import io.fieldx.lib.FieldXLibrary;

/**
 * The app's start: sets up the agent library before any component runs.
 */
public class FieldXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FieldXLibrary.init(this);
    }
}
