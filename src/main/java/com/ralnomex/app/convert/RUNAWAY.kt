package com.ralnomex.app.convert

import org.json.JSONArray

/**
 * RUNAWAY 格式编解码器
 *
 * 格式描述：JSON 数组，每个元素包含 name、aux、x、y、z 字段
 */
object RUNAWAY : StructureCodec {
    override val name = "RUNAWAY"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"

    /**
     * 验证数据是否为 RUNAWAY 格式
     * 数组前 10 个元素需为对象，包含 name 和 x 字段，且 x 为整数
     */
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() == 0) return false
        val check = minOf(10, data.length())
        for (i in 0 until check) {
            val obj = data.optJSONObject(i) ?: return false
            if (!obj.has("name") || !obj.has("x")) return false
            if (obj.opt("x") !is Int) return false
        }
        return true
    }

    /**
     * 将 RUNAWAY 数据解码为 CommonStructure
     */
    override fun decode(data: Any): CommonStructure {
        return RunAwayDecoder.decode(data as JSONArray)
    }

    /**
     * 将 CommonStructure 编码为 RUNAWAY 数据
     */
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return RunAwayEncoder.encode(structure, ignoreAir)
    }
}
