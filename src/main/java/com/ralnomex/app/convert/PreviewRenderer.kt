package com.ralnomex.app.convert

import android.graphics.Bitmap
import kotlin.math.abs

/**
 * 等距视角预览：每列只画最高的非空气方块（顶面原色，左右两侧依次变暗，低于相邻列的部分更暗），
 * 结构过大时每 n 列取一列。
 */
object PreviewRenderer {
    /** 一条边最多画的列（或层）数，超出就降采样。 */
    private const val MAX_COLUMNS = 256

    fun render(structure: CommonStructure): Bitmap {
        val info = HeightInfo.fromStructure(structure)
        val sx = info.size[0]; val sz = info.size[1]
        val n = (maxOf(sx, sz, structure.size[1]) + MAX_COLUMNS - 1) / MAX_COLUMNS
        val cx = (sx + n - 1) / n; val cz = (sz + n - 1) / n; val maxH = (structure.size[1] + n - 1) / n
        // t: pixels per block step (top diamond 2t × t, one level t high); small structures get bigger tiles.
        val t = (256 / (cx + cz + maxH)).coerceIn(1, 8) * 2
        val w = (cx + cz) * t
        val h = (cx + cz - 2) * t / 2 + maxH * t + t
        val pixels = IntArray(w * h)
        // x outer, z inner is already back-to-front: tiles drawn later that overlap are nearer.
        for (i in 0 until cx) for (k in 0 until cz) {
            val x = i * n; val z = k * n
            val hs = (info.getHeight(x, z) + n - 1) / n
            if (hs == 0) continue
            val argb = structure.blockPalette.getOrNull(info.getIndex(x, z))
                ?.let { BlockColors.resolveArgb(it.name, it.states) } ?: 0xFF808080.toInt()
            val px = (i - k + cz - 1) * t
            val ground = (i + k) * t / 2 + maxH * t + t
            val py = ground - hs * t - t
            // Sides are lit only where the column rises above its tallest neighbour (its shadow).
            val lit = (info.shadowMap[x * sz + z] + n - 1) / n * t
            for (dx in 0 until 2 * t) {
                // e: how far the top diamond's edge sits below its top corner in this pixel column.
                val e = abs(2 * dx + 1 - 2 * t) / 4
                for (y in py + e until ground - e) {
                    pixels[y * w + px + dx] = if (y < py + t - e) argb
                        else shade(argb, (if (dx < t) 0.75f else 0.55f) * (if (y < py + t - e + lit) 1f else 0.7f))
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun shade(argb: Int, f: Float): Int {
        val r = ((argb shr 16 and 0xFF) * f).toInt(); val g = ((argb shr 8 and 0xFF) * f).toInt(); val b = ((argb and 0xFF) * f).toInt()
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
}
