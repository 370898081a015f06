/*
 * Checks the two FieldXLibrary lookups for app_ShowAppUI. getConfigString falls back to the
 * default controls, while getGlobalConfigString gives an empty string, and both return a stored
 * value until it is removed.
 */
package io.fieldx.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class FieldXLibraryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StaticState.reset();
    }

    @Test
    public void storedConfigReplacesDefaultUntilRemoved() {
        String key = "app_ShowAppUI";
        assertEquals("controls", FieldXLibrary.getConfigString(ctx, key));
        assertEquals("", FieldXLibrary.getGlobalConfigString(ctx, key));

        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig(key, "kiosk"));
        assertEquals("kiosk", FieldXLibrary.getConfigString(ctx, key));
        assertEquals("kiosk", FieldXLibrary.getGlobalConfigString(ctx, key));

        // Removing with a null value still restores the default, so the key alone picks the entry
        // here.
        GlobalConfigDao.getInstance().remove(ctx, new GlobalConfig(key, null));
        assertEquals("controls", FieldXLibrary.getConfigString(ctx, key));
        assertEquals("", FieldXLibrary.getGlobalConfigString(ctx, key));
    }
}
