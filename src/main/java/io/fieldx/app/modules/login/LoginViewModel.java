/*
 * Holds login form validation and login outcomes as LiveData that LoginActivity observes.
 * onFormInputChanged publishes a LoginFormState for each edit. login asks the injected AuthManager
 * and publishes a LoginOutcome.
 */
package io.fieldx.app.modules.login;

import android.content.Context;
import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.fieldx.app.devices.R;
import io.fieldx.app.modules.login.auth.AuthManager;
import io.fieldx.app.modules.login.auth.LoginResult;
import io.fieldx.app.modules.login.auth.model.User;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> formState = new MutableLiveData<>();
    private MutableLiveData<LoginOutcome> loginResult = new MutableLiveData<>();
    private AuthManager repository;

    LoginViewModel(AuthManager loginRepository) {
        this.repository = loginRepository;
    }

    LiveData<LoginFormState> getFormState() {
        return formState;
    }

    LiveData<LoginOutcome> getLoginResult() {
        return loginResult;
    }

    public void login(Context ctx, String username, String password) {

        // The call runs synchronously on the caller's thread, and setValue below requires the main
        // thread, which is where the activity's listeners call it.
        LoginResult<User> result = repository.login(ctx, username, password);
        if (result instanceof LoginResult.Success) {
            LoginResult.Success<User> success = (LoginResult.Success<User>) result;
            User data = success.getData();
            // Success yields a token built from the user's name; any other result maps to the
            // generic login_failed message.
            loginResult.setValue(new LoginOutcome(new AuthToken(data.getName())));
        } else {
            loginResult.setValue(new LoginOutcome(R.string.login_failed));
        }
    }

    public void onFormInputChanged(String username, String password) {
        // Checks run in order and only the first failure is reported, so a blank username with a
        // short password yields only the username error.
        if (!isUsernameValid(username)) {
            formState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            formState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            formState.setValue(new LoginFormState(true));
        }
    }

    // Accepts a valid e-mail address or any non-blank name
    private boolean isUsernameValid(String username) {
        if (username == null) {
            return false;
        }
        // An @ switches to strict e-mail matching: "bob" passes, but "bob@" fails.
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // Requires at least five non-blank characters
    private boolean isPasswordValid(String password) {
        // Length is counted after trimming: " abcd " trims to 4 characters and fails, while
        // "abcde" passes.
        return password != null && password.trim().length() >= 5;
    }
}
