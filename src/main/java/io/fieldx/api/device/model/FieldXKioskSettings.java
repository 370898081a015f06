/*
 * Carries a set of kiosk toggles as public Boolean fields; being boxed, each one can be null, a
 * third state besides true and false.
 */
package io.fieldx.api.device.model;

import androidx.annotation.Keep;

@Keep
public class FieldXKioskSettings {
    @Keep
    public Boolean homeKey;
    @Keep
    public Boolean taskManager;
    @Keep
    public Boolean settingsChanges;
    @Keep
    public Boolean wipeRecentTasks;
    @Keep
    public Boolean statusBarExpansion;
    @Keep
    public Boolean hideSystemBar;
    @Keep
    public Boolean allowHardwareKeys;
    @Keep
    public Boolean smartClip;
    @Keep
    public Boolean airCommand;
    @Keep
    public Boolean multiWindow;
    @Keep
    public Boolean hideNavigationBar;
    @Keep
    public Boolean clearAllNotifications;
    @Keep
    public Boolean hideStatusBar;
    @Keep
    public Boolean airView;
}
