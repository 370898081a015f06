/*
 * Public fields hold one restriction entry; @Keep stops shrinking from removing or renaming the
 * class.
 */
package io.fieldx.api.device.model.restrictions;

import androidx.annotation.Keep;

/**
 * One restriction entry. type is a RestrictionType key; status is "ON"/"OFF" for switches and value
 * holds the rest. A timed entry applies only between f and t (milliseconds after the start of the
 * day).
 */
@Keep
public class DeviceRestrictionData {
    public String type;
    public String value;
    public String status;
    public boolean timed;
    public long f;
    public long t;

    @Override
    public String toString() {
        // Window bounds are printed only for timed entries, e.g. type[status=ON, value=x, from=0,
        // to=3600000].
        return type + "[status=" + status + ", value=" + value + (timed ? ", from=" + f + ", to=" + t : "") + "]";
    }
}
