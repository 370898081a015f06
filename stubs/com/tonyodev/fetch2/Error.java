// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

/** Why a download or an enqueue failed. */
public enum Error {
    /**
     * Only a few of the library's error values exist here.
     */
    UNKNOWN(-1), NO_NETWORK_CONNECTION(1), HTTP_NOT_FOUND(2), REQUEST_NOT_SUCCESSFUL(3), UNKNOWN_IO_ERROR(4),
    INVALID_CONTENT_HASH(5), FILE_NOT_CREATED(6), FETCH_INSTANCE_IS_CLOSED(7);

    private final int value;

    Error(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
