/*
 * Any username is accepted: only the password is compared, and the given username becomes the
 * user's name on success.
 */
package io.fieldx.app.modules.login.auth;

import android.content.Context;

import io.fieldx.app.modules.login.auth.model.User;
import io.fieldx.lib.FieldXLibrary;

/**
 * Checks the password against the admin pin ("app_AdminPin") on the calling thread. An empty pin
 * never matches.
 */
public class PinLoginService {

    public LoginResult<User> login(Context ctx, String username, String password) {
        String pin = FieldXLibrary.getConfigString(ctx, "app_AdminPin");
        // getConfigString returns "" when app_AdminPin is neither stored nor shipped, so the empty
        // check is what rejects every password then.
        if (!pin.isEmpty() && pin.equals(password)) {
            return new LoginResult.Success<>(new User(username));
        }
        return new LoginResult.Error<>();
    }
}
