package testutil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Robolectric's DevicePolicyManager stores addUserRestriction/clearUserRestriction in UserManager
 * but answers getUserRestrictions(admin) with an empty bundle; on a device it gives the admin's
 * restrictions. This shadow answers with the user's restrictions, which the admin set.
 */
@Implements(DevicePolicyManager.class)
public class ShadowUserRestrictionsDpm extends ShadowDevicePolicyManager {

    @Implementation
    protected Bundle getUserRestrictions(ComponentName admin) {
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
    }
}
