/*
 * Session objects carry a root flag fixed when create builds them, and execute passes that same
 * flag to every AdbCommand's run, so all commands in one session get the same privilege choice.
 */
package lib.shell.session;

import lib.shell.exec.command.AdbCommand;

/**
 * Gives shell sessions that run commands as the app (or as root) on this device.
 */
public class AdbSessionFactory {

    public static Session create(boolean root) {
        return new Session(root);
    }

    public static class Session {
        private final boolean root;

        Session(boolean root) {
            this.root = root;
        }

        /** Runs the command (a CommandRequest too) to its end, feeding its output to onOutput. */
        public void execute(AdbCommand command) {
            command.run(root);
        }
    }
}
