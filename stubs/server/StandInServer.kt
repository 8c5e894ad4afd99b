// Stand-in for the app's sign-in service and update server (not part of the app): an HTTP server on
// 127.0.0.1 that keeps users in memory and serves ver.json and APK files from a folder.
// Start: mvn -q compile exec:java -Dexec.mainClass=com.ralnomex.stubs.StandInServerKt -Dexec.arguments=8787,<folder>
package com.ralnomex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object StandInServer {
    /** port 0 picks a free port; read it back from the returned server's address. */
    fun start(port: Int, folder: File): HttpServer {
        val passwords = ConcurrentHashMap<String, String>()
        val created = ConcurrentHashMap<String, Long>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Both refuse a blank user name or password, as a sign-in service does.
        fun account(path: String, handle: (user: String, pass: String) -> JsonObject) = server.createContext(path) { ex ->
            val (user, pass) = credentials(ex)
            reply(ex, if (user.isBlank() || pass.isBlank()) fail("用户名和密码不能为空") else handle(user, pass))
        }
        account("/api/register") { user, pass ->
            if (passwords.putIfAbsent(user, pass) != null) fail("用户名已被占用")
            else {
                created[user] = System.currentTimeMillis() / 1000
                success(user, created.getValue(user))
            }
        }
        account("/api/login") { user, pass ->
            if (passwords[user] == pass) success(user, created.getValue(user)) else fail("用户名或密码错误")
        }
        server.createContext("/") { ex ->
            val file = File(folder, ex.requestURI.path.removePrefix("/"))
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.start()
        return server
    }

    private fun credentials(ex: HttpExchange): Pair<String, String> {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        return body.getValue("username").jsonPrimitive.content to body.getValue("password").jsonPrimitive.content
    }

    private fun success(user: String, createdAt: Long) = buildJsonObject {
        put("ok", true)
        put("token", UUID.randomUUID().toString())
        putJsonObject("user") { put("username", user); put("nickname", user); put("created_at", createdAt) }
        put("message", "")
    }

    private fun fail(message: String) = buildJsonObject { put("ok", false); put("message", message) }

    private fun reply(ex: HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** args: port folder */
fun main(args: Array<String>) {
    StandInServer.start(args[0].toInt(), File(args[1]))
    println("stand-in server on http://127.0.0.1:${args[0]}/ serving ${File(args[1]).absolutePath}")
}
