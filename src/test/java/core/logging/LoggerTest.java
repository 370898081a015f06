/*
 * Checks that setting the Logger's level to WARN filters by level. DefaultLoggerRepository must
 * resolve WARN for this class's logger name, info lines must be dropped and warn lines must reach
 * the log file. The file is read back from disk rather than from memory.
 */
package core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.hierarchy.DefaultLoggerRepository;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void setUp() {
        StaticState.reset();
    }

    @Test
    public void rootLevelWarnDropsInfoAndWritesWarn() throws Exception {
        Logger.getInstance().setLevel(Level.WARN);
        // The level set through Logger is the one the repository resolves for a plain class name.
        assertEquals(Level.WARN, DefaultLoggerRepository.INSTANCE.resolveLevel(LoggerTest.class.getName()));
        Logger.info(LoggerTest.class, "info-line");
        Logger.warn(LoggerTest.class, "warn-line");

        String log = FileUtils.readFileToString(Logger.getInstance().getLogFile(), StandardCharsets.UTF_8);
        assertFalse(log.contains("info-line"));
        assertTrue(log.contains("warn-line"));
    }
}
