/*
 * Closed result type for logins.
 */
package io.fieldx.app.modules.login.auth;

/**
 * Outcome of a login: a Success carrying the signed-in data, or an Error.
 */
public abstract class LoginResult<T> {

    /**
     * The private constructor allows only the nested Success and Error as subclasses, so
     * instanceof checks cover every case.
     */
    private LoginResult() {
    }

    public static final class Success<T> extends LoginResult<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public static final class Error<T> extends LoginResult<T> {
    }
}
