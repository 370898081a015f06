package app.remote.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import core.logging.Logger;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import server.FieldXServerStub;
import testutil.StaticState;

/** download-file and upload-file of the command tool against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {

    private static final String MD5_OF_HELLO = "5d41402abc4b2a76b9719d911017c592";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private FieldXServerStub server;
    private String base;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder("server");
        server = FieldXServerStub.start(0, data);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_ServerUrl", base));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        FileUtils.writeStringToFile(new File(data, "files/hello.txt"), "hello", StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String run(String command) {
        return CommandRunner.execute(RuntimeEnvironment.getApplication(), command, true);
    }

    /** Waits for the transfer's closing line in the app log. */
    private static void awaitLog(String text) throws Exception {
        File log = Logger.getInstance().getLogFile();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!(log.exists() && FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains(text))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains(text));
    }

    @Test
    public void downloadFileWritesTheServedFileWhenItsSumMatches() throws Exception {
        File target = new File(tmp.getRoot(), "in/hello.txt");
        assertEquals("File will be downloaded in the background",
                run("-a download-file -f " + target + " -u " + base + "files/hello.txt -md5 " + MD5_OF_HELLO));
        awaitLog("Downloaded " + base + "files/hello.txt");
        assertEquals("hello", FileUtils.readFileToString(target, StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileDiscardsTheFileOnAWrongSum() throws Exception {
        File target = new File(tmp.getRoot(), "in/hello.txt");
        run("-a download-file -f " + target + " -u " + base + "files/hello.txt -md5 00000000000000000000000000000000");
        awaitLog("Download failed: " + base + "files/hello.txt");
        assertFalse(target.exists());
    }

    @Test
    public void uploadFileReachesTheServersUploadStore() throws Exception {
        File source = tmp.newFile("report.txt");
        FileUtils.writeStringToFile(source, "line1\nline2", StandardCharsets.UTF_8);
        assertEquals("File will be uploaded in the background.", run("-a upload-file -f " + source + " -u " + base + "upload"));
        awaitLog("Uploaded " + source);
        assertEquals("line1\nline2", FileUtils.readFileToString(new File(tmp.getRoot(), "server/uploads/report.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void relativeUrlOrMissingOptionIsRefused() throws Exception {
        String missing = "Both absolute file path (-f) and URL (-u) should be provided";
        File source = tmp.newFile("a.txt");
        assertEquals("Invalid download URL (-u).", run("-a download-file -f " + source + " -u files/hello.txt"));
        assertEquals("Invalid download URL (-u).", run("-a upload-file -f " + source + " -u upload"));
        assertEquals(missing, run("-a download-file -u " + base + "files/hello.txt"));
        assertEquals(missing, run("-a upload-file -f " + source));
    }
}
