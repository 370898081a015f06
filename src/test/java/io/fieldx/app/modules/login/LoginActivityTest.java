/*
 * Starts LoginActivity through the package's launch intent and checks its form validation and PIN
 * handling against stored GlobalConfig values. setUp clears static state, so the config a test
 * writes with setConfig before launch is the one the activity reads. The cases are: validation
 * errors and the login button's enabled state; a matching PIN opening AdminControlsActivity; a
 * wrong PIN toasting and closing; an unset PIN never matching; and a matching PIN with
 * app_ShowAppUI set to none closing without opening anything.
 */
package io.fieldx.app.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.app.devices.R;
import io.fieldx.app.modules.admin.AdminControlsActivity;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The app's start: the launcher activity of the manifest. */
    private LoginActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher activity is not LoginActivity, so every test starts
        // from the real entry point.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * The assertions after each call expect validation to react to these text changes alone, with
     * no click.
     */
    private static void type(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    /**
     * Must be called before launch() for the activity to see the value.
     */
    private void setConfig(String key, String value) {
        GlobalConfigDao.getInstance().upsert(app, new GlobalConfig(key, value));
    }

    @Test
    public void invalidFieldsShowErrorAndKeepButtonDisabled() throws Exception {
        LoginActivity activity = launch();
        Button login = activity.findViewById(R.id.login);
        EditText user = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        // A username of spaces only counts as invalid: the error appears and the button stays off.
        type(activity, "   ", "secret1");
        assertEquals(activity.getString(R.string.invalid_username), user.getError().toString());
        assertFalse(login.isEnabled());

        // This password is six characters long yet fails, while abcde passes, so raw length alone
        // does not decide validity.
        type(activity, "admin", " abcd ");
        assertEquals(activity.getString(R.string.invalid_password), password.getError().toString());
        assertFalse(login.isEnabled());

        type(activity, "admin", "abcde");
        assertTrue(login.isEnabled());
    }

    @Test
    public void rightPinOpensAdminControlsAndCloses() throws Exception {
        // The typed PIN must equal this stored value; every test types admin as the username.
        setConfig("app_AdminPin", "24680");
        LoginActivity activity = launch();
        type(activity, "admin", "24680");
        activity.findViewById(R.id.login).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminControlsActivity.class.getName(), next.getComponent().getClassName());
        // On success the login screen finishes as well as starting the next one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinShowsLoginFailedAndCloses() throws Exception {
        setConfig("app_AdminPin", "24680");
        LoginActivity activity = launch();
        type(activity, "admin", "13579");
        activity.findViewById(R.id.login).performClick();

        // A wrong PIN also finishes the activity, so a retry needs a new launch.
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyPinNeverMatchesEvenThroughDone() throws Exception {
        // No app_AdminPin set (the shipped default is empty); Done skips the form validation.
        LoginActivity activity = launch();
        // An empty password fails validation and keeps the button off, so the test submits through
        // the IME Done action instead.
        type(activity, "admin", "");
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // With no stored PIN, the empty entry still yields login_failed, so an unset PIN never
        // opens the controls.
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightPinWithoutControlsUiOnlyCloses() throws Exception {
        setConfig("app_AdminPin", "24680");
        // With none, the controls screen is not opened; the default for this key is controls, as
        // FieldXLibraryTest shows.
        setConfig("app_ShowAppUI", "none");
        LoginActivity activity = launch();
        type(activity, "admin", "24680");
        activity.findViewById(R.id.login).performClick();

        // The PIN was right, yet nothing starts; the activity still finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
