/*
 * Int phone radio codes that lint checks through IntDef; 0 is GSM and 2 means NONE.
 */
package io.fieldx.api.device.model.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@IntDef({PhoneType.GSM, PhoneType.CDMA, PhoneType.NONE})

public @interface PhoneType {
    int GSM = 0;
    int CDMA = 1;
    int NONE = 2;
}
