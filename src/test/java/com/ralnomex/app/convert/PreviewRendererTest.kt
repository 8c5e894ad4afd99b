/*
 * Robolectric tests of PreviewRenderer.render that inspect the pixel colours of the bitmap it
 * returns. Each test first loads StructureConverter's data from the application context. They
 * check that every column of a small structure shows, that only sampled columns show once it is
 * large, and that the top visible block sets the colour.
 */
package com.ralnomex.app.convert

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewRendererTest {
    @Before fun load() = StructureConverter.load(ApplicationProvider.getApplicationContext())

    /**
     * Copies all pixels, row by row, into an array of ARGB ints.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    /** A row along x alternating red and blue wool. */
    private fun stripes(n: Int) = CommonStructure(intArrayOf(n, 1, 1)).apply {
        // Even x gets red wool and odd x gets blue, so sampled columns can be told apart by
        // colour.
        repeat(n) { setBlock(it, 0, 0, Block(if (it % 2 == 0) "minecraft:red_wool" else "minecraft:blue_wool")) }
    }

    @Test fun everyColumnIsDrawnUntilTheStructureIsTooBig() {
        // Pixels with alpha 0 are background. With 4 columns, both red-dominant and blue-dominant
        // pixels must be drawn.
        val small = PreviewRenderer.render(stripes(4)).pixels().filter { Color.alpha(it) != 0 }
        assertTrue(small.any { Color.blue(it) > Color.red(it) } && small.any { Color.red(it) > Color.blue(it) })
        // 512 columns: every second one is sampled, so only the red (even) columns show.
        val big = PreviewRenderer.render(stripes(512))
        val drawn = big.pixels().filter { Color.alpha(it) != 0 }
        // Only red columns may show, and something must still be drawn.
        assertTrue(drawn.isNotEmpty() && drawn.none { Color.blue(it) > Color.red(it) })
        // The width of the preview stays capped even at 512 columns.
        assertTrue(big.width <= 1024)
    }

    @Test fun topFaceHasTheTopBlocksColourAndAirIsSkipped() {
        // A one-block column, from the bottom up: dirt, grass, then two air.
        val s = CommonStructure(intArrayOf(1, 4, 1)).apply {
            setBlock(0, 0, 0, Block("minecraft:dirt")); setBlock(0, 1, 0, Block("minecraft:grass_block"))
            setBlock(0, 2, 0, Block("minecraft:air")); setBlock(0, 3, 0, Block("minecraft:air"))
        }
        val pixels = PreviewRenderer.render(s).pixels()
        // The exact grass colour must appear, since grass is the highest non-air block. Dirt below
        // it must not show, and transparent pixels remain where nothing was drawn.
        assertTrue(BlockColors.resolveArgb("minecraft:grass_block", emptyMap()) in pixels)
        assertFalse(BlockColors.resolveArgb("minecraft:dirt", emptyMap()) in pixels)
        assertTrue(Color.TRANSPARENT in pixels)
    }
}
