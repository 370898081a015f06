/*
 * Read-only holder of a user's username and display name; the class offers no way to set them.
 */
package io.fieldx.api.device.model;

/**
 * A user signed in through the management server.
 */
public class FieldXUser {
    private String username;
    private String name;

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }
}
