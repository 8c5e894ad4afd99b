/*
 * Robolectric Compose tests of the main screen's pick, inspect, preview and convert flow. Inputs
 * are real .mcstructure files written to the activity's files dir and shared as content URIs
 * through the app's FileProvider authority. They are returned to the app by dispatching straight
 * into the activity result registry, so no picker ever runs. The tests check the semantics tree, a
 * drawn bitmap of the preview dialog, and the converted files left in the cache dir.
 */
package com.ralnomex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.ralnomex.app.convert.Block
import com.ralnomex.app.convert.BlockColors
import com.ralnomex.app.convert.CommonStructure
import com.ralnomex.app.convert.MCSTRUCTURE
import com.ralnomex.app.convert.StructureConverter
import com.ralnomex.app.convert.StructureInfoExtractor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A row of [n] gold blocks written as .mcstructure into the app's files. */
    private fun structure(name: String, n: Int = 7): File {
        // Size n by 1 by 1, so the blocks form a row along x.
        val s = CommonStructure(intArrayOf(n, 1, 1))
        repeat(n) { s.setBlock(it, 0, 0, Block("minecraft:gold_block")) }
        // Returned so the caller can pass it straight to pick.
        return File(rule.activity.filesDir, name).apply { writeBytes(MCSTRUCTURE.encode(s, true)) }
    }

    /** Taps the pick button and answers the picker through the activity's result registry. */
    private fun pick(vararg files: File) {
        rule.onNodeWithText("选择文件").performClick()
        // The picker launch is only recorded, but its request code is needed to deliver the
        // result.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.requestCode
        // FileProvider caches its roots statically, but each Robolectric test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Content URIs of the kind a real picker would return, one per file and in argument order.
        val uris = files.map { FileProvider.getUriForFile(rule.activity, "com.ralnomex.app.fileprovider", it) }
        // Delivered on the UI thread with the URI list as the result, just as if the picker had
        // returned it.
        rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(request, uris) }
        // Lets the picked files load and the list recompose before the caller asserts.
        rule.waitForIdle()
    }

    /**
     * Exact text match, unlike the substring lookups elsewhere.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun mainScreenOpens() {
        rule.onNodeWithText("选择文件").assertExists()
        // No resource-load error may be shown on a fresh start.
        rule.onNodeWithText("资源加载失败", substring = true).assertDoesNotExist()
    }

    @Test fun pickedFilesShowInListAndInfoCard() {
        pick(structure("a.mcstructure"), structure("b.mcstructure", 3))
        rule.onNodeWithText("a.mcstructure", substring = true).assertExists()
        rule.onNodeWithText("b.mcstructure", substring = true).assertExists()
        rule.onNodeWithText("MCStructure (基岩版)").assertExists()
        // 7 is both a.mcstructure's width and its gold block count.
        rule.onNodeWithText("7").assertExists()
    }

    /**
     * Native graphics, so drawing the dialog produces real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun previewDialogShowsColouredBitmap() {
        pick(structure("a.mcstructure"))
        rule.onNodeWithText("3D 预览").performClick()
        // assertExists throws while the image is absent, so it is wrapped for polling.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithContentDescription("结构 3D 预览").assertExists() }.isSuccess }
        // The preview lives in a separate dialog window, so its decor view is drawn instead of the
        // activity's.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(picture)) }
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        // At least one pixel must carry the exact colour resolved for gold_block.
        assertTrue(BlockColors.resolveArgb("minecraft:gold_block", emptyMap()) in pixels)
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithContentDescription("结构 3D 预览").assertDoesNotExist()
    }

    @Test fun chipsListTheSourcesTargets() {
        pick(structure("a.mcstructure"))
        // Every target format reported for MCSTRUCTURE must have a chip.
        StructureConverter.targetFormats("MCSTRUCTURE").forEach { rule.onNodeWithText(it).assertExists() }
        // The source format itself is not offered as a target.
        rule.onNodeWithText("MCSTRUCTURE").assertDoesNotExist()
    }

    @Test fun convertingTwoFilesWritesAndListsBoth() {
        pick(structure("a.mcstructure"), structure("b.mcstructure", 3))
        // Scrolling first, because the chip may start outside the visible area.
        rule.onNodeWithText("LITEMATIC_V1").performScrollTo().performClick()
        rule.onNodeWithText("开始转换").performScrollTo().performClick()
        // Waits until both outputs are written, since conversion finishes asynchronously.
        rule.waitUntil(20_000) { rule.activity.cacheDir.listFiles()!!.count { it.extension == "litematic" } == 2 }
        // Name order is expected to put a's output first, matching the counts 7 then 3.
        val outputs = rule.activity.cacheDir.listFiles()!!.filter { it.extension == "litematic" }.sortedBy { it.name }
        // Each output must also appear in the list on screen.
        outputs.forEach { waitFor(it.name) }
        assertEquals(listOf(7, 3), outputs.map { StructureInfoExtractor.extract(it.readBytes())!!.blockCount })
    }

    @Test fun unreadableFileShowsErrorAndRetryClearsIt() {
        // 64 bytes counting 0..63 are not a valid structure.
        pick(File(rule.activity.filesDir, "bad.mcstructure").apply { writeBytes(ByteArray(64) { it.toByte() }) })
        rule.onNodeWithText("BDX").performScrollTo().performClick()
        rule.onNodeWithText("开始转换").performScrollTo().performClick()
        waitFor("转换失败")
        rule.onNodeWithText("重试").performClick()
        // Retrying clears the shown failure.
        rule.onNodeWithText("转换失败").assertDoesNotExist()
    }
}
