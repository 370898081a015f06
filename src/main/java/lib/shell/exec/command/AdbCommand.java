/*
 * Runs a fixed list of command lines once as a shell script on the calling thread, passing each
 * merged output line to onOutput with the command's id.
 */
package lib.shell.exec.command;

import org.apache.commons.lang3.StringUtils;

import core.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shell command lines for an AdbSessionFactory session. Subclasses take each output line (stdout
 * and stderr) in onOutput; isRunning and isFinished tell where the run stands.
 */
public class AdbCommand {
    private final int id;
    private final String[] commands;
    /**
     * volatile so another thread polling isRunning or isFinished sees the changes made by the
     * thread inside run.
     */
    private volatile boolean running;
    private volatile boolean finished;

    public AdbCommand(int id, String[] commands) {
        this.id = id;
        this.commands = commands;
    }

    public void onOutput(int cmdId, String out) {
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Runs the lines as one script through "sh -c" ("su -c" when root) and returns when it ends;
     * a failure to run is logged and ends the run too.
     */
    public void run(boolean root) {
        running = true;
        try {
            // Joining with newlines makes one script, e.g. {"cd /sdcard", "ls"} becomes "cd
            // /sdcard\nls", so later lines share earlier state. Merging stderr into stdout lets
            // one reader drain both streams.
            Process process = new ProcessBuilder(root ? "su" : "sh", "-c", StringUtils.join(commands, '\n'))
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    onOutput(id, line);
                }
            }
            process.waitFor();
        } catch (Exception e) {
            Logger.logException(AdbCommand.class, e);
        } finally {
            // Set in finally, so isFinished turns true after a failed start as well as after a
            // normal end.
            running = false;
            finished = true;
        }
    }
}
