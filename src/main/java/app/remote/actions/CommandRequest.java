package app.remote.actions;

import lib.shell.exec.command.AdbCommand;

/**
 * One shell command line, run by CommandShell or an AdbSessionFactory session.
 */
public class CommandRequest extends AdbCommand {

    public CommandRequest(String command) {
        super(0, new String[]{command});
    }
}
