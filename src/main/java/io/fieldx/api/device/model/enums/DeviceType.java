/*
 * Int device-type codes that lint checks through IntDef. The values do not follow declaration
 * order, since PHABLET is 2 and TABLET is 3.
 */
package io.fieldx.api.device.model.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@IntDef({DeviceType.WATCH, DeviceType.PHONE, DeviceType.TABLET, DeviceType.PHABLET, DeviceType.TV})

public @interface DeviceType {
    int WATCH = 0;
    int PHONE = 1;
    int TABLET = 3;
    int PHABLET = 2;
    int TV = 4;
}
