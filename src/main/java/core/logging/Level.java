package core.logging;

/**
 * Logging levels, lowest first: a message is written when its level is at or above the logger's.
 */
public enum Level {
    DEBUG, INFO, WARN, ERROR
}
