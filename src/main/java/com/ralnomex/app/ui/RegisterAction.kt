/*
 * Registers the account on Dispatchers.IO and writes the result into the shared Compose states,
 * saving the session and hiding the dialog only when the response carries a user.
 */
package com.ralnomex.app.ui

import androidx.compose.runtime.MutableState
import com.ralnomex.app.App
import com.ralnomex.app.auth.AuthClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerAndSave(
    user: String,
    pass: String,
    isLoggedIn: MutableState<Boolean>,
    username: MutableState<String>,
    showLoginDialog: MutableState<Boolean>,
    loginError: MutableState<String>,
    loginLoading: MutableState<Boolean>,
) {
    try {
        val resp = withContext(Dispatchers.IO) { AuthClient.register(user, pass) }
        // ok alone is not enough; resp.user must also be non-null before the session is saved.
        if (resp.ok && resp.user != null) {
            AuthClient.saveSession(App.context, resp.token, resp.user)
            isLoggedIn.value = true
            username.value = resp.user.username
            showLoginDialog.value = false
        } else {
            loginError.value = resp.message.ifBlank { "注册失败" }
        }
    } catch (e: Exception) {
        // Shows the exception's message, or the fixed fallback text when that message is null.
        loginError.value = "网络错误：${e.message ?: "无法连接服务器"}"
    } finally {
        loginLoading.value = false
    }
}
