// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.restriction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Phone restrictions; each setting holds what it was last set to (all allowed at first). */
public class PhoneRestrictionPolicy {

    private static final Map<String, Boolean> STATE = new ConcurrentHashMap<>();

    private static boolean set(String key, boolean value) {
        STATE.put(key, value);
        return true;
    }

    /**
     * Every setter here only records the value and answers true, so no call or message is blocked.
     */
    public boolean setEmergencyCallOnly(boolean enable) {
        return set("emergencyCallOnly", enable);
    }

    public boolean allowIncomingSms(boolean allow) {
        return set("incomingSms", allow);
    }

    public boolean allowOutgoingSms(boolean allow) {
        return set("outgoingSms", allow);
    }

    public boolean isOutgoingSmsAllowed() {
        return !Boolean.FALSE.equals(STATE.get("outgoingSms"));
    }

    public boolean allowIncomingMms(boolean allow) {
        return set("incomingMms", allow);
    }

    public boolean allowOutgoingMms(boolean allow) {
        return set("outgoingMms", allow);
    }
}
