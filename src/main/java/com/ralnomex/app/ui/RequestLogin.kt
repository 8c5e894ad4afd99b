/*
 * Forwards the credentials to AuthClient.login and returns its response unchanged.
 */
package com.ralnomex.app.ui

import com.ralnomex.app.auth.AuthClient
import com.ralnomex.app.auth.AuthResponse

private suspend fun requestLogin(user: String, pass: String): AuthResponse =
    AuthClient.login(user, pass)
