/*
 * IOException subtype constructed from an integer code and a message string.
 */
package io.fieldx.api.exceptions;

import java.io.IOException;

public class FieldXIoException extends IOException {
    public FieldXIoException(final int code, final String message) {
        super(message);
    }
}
