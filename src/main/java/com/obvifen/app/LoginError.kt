/*
 * Closed set of login failure kinds; the email-unverified case carries an optional message and the
 * server case an integer code.
 */
package com.obvifen.app

sealed class LoginError {
    data class EmailUnverified(val message: String?) : LoginError()
    data object InvalidCredentials : LoginError()
    data object Network : LoginError()
    data class Server(val code: Int) : LoginError()
    data object SessionExpired : LoginError()
}
