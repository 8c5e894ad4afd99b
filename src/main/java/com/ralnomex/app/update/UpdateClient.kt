package com.ralnomex.app.update

import com.ralnomex.app.auth.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** 更新接口：服务器根目录下的 ver.json 与 APK 文件。 */
object UpdateClient {
    /**
     * Keys the Manifest class does not declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 拉取并解析 ver.json，失败时返回 null。 */
    suspend fun fetchManifest(): Manifest? = withContext(Dispatchers.IO) {
        runCatching { json.decodeFromString<Manifest>(URL(resolveDownloadUrl("ver.json")).readText()) }.getOrNull()
    }

    /** 相对地址按服务器根目录补全，绝对地址原样返回。 */
    fun resolveDownloadUrl(url: String): String = URI(Server.url + "/").resolve(url).toString()

    /** total 为服务器给出的长度，未给出时为 -1。 */
    suspend fun download(url: String, target: File, onProgress: (downloaded: Long, total: Long) -> Unit) =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Read before the body is opened. When there is no length header it is -1, and that -1
            // is passed on unchanged to every onProgress call.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Runs on the IO thread, so a caller that updates UI state must switch
                        // threads itself.
                        onProgress(done, total)
                    }
                }
            }
        }
}
