package com.ralnomex.app.auth

import kotlinx.serialization.Serializable

/** 用户信息 */
@Serializable
data class UserInfo(
    val username: String = "",
    val nickname: String = "",
    val created_at: Long = 0
)
