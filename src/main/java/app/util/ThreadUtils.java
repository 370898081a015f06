package app.util;

/**
 * Pauses of the calling thread. An interrupt ends the pause early and is kept on the thread.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits the given number of seconds, giving a requested action time to finish. */
    public static void sleepSeconds(int seconds) {
        sleep(seconds * 1000L);
    }
}
