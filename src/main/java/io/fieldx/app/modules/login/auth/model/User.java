package io.fieldx.app.modules.login.auth.model;

/**
 * The signed-in user of the app's own sign-in screen.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
