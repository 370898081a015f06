/*
 * Turns a shell-style command string into one device action and returns a text reply. `execute`
 * splits the string with `tokenize`, parses it against the shared static `Options`, and looks up
 * the `-a` keyword in `Action`. It checks that a session is active, then sends the command to one
 * private handler. Most handlers check their options and then pass the work to `ActionHandler`,
 * `ControllerRouter`, `AppUpdater` or the device-owner controller. Slow actions (login, file
 * transfer, log dumps) start a thread and answer at once, so their results arrive later through
 * `ConnectionManager` or a broadcast. The static flags for wipe and OEM unlock persist between
 * calls, so those two actions need the same command twice.
 */
package app.remote.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.oemlock.OemLockManager;

import app.device.SubscriptionManager2;
import app.device.sync.AgentLogin;
import app.device.sync.FileTransfer;
import app.remote.util.OnBootCommands;
import app.updater.AppUpdater;

import core.logging.Logger;

import lib.shell.exec.command.AdbCommand;
import lib.shell.session.AdbSessionFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.DefaultParser;

import org.apache.commons.io.input.ReversedLinesFileReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.AppDetail;
import io.fieldx.api.device.model.DeviceActionEnum;
import io.fieldx.api.device.model.FieldXNotification;
import io.fieldx.api.device.model.FieldXUser;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.FieldXLibrary;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The `WrongConstant` lint check is suppressed because the OEM lock service is looked up by the
 * raw name "oem_lock" instead of a `Context` constant.
 */
@SuppressLint("WrongConstant")
public class CommandRunner {
    /**
     * One parser instance is shared by every call to `execute`, whichever thread it runs on.
     */
    static CommandLineParser parser = new DefaultParser();
    /**
     * Filled once in the static block below, then read by both `execute` and `usageHelp`.
     */
    static Options options = new Options();

    static {
        // Several short names have more than one letter ("md5", "pass", "user", "cmd", "auth"), so
        // they are typed as `-user`, `-pass` and so on. `-h`, `-c`, `-l` and `-auth` take no
        // argument; every other option needs one value.
        Option help = new Option("h", "help", false, "Prints this help message");
        // The help text for `-a` is built from the `Action` enum when the class loads, so a new
        // enum constant shows up in the usage output without changes here.
        Option action = new Option("a", "action", true, "Specify the action to perform. \nSupported Actions\n\n" + Action.describeAll());
        Option packageName = new Option("p", "package", true, "Package name of the app");
        Option downloadUrl = new Option("u", "url", true, "File download link.");
        Option key = new Option("k", "key", true, "Key entry");
        Option value = new Option("v", "value", true, "Value for the specified key");
        Option file = new Option("f", "file", true, "Absolute path of a file");
        Option md5 = new Option("md5", "md5sum", true, "Absolute path of a file");
        Option password = new Option("pass", "password", true, "Your password");
        Option username = new Option("user", "username", true, "Your username/email address");
        Option cmd = new Option("cmd", "command", true, "Shell command. To be used with onboot action");
        Option clear = new Option("c", "clear", false, "Clear");
        Option listAll = new Option("l", "list", false, "Clear");
        Option number = new Option("n", "number", true, "Number");
        Option auth = new Option("auth", "auth", false, "Clear");

        options.addOption(help);
        options.addOption(action);
        options.addOption(packageName);
        options.addOption(downloadUrl);
        options.addOption(key);
        options.addOption(value);
        options.addOption(file);
        options.addOption(md5);
        options.addOption(cmd);
        options.addOption(clear);
        options.addOption(listAll);
        options.addOption(number);
        options.addOption(password);
        options.addOption(username);
        options.addOption(auth);

    }

    /**
     * Arms the second step of the two-call OEM unlock. Only `unlockOem` reads or resets it, so
     * other commands run in between leave it armed.
     */
    private static boolean oemUnlockPending = false;

    /**
     * Uses `wipePending` as a two-step switch. The first call only sets the flag and asks the user
     * to repeat. The next wipe call clears the flag and sends the wipe notification. Other actions
     * do not reset the flag, so the second wipe can come any time later.
     */
    private static String wipeDevice(Context context, CommandLine cmdLine) {
        // The first call only arms the wipe; the second one performs it
        if (!wipePending) {
            wipePending = true;
            return "Enter the command one more to perform wipe.";
        }
        wipePending = false;

        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.WIPE_DEVICE.code());
        notification.setMessage("RESET");
        // The current millisecond time gives each notification a unique id. The same pattern is
        // used for every notification this class builds.
        notification.setId(System.currentTimeMillis() + "");
        // The result from the notification handler is ignored here and a fixed message is returned
        // instead, unlike `reboot`, which passes the handler's reply back.
        ActionHandler.processNotification(context, notification, "FieldX Command");
        return "Device wipe will start in few seconds.";
    }

    private static String reboot(Context context) {
        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.REBOOT_DEVICE.code());
        notification.setId(System.currentTimeMillis() + "");
        return ActionHandler.processNotification(context, notification, "FieldX Command");
    }

    /**
     * Prints the usage text into a `StringWriter` instead of stdout so it can be returned as the
     * command reply. The width is 100 columns, the left pad 0 and the description pad 5.
     */
    private static String usageHelp() {
        HelpFormatter formatter = new HelpFormatter();
        final StringWriter writer = new StringWriter();
        formatter.printHelp(new PrintWriter(writer), 100, "fieldx -a <arg> [options]", "FieldX Command line Tool. Use the tool with caution. ", options, 0, 5, "Explore the power of Shell");
        return writer.toString();
    }

    private static String echo(String msg) {
        return msg;
    }

    /**
     * Reached through `-auth`, which `execute` checks before `-a` and before the login check, so
     * it works without an active session. The token is parsed on another thread, so "Token
     * Updated." does not confirm that parsing succeeded.
     */
    private static String updateToken(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("v")) {
            String msg = "Value (-v) should be provided";
            echo(msg);
            return msg;
        }

        FieldXLibrary.parseTokenFromQRCodeInThread(context, cmdLine.getOptionValue("v"));
        return "Token Updated.";
    }

    private static String clearDownloads(Context context) {
        AppUpdater.getInstance(context).reset();
        return "Auto App updates list cleared. Manager app fetch new downloads list during next sync";
    }

    /**
     * Joins the already split arguments with single spaces and re-tokenizes them inside `execute`.
     * A quoted argument keeps its inner spaces only if its quote characters are still present in
     * the array element. Because `run()` is called directly rather than `start()`, `execute` runs
     * on the caller's thread and the reply is written before this method returns.
     */
    public static void runInBackground(final Context context, final PrintWriter writer, final String[] args) {
        Thread t = new Thread() {
            @Override
            public void run() {
                String response = CommandRunner.execute(context, StringUtils.join(args, " "), false);
                // A blank line before and after separates the reply from the surrounding shell
                // output.
                writer.println("\n");
                writer.println(response);
                writer.println("\n");
            }
        };
        t.run();
    }

    /**
     * Checks run in a fixed order: help, then `-auth`, then that `-a` is present, that it appears
     * once and that its keyword is known, then the session check, and only then the dispatch. Any
     * exception from parsing or from a handler that throws (for example an unknown option or a bad
     * URI) is caught at the end and returned as its message, or as `toString()` when the message
     * is empty.
     */
    public static String execute(Context context, String command, boolean isController) {
        try {
            // Quote characters stay inside the tokens, which is why the URL and onboot handlers
            // strip their own quotes later.
            String[] argsSplit = tokenize(command);
            CommandLine cmdLine = parser.parse(options, argsSplit);

            if (cmdLine.hasOption("h")) {
                return usageHelp();
            }

            if (cmdLine.hasOption("auth")) {
                return updateToken(context, cmdLine);
            }

            if (!cmdLine.hasOption("a")) {
                String msg = "-a, action is mandatory";
                echo(msg);
                return msg;
            }

            // Counts "-a " in the raw text rather than in the parsed options. For example, "-a
            // wipe -a reboot" gives 2 and is rejected, because `getOptionValue` would otherwise
            // use only the first action without warning.
            int count = StringUtils.countMatches(command, "-a ");

            if (count > 1) {
                String msg = "Cannot use more than one Action in a command";
                echo(msg);
                return msg;
            }

            String ac = cmdLine.getOptionValue("a");
            Action action = Action.fromKeyword(ac);

            if (action == null) {
                String msg = "Invalid value for -a";
                echo(msg);
                return msg;
            }

            // Controller calls (`isController` true) skip the session check. From the shell, only
            // `login` can run before a session exists.
            if (!isController && !RemoteCommandHandler.getInstance().isSessionActive() && action != Action.LOGIN) {
                String msg = "Please login before executing any commands";
                echo(msg);
                return msg;
            }

            String msg;
            // Some branches return straight away and others set `msg` and break. Both forms reach
            // the caller in the same way.
            switch (action) {
                case APP_INSTALL:
                    msg = installFromUrl(context, cmdLine);
                    break;

                case LOCAL_INSTALL:
                    msg = installLocal(context, cmdLine);
                    break;

                case APP_UNINSTALL:
                    msg = uninstallApp(context, cmdLine);
                    break;

                case APP_VERSION:
                    msg = appVersion(context, cmdLine);
                    break;

                case START_APP:
                    msg = launchApp(context, cmdLine);
                    break;

                case FORCE_STOP_APP:
                    msg = forceStopApp(context, cmdLine);
                    break;

                case WIPE:
                    msg = wipeDevice(context, cmdLine);
                    break;

                case REFRESH:
                    msg = refresh(context, cmdLine);
                    break;

                case BLOCK_DEVICE:
                    msg = setDeviceBlocked(context, true);
                    break;

                case UNBLOCK_DEVICE:
                    msg = setDeviceBlocked(context, false);
                    break;

                case SET_SECURE_SETTINGS:
                case SET_SYSTEM_SETTINGS:
                case SET_GLOBAL_SETTINGS:
                case SET_APP_CONFIG:
                    msg = setSettings(context, action, cmdLine);
                    break;

                case GET_SECURE_SETTINGS:
                case GET_SYSTEM_SETTINGS:
                case GET_GLOBAL_SETTINGS:
                case GET_APP_CONFIG:
                    msg = getSettings(context, action, cmdLine);
                    break;

                case PULL_FILE_INTO_DEVICE:
                    msg = downloadFile(context, cmdLine);
                    break;

                case PUSH_FILE_TO_SERVER:
                    msg = uploadFile(context, cmdLine);
                    break;

                case LOGIN:
                    msg = login(context, cmdLine);
                    break;

                case LOGOUT:
                    msg = logout(context, cmdLine);
                    break;

                case EXEC_ON_BOOT:
                    msg = onBoot(context, cmdLine);
                    break;

                case REBOOT:
                    msg = reboot(context);
                    break;

                case CLEAR_RESTRICTION:
                    msg = setRestriction(context, cmdLine, true);
                    break;

                case ADD_RESTRICTION:
                    msg = setRestriction(context, cmdLine, false);
                    break;

                case OEM_LOCK:
                    return lockOem(context, cmdLine);

                case OEM_UNLOCK:
                    return unlockOem(context, cmdLine);

                case APP_LOGS:
                    return appLogs(context, cmdLine);

                case LOGCAT:
                    return logcat(context, cmdLine);

                case SET_PASSCODE:
                case REMOVE_PASSCODE:
                    // A single handler serves both actions; the boolean tells it whether to clear
                    // the passcode.
                    msg = setPasscode(context, cmdLine, action == Action.REMOVE_PASSCODE);
                    break;

                case DEACTIVATE_DEVICE:
                    SubscriptionManager2.forceSuspend(context);
                    msg = "Device deactivated";
                    break;

                case ACTIVATE_DEVICE:
                    SubscriptionManager2.forceUnsuspend(context);
                    msg = "Device activated";
                    break;

                case CLEAR_DOWNLOADS_LIST:
                    return clearDownloads(context);

                case GET_ACTIVE_DOWNLOADS:
                    return activeDownloads(context);

                case GRANT_PERMISSIONS:
                case UNGRANT_PERMISSIONS:
                    return setRuntimePermissions(context, cmdLine, action == Action.GRANT_PERMISSIONS);

                default:
                    msg = "Unknown action. Use only above provided actions";
                    echo(msg);
                    break;
            }

            return msg;
        } catch (Exception e) {
            Logger.error(CommandRunner.class, e);
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            echo(msg);
            return msg;
        }

    }

    /**
     * The download status is reported by `showDownloadStatus` itself, so the direct reply here is
     * always an empty string.
     */
    private static String activeDownloads(Context context) {
        AppUpdater.getInstance(context).showDownloadStatus();
        return "";
    }

    /**
     * Sends a one-entry map of key to "" for the three system settings tables. App config reads by
     * key directly. "NA" remains only if the action is none of the four cases. For example, `-a
     * get-global -k adb_enabled` returns "adb_enabled=<value> in get-global settings", because the
     * action keyword fills the last slot.
     */
    private static String getSettings(Context context, Action action, CommandLine cmdLine) {
        if (!cmdLine.hasOption("k")) {
            String msg = "Key (-k) should be provided";
            echo(msg);
            return msg;
        }

        final String key = cmdLine.getOptionValue("k");
        final Map params = new HashMap();
        params.put(key, "");
        String value = "NA";
        switch (action) {
            case GET_SECURE_SETTINGS:
                value = ControllerRouter.getInstance(context).getOutput(context, DeviceFeature.GET_SETTINGS_SECURE, params);
                break;

            case GET_SYSTEM_SETTINGS:
                value = ControllerRouter.getInstance(context).getOutput(context, DeviceFeature.GET_SETTINGS_SYSTEM, params);
                break;

            case GET_GLOBAL_SETTINGS:
                value = ControllerRouter.getInstance(context).getOutput(context, DeviceFeature.GET_SETTINGS_GLOBAL, params);
                break;

            case GET_APP_CONFIG:
                value = FieldXLibrary.getConfigString(context, key);
                break;
        }

        return String.format("%s=%s in %s settings", key, value, action.keyword);
    }

    /**
     * Grants or resets every runtime permission of the package through the controller. The
     * formatted text has an empty slot when the call succeeds. For example, a successful grant
     * gives "Runtime permissions  Granted" with two spaces, and a failed one gives "Runtime
     * permissions NOT Granted".
     */
    private static String setRuntimePermissions(Context context, CommandLine cmdLine, boolean granted) {
        if (!cmdLine.hasOption("p")) {
            String msg = "Package Name (-p) should be provided";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");
        Map params = new HashMap();
        params.put("packageName", packageName);

        DeviceFeature feature = granted ? DeviceFeature.GRANT_RUNTIME_PERMISSIONS : DeviceFeature.UNGRANT_RUNTIME_PERMISSIONS;
        boolean success = ControllerRouter.getInstance(context).applyControl(context, feature, params);
        return String.format("Runtime permissions %s %s", success ? "" : "NOT",
                granted ? "Granted" : "Ungranted/Changed to Default");
    }

    /**
     * Sets OEM unlock to not allowed in one step; unlike unlocking, it needs no confirmation. Any
     * failure, including a missing service or a denied call, is caught and its full stack trace is
     * returned as the reply.
     */
    private static String lockOem(Context context, CommandLine cmdLine) {
        try {
            OemLockManager oemLockManager = (OemLockManager) context.getSystemService("oem_lock");
            oemLockManager.setOemUnlockAllowedByUser(false);
            return "Device is OEM Locked now";
        } catch (Exception e) {
            e.printStackTrace();
            return "OEM Unlock failed. Error:\n" + ExceptionUtils.getStackTrace(e);
        }

    }

    /**
     * Works like the wipe: the first call arms `oemUnlockPending` and returns, and the next
     * `oem-unlock` clears the flag and allows OEM unlock. An exception on the second call is
     * returned as text with the flag already cleared, so the next try must arm it again.
     */
    private static String unlockOem(Context context, CommandLine cmdLine) {
        try {
            // The first call only arms the unlock; the second one performs it
            if (!oemUnlockPending) {
                oemUnlockPending = true;
                return "Enter OEM Unlock command again to unlock.";
            }
            oemUnlockPending = false;

            OemLockManager oemLockManager = (OemLockManager) context.getSystemService("oem_lock");
            oemLockManager.setOemUnlockAllowedByUser(true);
            return "Device is OEM Unlocked. Device might factory reset, if it's done first time";
        } catch (Exception e) {
            e.printStackTrace();
            return "OEM Unlock failed. Error:\n" + ExceptionUtils.getStackTrace(e);
        }

    }

    // Splits on spaces, keeping quoted sections together
    private static String[] tokenize(String command) {
        // `quote` holds the open quote character, or 0 when outside quotes. A space splits tokens
        // only when `quote` is 0.
        List<String> tokens = new ArrayList<>();
        String current = "";
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // A quote opens a section only outside quotes, and closes it only when it matches the
            // opening one. So in `"it's"` the single quote is kept as text. The quote character
            // itself is still appended to the token.
            if ((c == '\'' || c == '\"') && (quote == 0 || quote == c)) {
                quote = quote == 0 ? c : 0;
            }

            // Every space outside quotes ends a token, so two spaces in a row yield an empty
            // token. For example, "-a  wipe" becomes ["-a", "", "wipe"].
            if (c == ' ' && quote == 0) {
                tokens.add(current);
                current = "";
                continue;
            }

            current += c;
        }

        // Adds the last token, which is empty if the command ends with a space. If a quote is
        // never closed, the rest of the string becomes one token.
        tokens.add(current);

        return tokens.toArray(new String[0]);
    }

    /**
     * Defaults to 100 lines and caps at 5000. `isNumeric` rejects signs, decimals and blanks, so
     * "-5" or "abc" give 100, "7000" gives 5000 and "0" gives 0. A digit string too long for an
     * int makes `parseInt` throw, and `execute` returns the message of that exception.
     */
    private static int lineCount(CommandLine cmdLine) {
        if (cmdLine.hasOption("n")) {
            String number = cmdLine.getOptionValue("n").trim();
            if (StringUtils.isNumeric(number)) {
                int lines = Integer.parseInt(number);
                return lines > 5000 ? 5000 : lines;
            }
        }
        return 100;
    }

    private static String logcat(Context context, CommandLine cmdLine) {
        final int lines = lineCount(cmdLine);
        // Runs in the background because the reply "Processing..." is returned at once. The log
        // text itself is pushed through `ConnectionManager` as it is read.
        Thread t = new Thread() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                // A one-element array acts as a mutable counter, because the anonymous class can
                // only capture effectively final locals.
                final int[] count = {0};
                // `-d` dumps the buffer and exits instead of following it, and `-t` limits the
                // output to the last `lines` entries.
                AdbCommand command = new AdbCommand(0, new String[] { "logcat -d -t " + lines }) {
                    @Override
                    public void onOutput(int cmdId, String out) {
                        output.append(out).append("\n");
                        // Send the log in chunks of 25 lines
                        if ((++count[0] % 25) == 0) {
                            ConnectionManager.sendCommand(output.toString());
                            output.setLength(0);
                        }
                    }
                };
                AdbSessionFactory.create(false).execute(command);
                // Sends whatever is left after the last full chunk; nothing is sent when the count
                // is an exact multiple of 25.
                if (output.length() > 0) {
                    ConnectionManager.sendCommand(output.toString());
                }
            }
        };

        t.start();
        return "Processing...";
    }

    /**
     * Reads the app's own log file backwards, so the lines come newest first and reading stops
     * after `lines` lines or at the start of the file. Chunks of 25 lines are sent as in `logcat`.
     * An `IOException` only prints a stack trace, since the caller already has its reply.
     */
    private static String appLogs(Context context, CommandLine cmdLine) {
        final int lines = lineCount(cmdLine);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    ReversedLinesFileReader reader = new ReversedLinesFileReader(Logger.getInstance().getLogFile());
                    String output = "";
                    int i = 0;
                    while (i < lines) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Building the chunk by string concatenation is bounded by the 25-line
                        // flush, so each string stays short.
                        output += line + "\n";
                        i++;

                        // Send the log in chunks of 25 lines
                        if((i % 25) == 0) {
                            ConnectionManager.sendCommand(output);
                            output = "";
                        }
                    }
                    if (!output.isEmpty()) {
                        ConnectionManager.sendCommand(output);
                    }

                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
        return "Processing...";
    }

    /**
     * Requires an absolute URL, meaning one with a scheme such as "https". A malformed URL makes
     * `URI.create` throw, and `execute` returns that exception's message. `-md5` is optional and
     * passes null when absent. The app is queued through `AppUpdater` with automatic permission
     * grants turned off, and `pushApp` supplies the reply.
     */
    private static String installFromUrl(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("u")) {
            String msg = "Download URL missing.";
            echo(msg);
            return msg;
        }

        String url = cmdLine.getOptionValue("u").trim();
        if (url.startsWith("'") && url.endsWith("'")) {
            url = url.substring(1, url.length() - 1);
        }

        if (!URI.create(url).isAbsolute()) {
            String msg = "Invalid download URL (-u).";
            echo(msg);
            return msg;
        }

        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");

        String md5 = cmdLine.getOptionValue("md5");

        // The earlier check only proves that `-p` was given; this one also rejects an empty value
        // such as `-p ''`.
        if (StringUtils.isEmpty(packageName)) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        try {
            AppUpdater updater = AppUpdater.getInstance(context);
            AppDetail app = new AppDetail(packageName);
            app.setAppStoreInstall(true);
            app.setDownloadUrl(url);
            app.setMd5(md5);
            app.setAutoGrantPerms(false);
            return updater.pushApp(app);
        } catch (Exception e) {
            Logger.error(CommandRunner.class, e);
            return "Exception: " + e.getMessage();
        }
    }

    /**
     * Passes the package name as the notification message with the force-start action, and returns
     * the notification handler's reply.
     */
    private static String launchApp(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");
        if (StringUtils.isEmpty(packageName)) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.FORCE_START_APP.code());
        notification.setMessage(packageName);
        notification.setId(System.currentTimeMillis() + "");
        return ActionHandler.processNotification(context, notification, "FieldX Command");
    }

    /**
     * Same shape as `launchApp`, but it sends the force-kill action instead.
     */
    private static String forceStopApp(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");
        if (StringUtils.isEmpty(packageName)) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.FORCE_KILL_APP.code());
        notification.setMessage(packageName);
        notification.setId(System.currentTimeMillis() + "");
        return ActionHandler.processNotification(context, notification, "FieldX Command");
    }

    /**
     * The package name is trimmed and passed to the controller's uninstall feature. Its boolean
     * result is turned into text, so the reply is "Result: true" or "Result: false".
     */
    private static String uninstallApp(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing.";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p").trim();
        Map params = new HashMap();
        params.put("packageName", packageName);

        String msg = ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APP_UNINSTALL, params) + "";
        return "Result: " + msg;
    }

    /**
     * Removing the passcode sends "none" as the new passcode, so `-v` is needed only when setting
     * one. The value is trimmed, so leading and trailing spaces cannot be part of a passcode.
     */
    private static String setPasscode(Context context, CommandLine cmdLine, boolean remove) {
        if (!remove && !cmdLine.hasOption("v")) {
            String msg = "Value (-v) should be provided";
            echo(msg);
            return msg;
        }

        Map params = new HashMap();
        params.put("passcode", remove ? "none" : cmdLine.getOptionValue("v").trim());
        return "Result: " + ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.CHANGE_PASSCODE, params);
    }

    /**
     * Matches uninstalled packages as well, then builds the label and version text and, if the
     * package has a launch intent, appends its component, action, categories, data and flags. Any
     * lookup failure, such as an unknown package, becomes one fixed message.
     */
    private static String appVersion(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");
        if (StringUtils.isEmpty(packageName)) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            // The int `versionCode` field is read first for older API levels. From Android P, the
            // long version code replaces it, so large codes are reported in full.
            long versionCode = pkgInfo.versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pkgInfo.getLongVersionCode();
            }

            String msg = "Name: " + appInfo.loadLabel(context.getPackageManager()) + ", Version: " + pkgInfo.versionName + ", Version Code: " + versionCode;
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                msg += "\ncmp: " + intent.getComponent();
                msg += "\nact: " + intent.getAction();
                msg += "\ncat: " + intent.getCategories();
                msg += "\ndat: " + intent.getDataString();
                msg += "\nflags: " + intent.getFlags();
            }
            return msg;
        } catch (Exception e) {
            return "Package name incorrect or app not installed.";
        }
    }

    /**
     * A single handler serves both directions; only the notification action code differs.
     */
    private static String setDeviceBlocked(Context context, boolean blocked) {
        FieldXNotification notification = new FieldXNotification();
        notification.setAction((blocked ? DeviceActionEnum.BLOCK_MANAGER_APP : DeviceActionEnum.UNBLOCK_MANAGER_APP).code());
        notification.setId(System.currentTimeMillis() + "");
        return ActionHandler.processNotification(context, notification, "FieldX Command");
    }

    /**
     * The options are checked in a fixed order: `-l` first, then `-c`, then `-cmd`. So `-l -c`
     * only lists and does not clear.
     */
    private static String onBoot(Context context, CommandLine cmdLine) {
        if (cmdLine.hasOption("l")) {
            return OnBootCommands.listCommands(context);
        } else if (cmdLine.hasOption("c")) {
            return OnBootCommands.clearCommands(context);
        } else if (cmdLine.hasOption("cmd")) {
            String command = cmdLine.getOptionValue("cmd");
            // Removes one leading and one trailing quote of either kind, even when they don't
            // match. For example, `'reboot"` becomes `reboot`. This leaves the command text
            // without the quotes that `tokenize` kept.
            if((command.startsWith("'") || command.startsWith("\"")) && (command.endsWith("'") || command.endsWith("\""))) {
                command = command.subSequence(1, command.length() - 1).toString();
            }
            return OnBootCommands.addCommand(context, command);
        }

        return "Unknown option used. Check again";
    }

    /**
     * Checks the URL the same way as `installFromUrl`, then makes sure the target's parent
     * directory exists and is writable before starting the download thread. The reply only means
     * the download was started, and any md5 check is left to `FileTransfer`.
     */
    private static String downloadFile(final Context context, CommandLine cmdLine) {
        if (!(cmdLine.hasOption("f") && cmdLine.hasOption("u"))) {
            String msg = "Both absolute file path (-f) and URL (-u) should be provided";
            echo(msg);
            return msg;
        }

        String url = cmdLine.getOptionValue("u").trim();
        if (url.startsWith("'") && url.endsWith("'")) {
            url = url.substring(1, url.length() - 1);
        }

        if (!URI.create(url).isAbsolute()) {
            String msg = "Invalid download URL (-u).";
            echo(msg);
            return msg;
        }

        String absFilePath = cmdLine.getOptionValue("f").trim();

        final File file = new File(absFilePath);
        // Uses the absolute form first, so a relative path still has a parent directory to create
        // or check.
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.exists()) {
            boolean parentCreated = parent.mkdirs();
            if (!parentCreated) {
                return "Unable to create parent directory. Please ensure proper folder path and permissions are available";
            }
        }

        if (!parent.canWrite()) {
            return "No write permissions here. Select different location";
        }

        final String md5sum = cmdLine.getOptionValue("md5");
        final String downloadUrl = url;

        Thread t = new Thread() {
            @Override
            public void run() {
                FileTransfer.downloadFile(context, file, downloadUrl, md5sum);
            }
        };

        t.start();

        return "File will be downloaded in the background";
    }

    /**
     * Needs an absolute URL and an existing file, then uploads on another thread. The reply only
     * means the upload was started. The error for a bad URL says "download" because it shares its
     * wording with `downloadFile`.
     */
    private static String uploadFile(final Context context, CommandLine cmdLine) {
        if (!(cmdLine.hasOption("f") && cmdLine.hasOption("u"))) {
            String msg = "Both absolute file path (-f) and URL (-u) should be provided";
            echo(msg);
            return msg;
        }

        String url = cmdLine.getOptionValue("u").trim();
        if (url.startsWith("'") && url.endsWith("'")) {
            url = url.substring(1, url.length() - 1);
        }

        if (!URI.create(url).isAbsolute()) {
            String msg = "Invalid download URL (-u).";
            echo(msg);
            return msg;
        }

        String absFilePath = cmdLine.getOptionValue("f").trim();
        final File file = new File(absFilePath);
        if (!file.exists()) {

            return "The file doesn't exist. Please enter a valid path";
        }

        final String uploadUrl = url;
        Thread t = new Thread() {
            @Override
            public void run() {
                FileTransfer.uploadFile(context, file, uploadUrl);
            }
        };

        t.start();
        return "File will be uploaded in the background.";
    }

    /**
     * Here `-u` holds a local APK path, not a URL, and must exist on the device. The install goes
     * straight to the controller with `systemApp` and `onSDCard` false and `autoGrantPerms` true,
     * unlike `installFromUrl`, which turns auto-grant off.
     */
    private static String installLocal(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("u")) {
            String msg = "Local file path missing.";
            echo(msg);
            return msg;
        }

        String localPath = cmdLine.getOptionValue("u").trim();
        if (!new File(localPath).exists()) {
            String msg = "Invalid local file path (-u).";
            echo(msg);
            return msg;
        }

        if (!cmdLine.hasOption("p")) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        String packageName = cmdLine.getOptionValue("p");

        cmdLine.getOptionValue("md5");

        if (StringUtils.isEmpty(packageName)) {
            String msg = "Package name missing (-p).";
            echo(msg);
            return msg;
        }

        try {
            Map params = new HashMap();
            params.put("apkLocation", localPath);
            params.put("packageName", packageName);
            params.put("systemApp", false);
            params.put("onSDCard", false);
            params.put("autoGrantPerms", true);

            return "App installation result: " + ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APP_INSTALL, params);
        } catch (Exception e) {
            Logger.error(CommandRunner.class, e);
            return "Exception: " + e.getMessage();
        }
    }

    /**
     * Arms the second step of the two-call wipe. Only `wipeDevice` reads or changes it.
     */
    private static boolean wipePending = false;

    /**
     * Rejects the login while any session is active. Otherwise the credentials are checked on
     * another thread, so the reply comes before the result. Success starts the session in
     * `RemoteCommandHandler`, and failure is reported through a broadcast.
     */
    private static String login(final Context context, CommandLine cmdLine) {
        if (!(cmdLine.hasOption("user") && cmdLine.hasOption("pass"))) {
            String msg = "Both username (-user) and password (-pass) should be provided";
            echo(msg);
            return msg;
        }

        // Both values are trimmed, so a password cannot begin or end with spaces.
        final String username = cmdLine.getOptionValue("user").trim();
        final String password = cmdLine.getOptionValue("pass").trim();

        if (RemoteCommandHandler.getInstance().isSessionActive()) {
            return "User is already logged in. You cannot use the session until user logs out or wait for 5minutes until session timeout.";
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                FieldXUser user = AgentLogin.login(username, password);

                if (user != null) {
                    RemoteCommandHandler.getInstance().login(user);
                } else {
                    FieldXLibrary.get().sendAdbBroadcast("Invalid username or password.");
                }
            }
        };

        t.start();
        return "Processing login information. Please wait for response.";
    }

    /**
     * `RemoteCommandHandler.logout` returns false when the given username does not own the
     * session. In that case the session stays open and the user gets the "Different user" reply.
     */
    private static String logout(Context context, CommandLine cmdLine) {
        if (!cmdLine.hasOption("user")) {
            String msg = "Username is mandatory for logout.";
            echo(msg);
            return msg;
        }

        final String username = cmdLine.getOptionValue("user").trim();

        if (!RemoteCommandHandler.getInstance().logout(username)) {
            return "Different user logged in. Only one user can use active shell";
        }

        return "User logged out";
    }

    private static String refresh(final Context context, CommandLine cmdLine) {
        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.REFRESH_DEVICE.code());
        notification.setId(System.currentTimeMillis() + "");
        return ActionHandler.processNotification(context, notification, "FieldX Command");
    }

    /**
     * Works only when the app is device owner. The `delete` flag selects between clearing (true,
     * from `clear-restriction`) and adding (false, from `add-restriction`) the user restriction
     * named by `-k`.
     */
    private static String setRestriction(Context context, CommandLine cmdLine, boolean delete) {
        if (!DeviceOwnerController.isDeviceOwner(context)) {
            return "This option is not available for this device";
        }

        if (!cmdLine.hasOption("k")) {
            return "-k parameter is required";
        }

        String key = cmdLine.getOptionValue("k").trim();

        DeviceOwnerController.getInstance(context).setUserRestriction(context, key, delete);

        return "Command executed. It will take affect immediately.";
    }

    /**
     * Sends a one-entry map of key to value to the matching settings feature and reports the
     * controller's boolean. For app config, the value "CLEAR" (in any case) removes the key, and
     * the reply then says "removed from config" in place of the value. The result for app config
     * is always true.
     */
    private static String setSettings(Context context, Action action, CommandLine cmdLine) {
        if (!(cmdLine.hasOption("k") && cmdLine.hasOption("v"))) {
            String msg = "Both Key (-k) and Value (-v) should be provided";
            echo(msg);
            return msg;
        }

        String key = cmdLine.getOptionValue("k");
        String value = cmdLine.getOptionValue("v");

        final Map params = new HashMap();
        params.put(key, value);

        boolean result = false;
        switch (action) {
            case SET_SECURE_SETTINGS:
                result = ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.SETTINGS_SECURE, params);
                break;

            case SET_SYSTEM_SETTINGS:
                result = ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.SETTINGS_SYSTEM, params);
                break;

            case SET_GLOBAL_SETTINGS:
                result = ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.SETTINGS_GLOBAL, params);
                break;

            case SET_APP_CONFIG:
                result = true;
                if(StringUtils.equalsIgnoreCase(value, "CLEAR")) {
                    GlobalConfigDao.getInstance().remove(context, new GlobalConfig(key, value));
                    value = "removed from config";
                } else {
                    GlobalConfigDao.getInstance().upsert(context, new GlobalConfig(key, value));
                }

                break;
        }

        return String.format("Result of adding/updating %s=%s in %s settings: %s", key, value, action.keyword, result + "");
    }

    /**
     * Maps each `-a` keyword to its help text. `execute` dispatches on the constant, and
     * `describeAll` builds the usage list from the same values.
     */
    private enum Action {
        LOGIN("login", "Login into the Shell by providing -user and -pass"),
        LOGOUT("logout", "Logout of the active shell. Provide -user as input"),
        WIPE("wipe", "Wipes the Device. Enter the command twice to wipe"),
        REBOOT("reboot", "Reboot the device"),
        APP_UNINSTALL("uninstall", "Unistall/Disable the app with the given package name (-p)."),
        APP_INSTALL("install", "Install the app with the given package name (-p) and URL (-u)"),
        LOCAL_INSTALL("install-local", "Install the app with the given package name (-p) and Local file path (-u)"),
        GRANT_PERMISSIONS("grant-perms", "Grant runtime permissions for an App with the given package name (-p)"),
        UNGRANT_PERMISSIONS("ungrant-perms", "Ungrant runtime permissions for an App with the given package name (-p)"),
        APP_VERSION("version", "Get the install version of the app with package name (-p)"),
        FORCE_STOP_APP("kill", "Force kills an app with the package name (-p)"),
        START_APP("launch", "Launches the app and brings in foreground with the given package name (-p)"),
        REFRESH("refresh", "Send realtime update to FieldX Server"),
        EXEC_ON_BOOT("onboot", "Enforces device to execute the command at device boot. Use -l to print the list, -c to clear the list and -cmd to append command to list"),
        SET_PASSCODE("set-passcode", "Set a lock passcode specified in value (-v)"),
        REMOVE_PASSCODE("remove-passcode", "Removes the passcode from device."),
        PULL_FILE_INTO_DEVICE("download-file", "Downloads and saves the files in a specified location (-f) from the download URL (-u)"),
        PUSH_FILE_TO_SERVER("upload-file", "Uploads a file at a absolute path (-f) to a dedicated URL (-u) via Multi-part File upload form mechanism."),
        SET_SECURE_SETTINGS("set-secure", "Applies the specified by key (-k) and value (-v) in SECURE settings"),
        GET_SECURE_SETTINGS("get-secure", "Gets the value for key (-k) in SECURE settings"),
        SET_GLOBAL_SETTINGS("set-global", "Applies the specified by key (-k) and value (-v) in GLOBAL settings"),
        GET_GLOBAL_SETTINGS("get-global", "Gets the value for key (-k) in GLOBAL settings"),
        SET_SYSTEM_SETTINGS("set-system", "Applies the specified by key (-k) and value (-v) in SYSTEM settings"),
        GET_SYSTEM_SETTINGS("get-system", "Gets the value for key (-k) in SYSTEM settings"),
        SET_APP_CONFIG("set-appconfig", "Applies the config specified by key (-k) and value (-v) in App configuration"),
        GET_APP_CONFIG("get-appconfig", "Gets the config for key (-k) in app configuration"),
        BLOCK_DEVICE("block", "Blocks device from sending/receiving data to Server. This does not disable device usage."),
        UNBLOCK_DEVICE("unblock", "Unblocks device that was blocked earlier."),
        DEACTIVATE_DEVICE("deactivate", "Deactivates the device from use. Device goes into forced kiosk mode. All apps are killed from foreground & background"),
        ACTIVATE_DEVICE("activate", "Activates the device and removes all restrictions applied on device"),
        ADD_RESTRICTION("add-restriction", "Adds restriction for the User specified by key (-k)"),
        CLEAR_RESTRICTION("clear-restriction", "Clears restriction for the User specified by key (-k)"),
        CLEAR_DOWNLOADS_LIST("clear-downloads", "Clears all scheduled app updates from local storage"),
        GET_ACTIVE_DOWNLOADS("active-downloads", "List of all Active/Queued downloads"),
        LOGCAT("logcat", "Prints logcat output. Use optional (-n <num-lines>) to limit the number of lines. "),
        APP_LOGS("app-log", "Prints FieldX app logs. Use optional (-n <num-lines>) to limit the number of lines. "),
        OEM_LOCK("oem-lock", "OEM Lock"),
        OEM_UNLOCK("oem-unlock", "OEM Unlock"),
        OPEN_APP("launch", "Launch other app");

        private String keyword;
        private String description;

        Action(String keyword, String description) {
            this.keyword = keyword;
            this.description = description;
        }

        /**
         * Compares keywords exactly (case matters) in declaration order and returns the first
         * match, or null for an unknown or missing keyword. `execute` turns that null into
         * "Invalid value for -a".
         */
        public static Action fromKeyword(String action) {
            for (Action ac : Action.values()) {
                if (ac.keyword.equals(action)) {
                    return ac;
                }
            }

            return null;
        }

        /**
         * Runs during the static initializer of the outer class, because the `-a` option text
         * needs it.
         */
        public static String describeAll() {
            StringBuffer sb = new StringBuffer();
            for (Action s : Action.values()) {
                // The OEM lock and unlock actions are left out of the help list, but `fromKeyword`
                // still accepts them, so they can still be run by keyword.
                if(s == OEM_LOCK || s == OEM_UNLOCK) {
                    continue;
                }

                // Each entry has the form "-- 'wipe' - <description>", one per line, with an extra
                // blank line at the end.
                sb.append("-- '" + s.keyword + "' - " + s.description);
                sb.append("\n");
            }
            sb.append("\n");
            return sb.toString();
        }
    }
}
