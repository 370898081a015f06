package io.fieldx.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testutil.ServerStand.await;

import org.apache.commons.io.FileUtils;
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

import app.remote.actions.RemoteCommandHandler;
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

/** The command tool's shell entry (the service's dump) and the shell sign-in against the server. */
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
        server = ServerStand.start(RuntimeEnvironment.getApplication(), tmp.getRoot());
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "users.json"), "{\"ann\":{\"password\":\"pw1\",\"name\":\"Ann\"}}", StandardCharsets.UTF_8);
        service = Robolectric.buildService(AllInOneService.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The answer the dump prints for the arguments (it ends with blank lines). */
    private String shell(String args) throws InterruptedException {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), args.split(" "));
        await(() -> out.toString().trim().length() > 0 && out.toString().endsWith("\n\n\n"));
        return out.toString().trim();
    }

    private String shellLog() {
        return ServerStand.read(new File(tmp.getRoot(), "shell.log"));
    }

    @Test
    public void knownUserOpensTheSessionAndLogoutClosesIt() throws Exception {
        assertEquals(REFUSED, shell(CONFIG));

        shell("-a login -user ann -pass pw1");
        await(RemoteCommandHandler.getInstance()::isSessionActive);
        assertEquals("app_ShowAppUI=controls in get-appconfig settings", shell(CONFIG));
        await(() -> shellLog().contains("dev1: Logged in as ann"));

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
