/*
 * Holds the result of a successful login; the constructor discards the name passed in.
 */
package io.fieldx.app.modules.login;

class AuthToken {
    AuthToken(String name) {
    }
}
