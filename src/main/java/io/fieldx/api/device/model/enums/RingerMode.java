/*
 * Int ringer codes that lint enforces through IntDef: 0 is silent, 1 is normal and 2 is vibrate.
 */
package io.fieldx.api.device.model.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@IntDef({RingerMode.SILENT, RingerMode.NORMAL, RingerMode.VIBRATE})
public @interface RingerMode {
    int SILENT = 0;
    int NORMAL = 1;
    int VIBRATE = 2;
}
