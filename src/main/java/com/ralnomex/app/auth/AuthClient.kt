package com.ralnomex.app.auth

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

/** 账号接口：POST /api/login、/api/register，会话存于 SharedPreferences "ralnomex"。 */
object AuthClient {
    private val json = Json { ignoreUnknownKeys = true }

    fun login(user: String, pass: String): AuthResponse = post("/api/login", user, pass)

    fun register(user: String, pass: String): AuthResponse = post("/api/register", user, pass)

    fun saveSession(context: Context, token: String, user: UserInfo) {
        context.getSharedPreferences("ralnomex", 0).edit()
            .putString("token", token).putString("user", json.encodeToString(user)).apply()
    }

    /** 已保存的登录用户，未登录时为 null。 */
    fun loadSession(context: Context): UserInfo? {
        val prefs = context.getSharedPreferences("ralnomex", 0)
        if (prefs.getString("token", null).isNullOrEmpty()) return null
        return prefs.getString("user", null)?.let { json.decodeFromString<UserInfo>(it) }
    }

    private fun post(path: String, user: String, pass: String): AuthResponse {
        val conn = URL(Server.url + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(json.encodeToString(mapOf("username" to user, "password" to pass)).toByteArray()) }
        return json.decodeFromString(conn.inputStream.use { it.readBytes().decodeToString() })
    }
}
