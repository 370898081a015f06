/*
 * Queries the app's content provider through the ContentResolver as different calling packages and
 * checks its replies. setUp gives the app signature "aa11", installs one package with the same
 * signature and one signed "bb22", and keeps the provider instance so its calling package can be
 * set. Every query returns one row whose "response" column holds the reply, usually JSON with code
 * and message. Paths choose validateme, a numbered action, or /action/<n> with the command line
 * passed as the selection. Callers that share the app's signature, or are listed in
 * app_AllowedContentProvider, are accepted.
 */
package io.fieldx.api.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import app.prefs.PreferencesUtility;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.device.model.OrgSettings;
import io.fieldx.lib.FieldXLibrary;
import io.fieldx.lib.admin.AdminReceiver;

@RunWith(RobolectricTestRunner.class)
public class FieldXProviderTest {

    private static final String AUTHORITY = "io.fieldx.app.devices.provider";
    private Application ctx;
    private FieldXProvider provider;

    @Before
    public void setUp() {
        testutil.StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{new Signature("aa11")};
        install(pm, "com.fieldx.companion", "aa11");
        install(pm, "com.other.app", "bb22");
        try (ContentProviderClient client = ctx.getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            // The client is closed by try-with-resources; the provider instance is kept only to
            // set its calling package through shadowOf.
            provider = (FieldXProvider) client.getLocalContentProvider();
        }
    }

    private static void install(ShadowPackageManager pm, String name, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = new Signature[]{new Signature(signature)};
        pm.installPackage(info);
    }

    private String query(String caller, String path, String selection) {
        // The calling package is set before every query, so the provider's caller check sees the
        // package named in the test.
        shadowOf(provider).setCallingPackage(caller);
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://" + AUTHORITY + path), null, selection, null, null)) {
            // Every reply, error replies included, arrives as exactly one row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("response"));
        }
    }

    private JsonObject json(String caller, String path, String selection) {
        return JsonParser.parseString(query(caller, path, selection)).getAsJsonObject();
    }

    @Test
    public void validatemeAndActionsForCallerSignedLikeTheApp() {
        OrgSettings org = new OrgSettings();
        org.domain = "acme.example";
        // Org settings stored in preferences are returned by validateme as a JSON string inside
        // "message", which is why the domain needs a second parse.
        PreferencesUtility.putObject(ctx, "orgSettings", org);

        JsonObject settings = json("com.fieldx.companion", "/validateme", null);
        assertEquals(200, settings.get("code").getAsInt());
        assertEquals("acme.example", JsonParser.parseString(settings.get("message").getAsString())
                .getAsJsonObject().get("domain").getAsString());
        // A caller with a different signature gets the bare text "401" rather than a JSON object.
        assertEquals("401", query("com.other.app", "/validateme", null));

        // The command line travels as the selection argument, and the reply's message carries the
        // version text.
        JsonObject version = json("com.fieldx.companion", "/action/1024", "-a version -p io.fieldx.app.devices");
        assertEquals(200, version.get("code").getAsInt());
        assertTrue(version.get("message").getAsString(), version.get("message").getAsString().contains("Version: 1.0.0"));

        // /12 leaves the device blocked, and /17 answers 200 and clears the block.
        json("com.fieldx.companion", "/12", null);
        assertTrue(FieldXLibrary.get().isBlocked(ctx));
        assertEquals(200, json("com.fieldx.companion", "/17", null).get("code").getAsInt());
        assertFalse(FieldXLibrary.get().isBlocked(ctx));
    }

    @Test
    public void rebootActionOnADeviceOwnerAnswersSuccess() {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        // With the admin registered as device owner, /42 answers code 200.
        assertEquals(200, json("com.fieldx.companion", "/42", null).get("code").getAsInt());
    }

    @Test
    public void errorReplies() {
        // A non-numeric path gives "Invalid", an empty path "Invalid request", and the unknown
        // number 99 code 400.
        assertEquals("Invalid", json("com.fieldx.companion", "/abc", null).get("message").getAsString());
        assertEquals("Invalid request", json("com.fieldx.companion", "", null).get("message").getAsString());
        assertEquals(400, json("com.fieldx.companion", "/99", null).get("code").getAsInt());
        // A caller without a matching signature gets 500 with "Request format invalid", and /12
        // does not block the device.
        JsonObject refused = json("com.other.app", "/12", null);
        assertEquals(500, refused.get("code").getAsInt());
        assertEquals("Request format invalid", refused.get("message").getAsString());
        assertFalse(FieldXLibrary.get().isBlocked(ctx));

        // A caller named in app_AllowedContentProvider needs no signature match.
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_AllowedContentProvider", "com.x, com.other.app"));
        // The config value is comma-separated with spaces, and com.other.app is still matched when
        // it comes second.
        json("com.other.app", "/12", null);
        assertTrue(FieldXLibrary.get().isBlocked(ctx));
    }
}
