/*
 * Tests UpdateClient against a StandInServer that serves files from a temporary folder. Before
 * each test the server's base address is placed in the ralnomex.server property, which the tests
 * expect the client to use. The tests cover parsing the manifest, the final download progress with
 * the written bytes, and resolving relative and absolute URLs.
 */
package com.ralnomex.app.update

import com.ralnomex.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UpdateClientTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before fun start() {
        // Port 0 takes a free port, and files are served from the "site" folder.
        server = StandInServer.start(0, folder.newFolder("site"))
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("ralnomex.server", base)
    }

    @After fun stop() = server.stop(0)

    @Test fun manifestFetchedAndRead() {
        // The unknown key "extra" must be ignored. Fields that are absent parse as null, including
        // gray in the versions entry.
        File(folder.root, "site/ver.json").writeText(
            """{"latest":{"version":"1.2.0","changelog":["修复","新增"],"url":"app-1.2.0.apk",
               "gray":{"enabled":true,"percent":30},"extra":1},"versions":[{"version":"1.1.0"}]}"""
        )
        val m = runBlocking { UpdateClient.fetchManifest() }!!
        val latest = m.latest!!
        assertEquals("1.2.0", latest.version)
        assertEquals(listOf("修复", "新增"), latest.changelog)
        assertEquals(GrayConfig(true, 30), latest.gray)
        assertNull(latest.min_supported)
        assertNull(latest.force_above)
        assertNull(m.versions.single().gray)
    }

    @Test fun downloadReportsProgressToFileSize() {
        // Byte values cycle through 0 to 255, so any misplaced or missing chunk changes the
        // content.
        val bytes = ByteArray(300_000) { it.toByte() }
        File(folder.root, "site/app.apk").writeBytes(bytes)
        val target = folder.newFile("out.apk")
        // Holds the last (downloaded, total) pair the callback reported.
        var last = 0L to 0L
        runBlocking { UpdateClient.download(UpdateClient.resolveDownloadUrl("app.apk"), target) { d, t -> last = d to t } }
        // The final report must give the full size for both values.
        assertEquals(bytes.size.toLong() to bytes.size.toLong(), last)
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test fun relativeAndAbsoluteUrlsResolved() {
        // A relative name is joined to the base with a slash, and an absolute URL is kept
        // unchanged.
        assertEquals("$base/app-1.2.0.apk", UpdateClient.resolveDownloadUrl("app-1.2.0.apk"))
        assertEquals("https://example.com/a.apk", UpdateClient.resolveDownloadUrl("https://example.com/a.apk"))
    }
}
