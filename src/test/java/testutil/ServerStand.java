/*
 * Helpers for tests that talk to a local FieldXServerStub. start brings the server up and points
 * app_ServerUrl and ANDROID_ID at it. await pumps the main looper while background threads finish,
 * and read loads result files without failing when one is absent.
 */
package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import server.FieldXServerStub;

/** The server stand-in for a test, and waiting for what background threads and the main looper do. */
public final class ServerStand {

    private ServerStand() {
    }

    /** Starts the stand-in over dir on a free port, points app_ServerUrl at it; the device is "dev1". */
    public static FieldXServerStub start(Context ctx, File dir) throws IOException {
        // Port 0 lets the system pick any free port; getPort returns the chosen one for the URL.
        FieldXServerStub server = FieldXServerStub.start(0, dir);
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_ServerUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper so callbacks posted by worker threads run, then sleeps
        // 20 ms so those threads can proceed.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked again after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The file's text, "" when it is not there. */
    public static String read(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives the same empty string, so callers can compare
            // text without checking existence first.
            return "";
        }
    }
}
