/*
 * Checked exception that carries only a message; Keep preserves it through code shrinking.
 */
package io.fieldx.api.exceptions;

import androidx.annotation.Keep;

@Keep
public class FieldXException extends Exception {
    @Keep
    public FieldXException(String message) {
        super(message);
    }
}
