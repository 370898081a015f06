/*
 * Collects a username and password and logs in through LoginViewModel. Text changes in either
 * field push both values to onFormInputChanged, and the resulting LoginFormState enables the login
 * button and sets field errors. The button or the keyboard's done action calls login. The
 * resulting LoginOutcome shows an error toast or, for a token, opens AdminControlsActivity when
 * the app_ShowAppUI config says controls. Either way the activity then sets RESULT_OK and
 * finishes.
 */
package io.fieldx.app.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import io.fieldx.app.devices.R;
import io.fieldx.app.modules.admin.AdminControlsActivity;
import io.fieldx.lib.FieldXLibrary;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends AppCompatActivity {

    private LoginViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The factory supplies the PIN-based AuthManager, since LoginViewModel has no no-argument
        // constructor.
        viewModel = ViewModelProviders.of(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        final EditText usernameInput = findViewById(R.id.username);
        final EditText passwordInput = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final ProgressBar loadingBar = findViewById(R.id.loading);

        //noinspection Convert2MethodRef
        viewModel.getFormState().observe(this, formState -> {
            if (formState == null) {
                return;
            }
            loginButton.setEnabled(formState.isDataValid());
            if (formState.getUsernameError() != null) {
                usernameInput.setError(getString(formState.getUsernameError()));
            }
            if (formState.getPasswordError() != null) {
                passwordInput.setError(getString(formState.getPasswordError()));
            }
        });

        //noinspection Convert2MethodRef
        viewModel.getLoginResult().observe(this, loginResult -> {
            if (loginResult == null) {
                return;
            }
            // Hiding the bar here covers both outcomes; the done-key path never showed it.
            loadingBar.setVisibility(View.GONE);
            if (loginResult.getErrorResId() != null) {
                showToast(loginResult.getErrorResId());
            }
            if (loginResult.getToken() != null) {
                openAdminControls();
            }
            // RESULT_OK and finish also run after a failure, so a failed attempt closes the screen
            // after the toast.
            setResult(RESULT_OK);
            finish();
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are passed on every change, so validation always sees the current
                // pair rather than only the edited field.
                viewModel.onFormInputChanged(
                        usernameInput.getText().toString(),
                        passwordInput.getText().toString());
            }
        };
        usernameInput.addTextChangedListener(afterTextChangedListener);
        passwordInput.addTextChangedListener(afterTextChangedListener);
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.login(getApplicationContext(),
                        usernameInput.getText().toString(),
                        passwordInput.getText().toString());
            }
            // Returning false leaves the event unconsumed, so the keyboard's default handling for
            // the action still runs.
            return false;
        });

        loginButton.setOnClickListener(v -> {
            loadingBar.setVisibility(View.VISIBLE);
            viewModel.login(getApplicationContext(), usernameInput.getText().toString(),
                    passwordInput.getText().toString());
        });
    }

    private void openAdminControls() {
        // StringUtils.equals is null-safe, so a missing config value simply skips opening the
        // controls.
        if (StringUtils.equals(FieldXLibrary.getConfigString(this, "app_ShowAppUI"), "controls")) {
            startActivity(new Intent(LoginActivity.this, AdminControlsActivity.class));
        }
    }

    /**
     * The Integer is a string resource id; it unboxes to Toast.makeText's resource-id overload.
     */
    private void showToast(Integer message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
