/*
 * Drives AllInOneService's dump entry as a text shell and the boot path that starts the service.
 * setUp writes a users.json with one admin account into the server's data folder before starting
 * it. Login results arrive asynchronously and are read back from the server's shell.log, with
 * await polling until the expected text appears. tearDown stops the server after every case.
 */
package io.fieldx.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerStand.await;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.remote.actions.CommandRunner;
import app.remote.actions.RemoteCommandHandler;
import server.FieldXServerStub;
import testutil.ServerStand;

@RunWith(RobolectricTestRunner.class)
public class AllInOneServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application ctx;
    private FieldXServerStub server;
    private File data;

    @Before
    public void setUp() throws Exception {
        testutil.StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("server");
        Files.write(new File(data, "users.json").toPath(),
                "{\"admin\":{\"password\":\"s3cret\",\"name\":\"Admin\"}}".getBytes(StandardCharsets.UTF_8));
        server = ServerStand.start(ctx, data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As dumpsys calls it: the framework flushes and closes the dump's output once dump() returns. */
    private String dump(AllInOneService service, String command) {
        // Arguments are split on single spaces, so each word becomes one argument, just as the
        // shell passes them.
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        service.dump(null, writer, command.split(" "));
        writer.close();
        return out.toString().trim();
    }

    private String shellLog() {
        return ServerStand.read(new File(data, "shell.log"));
    }

    @Test
    public void shellEntryRefusesCommandsUntilSignedIn() throws Exception {
        AllInOneService service = Robolectric.buildService(AllInOneService.class).create().get();
        String version = "-a version -p " + ctx.getPackageName();
        // Before any sign-in, every command gets only the sign-in prompt.
        assertEquals("Please login before executing any commands", dump(service, version));

        // A wrong password is rejected in shell.log, and the shell still demands a sign-in
        // afterwards.
        dump(service, "-a login -user admin -pass wrong");
        await(() -> shellLog().contains("Invalid username or password."));
        assertEquals("Please login before executing any commands", dump(service, version));

        // The right password is acknowledged at once while the check runs asynchronously, so the
        // test waits for "Logged in as admin" before using the session.
        assertEquals("Processing login information. Please wait for response.", dump(service, "-a login -user admin -pass s3cret"));
        await(() -> shellLog().contains("Logged in as admin"));
        assertTrue(RemoteCommandHandler.getInstance().isSessionActive());
        assertTrue(dump(service, version).contains("Version: 1.0.0"));
        // Only the signed-in user may log out; another name is refused.
        assertEquals("Different user logged in. Only one user can use active shell", dump(service, "-a logout -user other"));
        // The session ends five minutes after sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After five minutes of looper time the session has lapsed.
        assertEquals("Please login before executing any commands", dump(service, version));

        // Signs in again, awaiting only the session flag, to show that logout by the same user
        // ends the session at once.
        dump(service, "-a login -user admin -pass s3cret");
        await(() -> RemoteCommandHandler.getInstance().isSessionActive());
        assertEquals("User logged out", dump(service, "-a logout -user admin"));
        assertEquals("Please login before executing any commands", dump(service, version));
    }

    @Test
    public void bootRunsOnBootCommandsAndStartsTheService() throws Exception {
        File marker = new File(tmp.getRoot(), "booted");
        // Registers an onboot command through CommandRunner that creates the marker file when boot
        // completes.
        CommandRunner.execute(ctx, "-a onboot -cmd 'touch " + marker.getPath() + "'", true);

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(marker.exists());
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(AllInOneService.class.getName(), started.getComponent().getClassName());
        // Started, the service runs a sync: the device record reaches the server.
        Robolectric.buildService(AllInOneService.class, started).create().startCommand(0, 1);
        // Joins every SyncScheduler thread, up to 20 seconds each, before looking for the uploaded
        // record.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(SyncScheduler.class.getName())) {
                thread.join(20_000);
            }
        }
        assertTrue(new File(data, "devices/dev1.json").isFile());
    }
}
