// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.kiosk;

/** Settings of a kiosk session. */
public class KioskSetting {
}
