/*
 * Int orientation codes that lint enforces through IntDef; 0 means PORTRAIT, so an int left at its
 * default reads as portrait, not unknown.
 */
package io.fieldx.api.device.model.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@IntDef({OrientationType.PORTRAIT, OrientationType.LANDSCAPE, OrientationType.UNKNOWN})

public @interface OrientationType {
    int PORTRAIT = 0;
    int LANDSCAPE = 1;
    int UNKNOWN = 2;
}
