package com.ralnomex.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.ralnomex.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountAndUpdateTest {
    /**
     * Order 0, because the server is handed this folder's root as its site.
     */
    @get:Rule(order = 0) val site = TemporaryFolder()
    @get:Rule(order = 1) val server = object : ExternalResource() {
        lateinit var http: HttpServer
        override fun before() {
            // The port is taken from the running server's address rather than assumed.
            http = StandInServer.start(0, site.root)
            System.setProperty("ralnomex.server", "http://127.0.0.1:${http.address.port}")
        }
        // A delay of 0 stops the server without waiting for exchanges still in flight.
        override fun after() = http.stop(0)
    }
    /**
     * Order 2, so the activity starts only after the server address is set.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences("ralnomex", 0)
    /**
     * Matches substrings, so text embedded in a longer label counts. Returns false instead of
     * throwing when nothing matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Throws if the text has not appeared after 20 seconds, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * Replaces the field's whole content, so typing "pw" after "wrong" leaves only "pw".
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Destroys and rebuilds the activity while keeping its preferences, which reruns the start-up
     * logic.
     */
    private fun restart() = rule.activityRule.scenario.recreate()

    /** Serves [latest] as the manifest's latest version and starts the app again. */
    private fun restartWith(latest: String) {
        File(site.root, "ver.json").writeText("""{"latest":$latest}""")
        restart()
    }

    /** The check at start takes milliseconds on loopback, so no dialog within three seconds means none. */
    private fun assertNoUpdateDialog() = assertTrue(runCatching { rule.waitUntil(3_000) { shown("v1.1.0") } }.isFailure)

    /**
     * Covers registering, a refused login after a restart, and a successful login that must store
     * a different token.
     */
    @Test fun registerLogInAndStayLoggedInAfterRestart() {
        rule.onNodeWithText("登录 / 注册").performClick()
        type("用户名", "alice")
        type("密码", "pw")
        rule.onNodeWithText("注册").performClick()
        // The dialog counts as closed once the password label is gone.
        rule.waitUntil(20_000) { !shown("密码") }
        rule.onNodeWithText("alice").assertExists()
        restart()
        // The user name is still shown after the restart, and tapping it brings back the login
        // fields.
        rule.onNodeWithText("alice").performClick()
        type("用户名", "alice")
        type("密码", "wrong")
        rule.onNodeWithText("登录").performClick()
        waitFor("用户名或密码错误")
        // Captured after the failed attempt, so the final assertion shows that only the successful
        // login replaced the token.
        val token = prefs.getString("token", null)
        type("密码", "pw")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(20_000) { !shown("密码") }
        rule.onNodeWithText("alice").assertExists()
        assertNotEquals(token, prefs.getString("token", null))
    }

    @Test fun newerVersionShownAndSkipKeptOnNextStart() {
        // A size of 2048 bytes is expected to be shown as 2048 / 1024 = "2.0 KB" in the version
        // line.
        restartWith("""{"version":"1.1.0","name":"春季版","size":2048,"changelog":["新增结构预览","修复导入"]}""")
        waitFor("v1.1.0 · 春季版 · 2.0 KB")
        rule.onNodeWithText("发现新版本").assertExists()
        rule.onNodeWithText("• 新增结构预览").assertExists()
        rule.onNodeWithText("• 修复导入").assertExists()
        rule.onNodeWithText("跳过").performClick()
        // Skipping stores the offered version under skip_version.
        assertEquals("1.1.0", prefs.getString("skip_version", null))
        rule.onNodeWithText("发现新版本").assertDoesNotExist()
        restart()
        // On the next start, the same skipped version must not bring the dialog back.
        assertNoUpdateDialog()
    }

    @Test fun versionOutsideGrayRolloutNotShown() {
        // The bucket is set before the restart so the start-up check reads it. The test expects
        // bucket 40 to fall outside a 40 percent rollout.
        prefs.edit().putInt("gray_bucket", 40).commit()
        restartWith("""{"version":"1.1.0","gray":{"enabled":true,"percent":40}}""")
        assertNoUpdateDialog()
    }

    @Test fun belowMinSupportedForcesDialogWithoutSkipOrClose() {
        // The offered version is preset as skipped, to show that a forced update ignores
        // skip_version.
        prefs.edit().putString("skip_version", "1.1.0").commit()
        // min_supported is expected to be above the running app's version. missing.apk is absent
        // from the site, so the download fails.
        restartWith("""{"version":"1.1.0","min_supported":"1.0.1","url":"missing.apk"}""")
        waitFor("需要更新")
        rule.onNodeWithText("跳过").assertDoesNotExist()
        rule.onNodeWithText("下载更新").performClick()
        waitFor("重试")
        // Even after the failure, a forced dialog offers no way to close it.
        rule.onNodeWithText("关闭").assertDoesNotExist()
    }

    @Test fun wrongChecksumRetriedThenDownloadCheckedAndInstallerStarted() {
        // 300,000 bytes in a repeating 0..255 pattern, because toByte wraps past 127.
        val apk = ByteArray(300_000) { it.toByte() }
        // Lowercase hex digest, two characters per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Only the first 1000 bytes are served at first, so the first download's checksum cannot
        // match.
        File(site.root, "app.apk").writeBytes(apk.copyOf(1000))
        restartWith("""{"version":"1.1.0","url":"app.apk","sha256":"$sha"}""")
        waitFor("下载更新")
        rule.onNodeWithText("下载更新").performClick()
        waitFor("SHA256 校验失败")
        // The full file is served for the retry.
        File(site.root, "app.apk").writeBytes(apk)
        rule.onNodeWithText("重试").performClick()
        waitFor("下载完成，SHA256 校验通过")
        // The checked download is kept at update.apk in the app's files dir.
        assertArrayEquals(apk, File(rule.activity.filesDir, "update.apk").readBytes())
        // FileProvider caches its roots statically, but each Robolectric test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        rule.onNodeWithText("立即安装").performClick()
        // Robolectric records the started install intent instead of launching anything.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The install button disappears once the installer has been started.
        rule.onNodeWithText("立即安装").assertDoesNotExist()
    }
}
