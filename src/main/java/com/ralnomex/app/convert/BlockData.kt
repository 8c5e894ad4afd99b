package com.ralnomex.app.convert

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 方块数据表（blockData.json）：基岩版方块状态、旧 ID、经典数字 ID、RunAway 与 Java 版映射。
 */
object BlockData {
    /** default 为默认状态，binaryStates 以数据值的二进制串为键，supportValue 为各状态可取的值 */
    class BlockState(
        val default: Map<String, Any>,
        val binaryStates: Map<String, Map<String, Any>>,
        val supportValue: Map<String, List<Any>>,
        val runawayKey: List<String>,
    )

    class OldBlock(val blockId: String, val blockData: Map<String, Any>)

    var blockState: Map<String, BlockState> = emptyMap()
    var oldBlockId: Map<String, String> = emptyMap()
    var oldBlockData: Map<String, OldBlock> = emptyMap()
    /** 经典数字 ID（0-255）到方块名，及其反查 */
    var runtimeIdToBlock: List<String> = emptyList()
    var schematicBlockToRuntimeId: Map<String, Int> = emptyMap()
    var runawayRegExp: Map<String, Map<String, Map<String, Any>>> = emptyMap()
    var runawayCustom: Map<String, Map<String, Map<String, Any>>> = emptyMap()
    var jeIdentifier: Map<String, Map<String, Any>> = emptyMap()
    var jeIdentifierAndState: Map<String, Map<String, Any>> = emptyMap()
    var jeSpecial: Map<String, Map<String, Any>> = emptyMap()

    fun supportContains(support: List<Any>, value: Any): Boolean = support.any { it.toString() == value.toString() }

    @Synchronized
    fun load(context: Context) {
        if (blockState.isNotEmpty()) return
        val root = JSONObject(context.assets.open("blockData.json").use { it.readBytes().toString(Charsets.UTF_8) })
        oldBlockId = toMap(root.getJSONObject("oldBlockId")).mapValues { it.value.toString() }
        oldBlockData = toMap(root.getJSONObject("oldBlockData")).mapValues { (_, v) ->
            @Suppress("UNCHECKED_CAST")
            val m = v as Map<String, Any>
            @Suppress("UNCHECKED_CAST")
            OldBlock(m["blockId"].toString(), m["blockData"] as Map<String, Any>)
        }
        val ids = root.getJSONArray("runtimeIdToBlock")
        runtimeIdToBlock = List(ids.length()) { ids.getString(it) }
        schematicBlockToRuntimeId = runtimeIdToBlock.withIndex().reversed().associate { it.value to it.index }
        runawayRegExp = nested(root.getJSONObject("runawayRegExp"))
        runawayCustom = nested(root.getJSONObject("runawayCustom"))
        jeIdentifier = nested(root.getJSONObject("jeIdentifier"))
        jeIdentifierAndState = nested(root.getJSONObject("jeIdentifierAndState"))
        jeSpecial = nested(root.getJSONObject("jeSpecial"))
        @Suppress("UNCHECKED_CAST")
        blockState = toMap(root.getJSONObject("blockState")).mapValues { (_, v) ->
            val m = v as Map<String, Any>
            BlockState(
                m["default"] as? Map<String, Any> ?: emptyMap(),
                m["binaryStates"] as? Map<String, Map<String, Any>> ?: emptyMap(),
                m["supportValue"] as? Map<String, List<Any>> ?: emptyMap(),
                m["runawayKey"] as? List<String> ?: emptyList(),
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> nested(o: JSONObject): Map<String, T> = toMap(o) as Map<String, T>

    private fun toMap(o: JSONObject): Map<String, Any> =
        LinkedHashMap<String, Any>().apply { for (k in o.keys()) put(k, toValue(o.get(k))) }

    private fun toValue(v: Any): Any = when (v) {
        is JSONObject -> toMap(v)
        is JSONArray -> List(v.length()) { toValue(v.get(it)) }
        else -> v
    }
}
