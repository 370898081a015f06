package app.remote.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.prefs.PreferencesUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Shell commands run at boot (by AllInOneReceiver), kept in the default preferences.
 */
public class OnBootCommands {

    private static final String KEY = "onBootCommands";

    public static List<String> getCommands(Context context) {
        List<String> commands = PreferencesUtility.getObjectOfType(context, KEY, new TypeToken<List<String>>() {}.getType());
        return commands == null ? new ArrayList<>() : commands;
    }

    public static String listCommands(Context context) {
        List<String> commands = getCommands(context);
        return commands.isEmpty() ? "No commands to run on boot" : TextUtils.join("\n", commands);
    }

    public static String clearCommands(Context context) {
        PreferencesUtility.remove2(context, KEY);
        return "Commands to run on boot cleared";
    }

    public static String addCommand(Context context, String command) {
        List<String> commands = getCommands(context);
        commands.add(command);
        PreferencesUtility.putObject(context, KEY, commands);
        return "Command added to run on boot: " + command;
    }
}
