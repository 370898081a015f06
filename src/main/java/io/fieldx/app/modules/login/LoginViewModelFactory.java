/*
 * Builds LoginViewModel with the PIN-based AuthManager for ViewModelProviders. A requested class
 * that is neither LoginViewModel nor one of its supertypes throws IllegalArgumentException.
 */
package io.fieldx.app.modules.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import io.fieldx.app.modules.login.auth.AuthManager;
import io.fieldx.app.modules.login.auth.PinLoginService;

public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(AuthManager.getInstance(new PinLoginService()));
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
