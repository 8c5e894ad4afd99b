package com.ralnomex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登录 / 注册对话框；请求进行中两个按钮都不可用。 */
@Composable
internal fun LoginDialogContent(
    scope: CoroutineScope,
    isLoggedIn: MutableState<Boolean>,
    username: MutableState<String>,
    showLoginDialog: MutableState<Boolean>,
    loginError: MutableState<String>,
    loginLoading: MutableState<Boolean>,
) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    val submit = { register: Boolean ->
        loginError.value = ""
        loginLoading.value = true
        scope.launch {
            if (register) registerAndSave(user, pass, isLoggedIn, username, showLoginDialog, loginError, loginLoading)
            else loginAndSave(user, pass, isLoggedIn, username, showLoginDialog, loginError, loginLoading)
        }
    }
    // A fixed width: full-width fields in a dialog sized by its content never settle.
    Column(Modifier.width(300.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("账号", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        if (loginError.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(loginError.value, color = Color(0xFFFF8A80), fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row {
            TextButton(onClick = { submit(true) }, enabled = !loginLoading.value) { Text("注册", color = accent2) }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { submit(false) }, enabled = !loginLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) { Text("登录") }
        }
    }
}
