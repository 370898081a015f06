/*
 * Wraps one policy's entries; the list starts empty rather than null, and @Keep stops shrinking
 * from removing the class.
 */
package io.fieldx.api.device.model.restrictions;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * One restriction policy: the entries it sets.
 */
@Keep
public class DeviceRestriction {
    private List<DeviceRestrictionData> restrictions = new ArrayList<>();

    public List<DeviceRestrictionData> getRestrictions() {
        return restrictions;
    }
}
