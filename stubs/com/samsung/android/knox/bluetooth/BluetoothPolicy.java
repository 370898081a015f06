// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.bluetooth;

/** Bluetooth policy; holds what it was last set to. */
public class BluetoothPolicy {

    /**
     * Only stores the flag; outgoing Bluetooth calls stay possible.
     */
    private static volatile boolean outgoingCallsAllowed = true;

    public boolean allowOutgoingCalls(boolean allow) {
        outgoingCallsAllowed = allow;
        return true;
    }
}
