// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2core;

import java.util.Map;

/** Key/value strings carried by a request; reads through to the map it was given. */
public class Extras {

    private final Map<String, String> data;

    public Extras(Map<String, String> data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        String value = data.get(key);
        return value != null ? value : defaultValue;
    }
}
