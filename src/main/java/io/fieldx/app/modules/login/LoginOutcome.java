/*
 * Result of a login attempt: either an AuthToken on success or a string resource id for the error,
 * with the other field left null.
 */
package io.fieldx.app.modules.login;

class LoginOutcome {
    private AuthToken token;
    private Integer errorResId;

    LoginOutcome(Integer errorResId) {
        this.errorResId = errorResId;
    }

    LoginOutcome(AuthToken token) {
        this.token = token;
    }

    Integer getErrorResId() {
        return errorResId;
    }

    AuthToken getToken() {
        return token;
    }
}
