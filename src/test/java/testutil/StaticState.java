/*
 * Walks a fixed list of static fields by reflection and sets each back to its starting state. It
 * empties caches and lists, nulls singletons, clears pending flags and sets the root logger to
 * DEBUG. Any missing class or field becomes an AssertionError, so a rename shows up as a failing
 * setUp.
 */
package testutil;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps static fields from one test to the next in the same sandbox, while each test
 * gets a new Application. Call {@link #reset()} in @Before so singletons made for an earlier
 * test's context, and its cached preferences, are not seen.
 */
public final class StaticState {

    private StaticState() {
    }

    public static void reset() {
        try {
            ((Map<?, ?>) field("app.prefs.PreferencesUtility", "cache").get(null)).clear();
            field("io.fieldx.app.modules.login.auth.AuthManager", "instance").set(null, null);
            field("io.fieldx.api.mdm.DeviceOwnerController", "instance").set(null, null);
            field("app.updater.AppUpdater", "instance").set(null, null);
            field("io.fieldx.lib.FieldXLibrary", "defaults").set(null, null);
            logging.hierarchy.DefaultLoggerRepository.INSTANCE.getRootLogger().setLevel(core.logging.Level.DEBUG);
            field("app.remote.actions.CommandRunner", "wipePending").set(null, false);
            field("app.remote.actions.CommandRunner", "oemUnlockPending").set(null, false);
            // user belongs to the INSTANCE object rather than the class, so the singleton is
            // fetched first and passed as the target.
            field("app.remote.actions.RemoteCommandHandler", "user")
                    .set(field("app.remote.actions.RemoteCommandHandler", "INSTANCE").get(null), null);
            // The last Fetch is closed before its reference is dropped; null means no instance was
            // made earlier.
            Object fetch = field("com.tonyodev.fetch2.Fetch$Impl", "last").get(null);
            if (fetch != null) {
                fetch.getClass().getMethod("close").invoke(fetch);
            }
            field("com.tonyodev.fetch2.Fetch$Impl", "last").set(null, null);
            ((java.util.List<?>) field("com.tonyodev.fetch2.Fetch", "DOWNLOADS").get(null)).clear();
            // enterpriseToken is an instance field, so it is cleared on the existing instance
            // while the singleton itself is kept.
            Object knox = field("io.fieldx.api.mdm.samsung.SamsungDeviceManager", "instance").get(null);
            field("io.fieldx.api.mdm.samsung.SamsungDeviceManager", "enterpriseToken").set(knox, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared in that exact class, private ones included,
        // and setAccessible lets get and set reach them.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
