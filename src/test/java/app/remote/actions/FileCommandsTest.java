/*
 * Runs the download-file, upload-file and app-log actions through CommandRunner.execute and checks
 * what lands on disk and on a local HTTP server that ServerStand starts for each test inside a
 * temporary folder. setUp places hello.txt under the server's files/ folder and builds its
 * absolute URL. tearDown stops the server. Transfers finish in the background, so each test first
 * checks the reply string that comes back at once. It then polls the app log or the server's
 * shell.log with await before asserting on files.
 */
package app.remote.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.ServerStand.await;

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
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

/** download-file, upload-file and app-log of the command tool against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FieldXServerStub server;
    private String hello;
    private File target;
    private File data;

    @Before
    public void setUp() throws Exception {
        // Shared static state is reset first, before the server starts and before this test writes
        // any log lines that awaitLog will search.
        StaticState.reset();
        data = tmp.newFolder("server");
        server = ServerStand.start(RuntimeEnvironment.getApplication(), data);
        // The file written under files/ in the data folder is what the URL built on the next line
        // serves, as the download tests confirm by reading it back.
        FileUtils.writeStringToFile(new File(data, "files/hello.txt"), "hello", StandardCharsets.UTF_8);
        // The URL must be absolute, with scheme, host and the port chosen at start;
        // relativeUrlOrMissingOptionIsRefused shows a bare path is refused.
        hello = "http://127.0.0.1:" + server.getPort() + "/files/hello.txt";
        // The "in" folder does not exist yet, so the matching-sum download has to create it before
        // it can write the target.
        target = new File(tmp.getRoot(), "in/hello.txt");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String run(String command) {
        // Every command here passes true as the third argument; the returned string is the
        // immediate reply, not the transfer's outcome.
        return CommandRunner.execute(RuntimeEnvironment.getApplication(), command, true);
    }

    /** Waits for the transfer's closing line in the app log. */
    private static void awaitLog(String text) throws InterruptedException {
        // The whole log file is reread on each poll until the text shows up.
        await(() -> ServerStand.read(Logger.getInstance().getLogFile()).contains(text));
    }

    @Test
    public void appLogSendsTheLastLinesToTheShell() throws Exception {
        Logger.info(FileCommandsTest.class, "first");
        Logger.info(FileCommandsTest.class, "second");
        Logger.info(FileCommandsTest.class, "third");
        // Three lines are logged and -n 2 asks for the last two, so "first" must be cut off.
        run("-a app-log -n 2");
        File shell = new File(data, "shell.log");
        // Waiting for "third" with its newline means the last line has fully arrived before the
        // content check below.
        await(() -> ServerStand.read(shell).contains("third\n"));
        String sent = ServerStand.read(shell);
        assertTrue(sent.contains("second") && !sent.contains("first") && !sent.contains("null"));
    }

    @Test
    public void downloadFileWritesTheServedFileWhenItsSumMatches() throws Exception {
        // The reply comes back before the download runs, so it is checked on its own and success
        // is read from the log afterwards.
        assertEquals("File will be downloaded in the background",
                run("-a download-file -f " + target + " -u " + hello + " -md5 5d41402abc4b2a76b9719d911017c592"));
        awaitLog("Downloaded " + hello);
        assertEquals("hello", ServerStand.read(target));
    }

    @Test
    public void downloadFileWithAWrongSumKeepsTheDevicesOwnFile() throws Exception {
        FileUtils.writeStringToFile(target, "mine", StandardCharsets.UTF_8);
        // The test name treats this sum as wrong, so the download must fail and leave the device's
        // file alone.
        run("-a download-file -f " + target + " -u " + hello + " -md5 00000000000000000000000000000000");
        awaitLog("Download failed: " + hello);
        assertEquals("mine", ServerStand.read(target));
        // Listing the folder shows that no second or partial file was left beside the original
        // after the failed download.
        assertArrayEquals(new String[] {"hello.txt"}, target.getParentFile().list());
    }

    @Test
    public void uploadFileReachesTheServersUploadStore() throws Exception {
        File source = tmp.newFile("report.txt");
        FileUtils.writeStringToFile(source, "line1\nline2", StandardCharsets.UTF_8);
        // The upload reply ends with a period, unlike the download reply.
        assertEquals("File will be uploaded in the background.",
                run("-a upload-file -f " + source + " -u http://127.0.0.1:" + server.getPort() + "/upload"));
        awaitLog("Uploaded " + source);
        // The server keeps uploads under uploads/ in its data folder, named after the source file,
        // so report.txt ends up at server/uploads/report.txt.
        assertEquals("line1\nline2", ServerStand.read(new File(tmp.getRoot(), "server/uploads/report.txt")));
    }

    @Test
    public void relativeUrlOrMissingOptionIsRefused() throws Exception {
        // Both commands give this same message whichever of -f or -u is missing.
        String missing = "Both absolute file path (-f) and URL (-u) should be provided";
        File source = tmp.newFile("a.txt");
        assertEquals("Invalid download URL (-u).", run("-a download-file -f " + target + " -u files/hello.txt"));
        assertEquals("Invalid download URL (-u).", run("-a upload-file -f " + source + " -u upload"));
        assertEquals(missing, run("-a download-file -u " + hello));
        assertEquals(missing, run("-a upload-file -f " + source));
    }
}
