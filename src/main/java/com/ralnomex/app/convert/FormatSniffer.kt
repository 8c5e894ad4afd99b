package com.ralnomex.app.convert

import kotlin.text.Charsets

/**
 * Identifies the format of an unknown file from its bytes: NBT (big-endian,
 * then little-endian) by the keys of its root compound, then JSON, then
 * magic bytes and text headers.
 */
object FormatSniffer {

    data class SniffResult(
        val format: String,
        val rootName: String,
        val rootKeys: Set<String>,
        val confidence: Int
    )

    /** Full sniff: detect format from arbitrary bytes. */
    fun sniff(data: ByteArray): SniffResult? {
        // Try NBT parsing first (BE then LE)
        for (le in listOf(false, true)) {
            try {
                val nbt = NbtParser.read(data, le)
                if (nbt is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val map = nbt as Map<String, Any?>
                    val mpair = map[""] as? Pair<*, *>
                    val rootName = mpair?.toString() ?: ""
                    @Suppress("UNCHECKED_CAST")
                    val rootContent: Map<String, Any?> = map["root"] as? Map<String, Any?> ?: map[""] as? Map<String, Any?> ?: continue

                    val rootKeys = rootContent.keys
                    val fmt = identifyNbtFormat(rootKeys, le)
                    if (fmt != null) {
                        return SniffResult(fmt, rootName, rootKeys, confidence = 90)
                    }
                }
            } catch (e: Exception) {
                // Not an NBT file, continue to next check
                continue
            }
        }

        // JSON: starts with { or [
        try {
            val text = String(data, Charsets.UTF_8).trimStart(*charArrayOf())
            if (text.startsWith("{") || text.startsWith("[")) {
                return SniffResult(
                    format = "JSON",
                    rootName = "",
                    rootKeys = setOf("json"),
                    confidence = 50
                )
            }
        } catch (e: Exception) { /* not text */ }

        // Four-byte magic header
        if (data.size >= 4) {
            val magic = String(data, 0, 4, Charsets.US_ASCII)
            if (magic == "") {
                return SniffResult(
                    format = "",
                    rootName = "",
                    rootKeys = setOf(""),
                    confidence = 95
                )
            }
        }

        // Schematic text header
        if (data.size >= 9) {
            val text = String(data, 0, minOf(9, data.size), Charsets.US_ASCII)
            if (text.startsWith("Schematic")) {
                return SniffResult(
                    format = "SCHEMATIC",
                    rootName = "Schematic",
                    rootKeys = setOf("Schematic"),
                    confidence = 85
                )
            }
        }

        return null
    }

    private fun identifyNbtFormat(keys: Set<String>, le: Boolean): String? {
        return when {
            // Bedrock .mcstructure: LE NBT with size + block_indices + palette
            le && keys.containsAll(setOf("size", "block_indices", "palette")) -> "MCSTRUCTURE"

            // Litematica: BE NBT with Regions
            !le && keys.contains("Regions") -> "LITEMATIC_V1"

            // Sponge Schematic: BE with Version + Blocks + Palette
            !le && keys.containsAll(setOf("Version", "Blocks", "Palette")) ->
                when {
                    keys.contains("SubVersion") -> "SCHEM_V2"
                    keys.contains("Version") -> "SCHEM_V3"
                    else -> "SCHEM_V1"
                }

            // Java Structure NBT: BE with size+blocks+entities
            !le && keys.containsAll(setOf("size", "blocks", "entities")) -> "JAVASTRUCTURE"

            // BE with Version+blocks+palette+length+width+height
            !le && keys.containsAll(setOf("Version", "blocks", "palette", "length", "width", "height")) ->
                ""

            else -> null
        }
    }

    /** Human-friendly name for a format constant. */
    fun getFriendlyName(format: String): String {
        val names = mapOf(
            "" to "",
            "GANGBAN_V1" to "",
            "GANGBAN_V2" to "",
            "GANGBAN_V3" to "",
            "GANGBAN_V4" to "",
            "GANGBAN_V5" to "",
            "GANGBAN_V6" to "",
            "GANGBAN_V7" to "",
            "MIANYANG_V1" to "",
            "MIANYANG_V2" to "",
            "MIANYANG_V3" to "",
            "FUHONG_V1" to "",
            "FUHONG_V2" to "",
            "FUHONG_V3" to "",
            "FUHONG_V6" to "",
            "SCHEM_V1" to "Sponge Schematic v1",
            "SCHEM_V2" to "Sponge Schematic v2",
            "SCHEM_V3" to "Sponge Schematic v3",
            "LITEMATIC_V1" to "Litematica",
            "JAVASTRUCTURE" to "Java Structure NBT",
            "MCSTRUCTURE" to "MCStructure (\u57fa\u5ca9\u7248)",
            "TIMEBUILDER_V1" to "",
            "RUNAWAY" to "RunAway",
            "SCHEMATIC" to "MCEdit Schematic",
            "TEXT_COMMAND" to "",
            "FUNCTION_COMMAND" to "",
            "JSON" to "JSON",
            "" to ""
        )
        return names[format] ?: format
    }
}
