/*
 * Turns block names into RGB colors for drawing. load reads the blockcolors.json asset once into a
 * shared map and uses the built-in table when nothing could be parsed. Until load has set that
 * map, resolve uses the built-in table. resolve strips the namespace, then tries a
 * variant-prefixed key, the exact key, and the longest key contained in the name, and falls back
 * to gray. resolveArgb packs the result into an opaque ARGB int.
 */
package com.ralnomex.app.convert

import android.content.Context
import org.json.JSONObject

/** ---------------- Block colors (blockcolors.json + built-in fallback) ---------------- */
object BlockColors {
    /**
     * These are full namespaced names, so isAir("air") is false while isAir("minecraft:air") is
     * true.
     */
    val airBlocks = setOf("minecraft:air", "minecraft:structure_void", "minecraft:barrier")
    val defaultColor = intArrayOf(128, 128, 128)

    /**
     * Null means not yet loaded. Volatile lets the double-checked load below hand the finished map
     * to other threads.
     */
    @Volatile
    private var colorMap: Map<String, IntArray>? = null

    /**
     * Keys carry no namespace, and each value holds red, green and blue in that order.
     */
    val builtinColors: Map<String, IntArray> = mapOf(
        "stone" to intArrayOf(128, 128, 128), "cobblestone" to intArrayOf(127, 127, 127),
        "dirt" to intArrayOf(151, 109, 77), "grass_block" to intArrayOf(146, 188, 88),
        "grass" to intArrayOf(146, 188, 88), "sand" to intArrayOf(237, 201, 175),
        "red_sand" to intArrayOf(190, 102, 33), "gravel" to intArrayOf(131, 127, 126),
        "water" to intArrayOf(51, 102, 178), "lava" to intArrayOf(204, 102, 26),
        "bedrock" to intArrayOf(51, 51, 51), "obsidian" to intArrayOf(20, 17, 31),
        "glass" to intArrayOf(186, 224, 230), "ice" to intArrayOf(153, 204, 255),
        "snow" to intArrayOf(250, 250, 255), "snow_block" to intArrayOf(238, 248, 252),

        "oak_log" to intArrayOf(102, 81, 51), "spruce_log" to intArrayOf(58, 42, 24),
        "birch_log" to intArrayOf(216, 215, 210), "jungle_log" to intArrayOf(91, 71, 32),
        "acacia_log" to intArrayOf(104, 92, 75), "dark_oak_log" to intArrayOf(58, 47, 30),
        "mangrove_log" to intArrayOf(117, 54, 48),
        "oak_planks" to intArrayOf(162, 130, 79), "spruce_planks" to intArrayOf(114, 84, 48),
        "birch_planks" to intArrayOf(192, 175, 121), "jungle_planks" to intArrayOf(160, 115, 80),
        "acacia_planks" to intArrayOf(168, 90, 50), "dark_oak_planks" to intArrayOf(66, 43, 20),
        "mangrove_planks" to intArrayOf(117, 54, 48),
        "oak_leaves" to intArrayOf(76, 153, 0), "spruce_leaves" to intArrayOf(97, 153, 97),
        "birch_leaves" to intArrayOf(128, 167, 85), "jungle_leaves" to intArrayOf(49, 117, 35),
        "acacia_leaves" to intArrayOf(106, 143, 58), "dark_oak_leaves" to intArrayOf(65, 117, 34),
        "mangrove_leaves" to intArrayOf(106, 143, 58), "cherry_leaves" to intArrayOf(232, 186, 200),

        "white_wool" to intArrayOf(233, 236, 236), "orange_wool" to intArrayOf(240, 118, 19),
        "magenta_wool" to intArrayOf(189, 68, 179), "light_blue_wool" to intArrayOf(58, 175, 217),
        "yellow_wool" to intArrayOf(248, 197, 39), "lime_wool" to intArrayOf(112, 185, 25),
        "pink_wool" to intArrayOf(237, 141, 172), "gray_wool" to intArrayOf(62, 68, 71),
        "light_gray_wool" to intArrayOf(142, 142, 134), "cyan_wool" to intArrayOf(21, 137, 145),
        "purple_wool" to intArrayOf(121, 42, 172), "blue_wool" to intArrayOf(53, 57, 157),
        "brown_wool" to intArrayOf(114, 71, 40), "green_wool" to intArrayOf(84, 109, 27),
        "red_wool" to intArrayOf(161, 39, 34), "black_wool" to intArrayOf(20, 21, 25),

        "gold_block" to intArrayOf(249, 198, 0), "iron_block" to intArrayOf(221, 221, 221),
        "diamond_block" to intArrayOf(99, 232, 232), "emerald_block" to intArrayOf(41, 195, 89),
        "lapis_block" to intArrayOf(35, 81, 165), "redstone_block" to intArrayOf(179, 24, 22),
        "coal_block" to intArrayOf(30, 30, 30), "quartz_block" to intArrayOf(236, 233, 229),

        "deepslate" to intArrayOf(80, 80, 80), "tuff" to intArrayOf(108, 109, 102),
        "netherrack" to intArrayOf(99, 42, 42), "nether_bricks" to intArrayOf(44, 21, 26),
        "crimson_planks" to intArrayOf(101, 48, 70), "warped_planks" to intArrayOf(43, 104, 99),
        "clay" to intArrayOf(164, 168, 184), "mud" to intArrayOf(87, 92, 92),
        "bone_block" to intArrayOf(226, 214, 165), "bookshelf" to intArrayOf(122, 92, 42),

        "bricks" to intArrayOf(153, 76, 71), "terracotta" to intArrayOf(154, 98, 66),
        "sea_lantern" to intArrayOf(179, 203, 189), "glowstone" to intArrayOf(255, 168, 83),
        "magma" to intArrayOf(141, 72, 28), "soul_sand" to intArrayOf(84, 64, 51),
        "end_stone" to intArrayOf(224, 224, 178), "purpur_block" to intArrayOf(169, 133, 175),
        "concrete" to intArrayOf(207, 213, 214), "bamboo" to intArrayOf(104, 164, 47),
        "copper_block" to intArrayOf(183, 110, 86), "slime_block" to intArrayOf(104, 190, 78),
        "honeycomb_block" to intArrayOf(222, 138, 29), "ochre_froglight" to intArrayOf(219, 147, 42),
        "amethyst_block" to intArrayOf(127, 93, 193), "calcite" to intArrayOf(233, 234, 231),
    )

    fun isAir(name: String) = name in airBlocks

    fun load(context: Context) {
        // This is the lock-free fast path. The second check inside the lock stops two threads that
        // raced past this line from both building the map.
        if (colorMap != null) return
        synchronized(this) {
            if (colorMap != null) return
            val map = HashMap<String, IntArray>()
            // Any exception, such as a missing asset, bad JSON or a short array, is ignored.
            // Entries parsed before the failure remain in the map.
            try {
                val json = context.assets.open("blockcolors.json").bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                for (k in obj.keys()) {
                    val arr = obj.getJSONArray(k)
                    // Each value must be an array with at least three ints; extra elements are
                    // ignored and values are not clamped.
                    map[k] = intArrayOf(arr.getInt(0), arr.getInt(1), arr.getInt(2))
                }
            } catch (_: Exception) {}
            // A non-empty JSON map replaces the built-in table entirely rather than merging with
            // it.
            colorMap = map.ifEmpty { builtinColors }
        }
    }

    fun resolve(name: String, states: Map<String, Any>): IntArray {
        // Strips the namespace, so "minecraft:oak_log" becomes "oak_log" and "a:b:stone" becomes
        // "stone".
        val cm = colorMap ?: builtinColors
        var bn = if (name.startsWith("minecraft:")) name.removePrefix("minecraft:") else name
        if (':' in bn) bn = bn.substringAfterLast(':')

        // The first present key wins, in this order. A "type" of top, bottom or double is skipped
        // as a variant.
        val variant = states["color"]?.toString()
            ?: states["wood_type"]?.toString()
            ?: states["stone_slab_type"]?.toString()
            ?: (states["type"]?.toString()?.takeIf { it !in setOf("top", "bottom", "double") })

        // For example, name "wool" with color "red" looks up "red_wool" before trying "wool".
        if (variant != null) cm["${variant}_$bn"]?.let { return it }
        cm[bn]?.let { return it }
        // Picks the longest table key that appears inside bn. For example, "mossy_cobblestone"
        // contains both "stone" (5) and "cobblestone" (11), so cobblestone wins. Among keys of
        // equal length, the first one met in map iteration order is kept.
        var best: IntArray? = null; var bestLen = 0
        for ((key, color) in cm) {
            if (key.length > bestLen && bn.contains(key)) { bestLen = key.length; best = color }
        }
        // The arrays returned are the map's or defaultColor's own instances, shared by every
        // caller.
        return best ?: defaultColor
    }

    fun resolveArgb(name: String, states: Map<String, Any>): Int {
        val c = resolve(name, states)
        // For example, dirt (151, 109, 77) becomes 0xFF976D4D. Each channel must lie in 0..255, or
        // it spills into the neighbouring byte.
        return (0xFF shl 24) or (c[0] shl 16) or (c[1] shl 8) or c[2]
    }
}
