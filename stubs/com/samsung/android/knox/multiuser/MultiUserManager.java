// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.multiuser;

import android.os.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Multi-user settings; each holds what it was last set to. */
public class MultiUserManager {

    private static final Map<String, Boolean> STATE = new ConcurrentHashMap<>();

    public boolean multipleUsersSupported() {
        return UserManager.supportsMultipleUsers();
    }

    /**
     * Each allow call here only stores the value and answers true; no user setting on the device
     * changes.
     */
    public boolean allowMultipleUsers(boolean allow) {
        STATE.put("multipleUsers", allow);
        return true;
    }

    public boolean allowUserCreation(boolean allow) {
        STATE.put("userCreation", allow);
        return true;
    }

    public boolean allowUserRemoval(boolean allow) {
        STATE.put("userRemoval", allow);
        return true;
    }
}
