/*
 * Holds restriction data under string keys in a map that starts empty.
 */
package io.fieldx.api.device.model.restrictions;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

@Keep
public class FinalDeviceRestriction {
    public Map<String,DeviceRestrictionData> always = new HashMap<>();
}
