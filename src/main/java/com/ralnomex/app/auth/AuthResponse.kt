package com.ralnomex.app.auth

import kotlinx.serialization.Serializable

/** 登录/注册的服务器回复 */
@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val token: String = "",
    val user: UserInfo? = null,
    val message: String = ""
)
