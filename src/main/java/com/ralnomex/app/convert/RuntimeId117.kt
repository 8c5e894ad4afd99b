/*
 * Loads, once, an asset array whose index is the runtime ID, then answers lookups both ways. get
 * and find see an empty map until load stores an entry.
 */
package com.ralnomex.app.convert

import android.content.Context
import org.json.JSONArray

/**
 * Runtime ID 映射（JSON 数组）
 * 格式: [[blockId, data], [blockId, data], ...]
 * 索引即为 runtime ID
 */
object RuntimeId117 {

    private var map: Map<Int, Pair<String, Int>> = emptyMap()

    fun load(context: Context) {
        if (map.isNotEmpty()) return
        val json = context.assets.open("runtimeIds_117.json").use { stream ->
            stream.readBytes().toString(Charsets.UTF_8)
        }
        val arr = JSONArray(json)
        val result = HashMap<Int, Pair<String, Int>>()
        for (i in 0 until arr.length()) {
            val entry = arr.getJSONArray(i)
            if (entry.length() >= 2) {
                // Shorter entries are skipped, which leaves gaps in the IDs; non-numeric data
                // becomes 0.
                result[i] = entry.getString(0) to entry.optInt(1, 0)
            }
        }
        map = result
    }

    fun get(runtimeId: Int): Pair<String, Int>? = map[runtimeId]

    fun find(blockId: String, data: Int): Int? {
        // This is a linear scan over a HashMap, so if two IDs share a pair, which one is returned
        // is not fixed.
        for ((k, v) in map) {
            if (v.first == blockId && v.second == data) return k
        }
        return null
    }
}
