package io.fieldx.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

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
import java.util.function.BooleanSupplier;

import app.remote.actions.RemoteCommandHandler;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import server.FieldXServerStub;
import testutil.StaticState;

/** The command tool's shell entry (dumpsys of AllInOneService) and its sign-in against the server. */
@RunWith(RobolectricTestRunner.class)
public class AllInOneServiceTest {

    private static final String REFUSED = "Please login before executing any commands";
    private static final String CONFIG = "-a get-appconfig -k app_ShowAppUI";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FieldXServerStub server;
    private AllInOneService service;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        server = FieldXServerStub.start(0, tmp.getRoot());
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_ServerUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Files.write(new File(tmp.getRoot(), "users.json").toPath(),
                "{\"ann\":{\"password\":\"pw1\",\"name\":\"Ann\"}}".getBytes(StandardCharsets.UTF_8));
        service = Robolectric.buildService(AllInOneService.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the arguments through the service's dump and gives the answer it prints. */
    private String shell(String args) throws InterruptedException {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), args.split(" "));
        await(() -> out.toString().trim().length() > 0 && out.toString().endsWith("\n\n\n"));
        return out.toString().trim();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String shellLog() {
        try {
            return new String(Files.readAllBytes(new File(tmp.getRoot(), "shell.log").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void knownUserOpensTheSessionAndLogoutClosesIt() throws Exception {
        assertEquals(REFUSED, shell(CONFIG));

        shell("-a login -user ann -pass pw1");
        await(RemoteCommandHandler.getInstance()::isSessionActive);
        assertEquals("app_ShowAppUI=controls in get-appconfig settings", shell(CONFIG));
        assertTrue(shellLog().contains("dev1: Logged in as ann"));

        assertEquals("User logged out", shell("-a logout -user ann"));
        assertEquals(REFUSED, shell(CONFIG));
    }

    @Test
    public void wrongPasswordLeavesTheSessionClosedAndTellsTheServer() throws Exception {
        shell("-a login -user ann -pass wrong");
        await(() -> shellLog().contains("dev1: Invalid username or password."));
        assertFalse(RemoteCommandHandler.getInstance().isSessionActive());
        assertEquals(REFUSED, shell(CONFIG));
    }
}
