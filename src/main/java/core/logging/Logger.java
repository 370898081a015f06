package core.logging;

import android.content.Context;
import android.util.Log;

import io.fieldx.lib.FieldXLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import logging.hierarchy.DefaultLoggerRepository;
import logging.hierarchy.LevelResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A logger of the {@link DefaultLoggerRepository}, plus the static calls the app logs through. A
 * static call is written when its level is at or above the class name's resolved level (else the
 * root logger's); it goes to android.util.Log and, once {@link #init} has run, to the log file.
 */
public class Logger {

    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    private static File logFile;

    private Level level;

    public Logger(String name, LevelResolver resolver) {
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Sets the log file to logs/app.log under the FieldX base folder. */
    public static void init(Context context) {
        File dir = new File(FieldXLibrary.getFieldXBaseDir(context), "logs");
        dir.mkdirs();
        logFile = new File(dir, "app.log");
    }

    /** The root logger. */
    public static Logger getInstance() {
        return DefaultLoggerRepository.INSTANCE.getRootLogger();
    }

    /** The file the static calls append to. */
    public File getLogFile() {
        return logFile;
    }

    public static void debug(Class<?> cls, String msg) {
        log(cls, Level.DEBUG, msg, null);
    }

    public static void info(Class<?> cls, String msg) {
        log(cls, Level.INFO, msg, null);
    }

    public static void warn(Class<?> cls, String msg) {
        log(cls, Level.WARN, msg, null);
    }

    public static void error(Class<?> cls, String msg) {
        log(cls, Level.ERROR, msg, null);
    }

    public static void error(Class<?> cls, Throwable t) {
        log(cls, Level.ERROR, "", t);
    }

    public static void error(Class<?> cls, String msg, Throwable t) {
        log(cls, Level.ERROR, msg, t);
    }

    public static void e(Class<?> cls, String msg) {
        log(cls, Level.ERROR, msg, null);
    }

    public static void logError(Class<?> cls, String msg) {
        log(cls, Level.ERROR, msg, null);
    }

    public static void exception(Class<?> cls, Throwable t) {
        log(cls, Level.ERROR, "", t);
    }

    public static void exception(Class<?> cls, String msg, Throwable t) {
        log(cls, Level.ERROR, msg, t);
    }

    public static void logException(Class<?> cls, Throwable t) {
        log(cls, Level.ERROR, "", t);
    }

    private static void log(Class<?> cls, Level level, String msg, Throwable t) {
        Level threshold = DefaultLoggerRepository.INSTANCE.resolveLevel(cls.getName());
        if (threshold == null) {
            threshold = getInstance().getLevel();
        }
        if (level.compareTo(threshold) < 0) {
            return;
        }
        String text = t == null ? String.valueOf(msg)
                : StringUtils.trim(StringUtils.defaultString(msg) + "\n" + ExceptionUtils.getStackTrace(t));
        Log.println(PRIORITIES[level.ordinal()], cls.getSimpleName(), text);
        append(String.format("%tF %<tT %s %s: %s%n", System.currentTimeMillis(), level, cls.getSimpleName(), text));
    }

    private static synchronized void append(String line) {
        if (logFile == null) {
            return;
        }
        try {
            FileUtils.writeStringToFile(logFile, line, StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            Log.w("Logger", "Cannot write log file: " + e);
        }
    }
}
