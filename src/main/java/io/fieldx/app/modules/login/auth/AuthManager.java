/*
 * Process-wide singleton: login passes through to PinLoginService and, only on success, keeps the
 * returned user, which isLoggedIn then reports.
 */
package io.fieldx.app.modules.login.auth;

import android.content.Context;

import io.fieldx.app.modules.login.auth.model.User;

/**
 * Runs logins through its login service and remembers the signed-in user for the process.
 */
public class AuthManager {

    private static AuthManager instance;

    private final PinLoginService service;
    /**
     * Only ever set, never cleared; a failed later login leaves the earlier user signed in.
     */
    private User user;

    private AuthManager(PinLoginService service) {
        this.service = service;
    }

    /**
     * The service given on the first call is kept; later calls return the same manager.
     */
    public static synchronized AuthManager getInstance(PinLoginService service) {
        // Synchronized so two first callers cannot create two managers.
        if (instance == null) {
            instance = new AuthManager(service);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public LoginResult<User> login(Context ctx, String username, String password) {
        LoginResult<User> result = service.login(ctx, username, password);
        if (result instanceof LoginResult.Success) {
            user = ((LoginResult.Success<User>) result).getData();
        }
        return result;
    }
}
