package app.remote.actions;

import lib.shell.session.AdbSessionFactory;

/**
 * Runs a CommandRequest through the app's (non-root) shell session.
 */
public class CommandShell {

    public static void execute(CommandRequest request) {
        AdbSessionFactory.create(false).execute(request);
    }
}
