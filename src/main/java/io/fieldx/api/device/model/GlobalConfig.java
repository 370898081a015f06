/*
 * One key/value pair; GlobalConfigDao stores it under its key.
 */
package io.fieldx.api.device.model;

/**
 * One app configuration entry (an "app_..." key and its value).
 */
public class GlobalConfig {
    public String key;
    public String value;

    public GlobalConfig(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
