/*
 * Checks that a SetTimeZone policy, refreshed while no device owner is registered (setUp never
 * sets one), is not applied and leaves an audit entry saying it needs a device-owner profile.
 * setUp resets static state and starts the local server over a temporary folder, and tearDown
 * stops it.
 */
package app.restrictions;

import static org.junit.Assert.assertTrue;

import android.content.Context;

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

import app.prefs.PreferencesUtility;
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class RestrictionAuditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private FieldXServerStub server;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        server = ServerStand.start(ctx, tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void timeZoneRefusedWithoutDeviceOwnerIsAudited() throws Exception {
        // The entry has no status field at all, which the refresh must accept without failing
        // before it audits.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "restrictions.json"),
                "[{\"restrictions\":[{\"type\":\"SetTimeZone\",\"value\":\"Europe/Berlin\"}]}]",
                StandardCharsets.UTF_8);

        RestrictionApplier.refreshRestrictions(ctx);

        // All audit preference values are joined into one string so the message can be found with
        // contains.
        assertTrue(PreferencesUtility.getPrefs(ctx, "audit_logs").getAll().values().toString()
                .contains("Set Time Zone is available only for DO Profiles."));
    }
}
