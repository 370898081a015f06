/*
 * Read-only snapshot of login form validation: string resource ids for a username or password
 * error, and whether the input is valid. The error constructor always marks the data invalid, and
 * the boolean constructor carries no errors.
 */
package io.fieldx.app.modules.login;

class LoginFormState {
    private boolean dataValid;
    private Integer usernameError;
    private Integer passwordError;

    LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.dataValid = false;
    }

    LoginFormState(boolean dataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.dataValid = dataValid;
    }

    Integer getPasswordError() {
        return passwordError;
    }

    Integer getUsernameError() {
        return usernameError;
    }

    boolean isDataValid() {
        return dataValid;
    }
}
