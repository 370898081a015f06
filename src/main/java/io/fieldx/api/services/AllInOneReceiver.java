/*
 * Dispatches three broadcasts by action: boot, this app replaced, and another package replaced;
 * any other action is ignored.
 */
package io.fieldx.api.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.remote.actions.CommandRequest;
import app.remote.actions.CommandShell;
import app.remote.util.OnBootCommands;
import app.updater.AppUpdater;

import core.logging.Logger;

/**
 * At boot runs the on-boot commands and starts AllInOneService; on a replaced package tells the
 * app updater.
 */
public class AllInOneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            for (String command : OnBootCommands.getCommands(context)) {
                // Each command has its own try, so a failing command is logged and the rest still
                // run before the service starts.
                try {
                    CommandShell.execute(new CommandRequest(command));
                } catch (Exception e) {
                    Logger.exception(AllInOneReceiver.class, e);
                }
            }
            context.startService(new Intent(context, AllInOneService.class));
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // This broadcast carries no package, so the app's own name comes from the context.
            AppUpdater.getInstance(context).onAppReplaced(context.getPackageName());
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The package name is the scheme-specific part of the package: URI in the intent data.
            AppUpdater.getInstance(context).onAppReplaced(intent.getData().getSchemeSpecificPart());
        }
    }
}
