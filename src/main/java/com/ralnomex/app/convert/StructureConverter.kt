package com.ralnomex.app.convert

import android.content.Context

object StructureConverter {

    private val FORMATS: List<StructureCodec> = Codecs.supportCodecs

    /** Returns the codec name only when exactly one codec uses the file's extension. */
    fun detectSource(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        val matches = FORMATS.filter { it.defaultExtension.removePrefix(".") == ext }
        return if (matches.size == 1) matches.first().name else "UNKNOWN"
    }

    /** Formats that can be converted to FROM the given source. */
    fun targetFormats(source: String): List<String> {
        val srcCodec = FORMATS.firstOrNull { it.name.equals(source, true) }
        return FORMATS.filter { it.canEncode && it.name != srcCodec?.name }.map { it.name }
    }

    fun allFormats(): List<String> = FORMATS.map { it.name }

    fun convert(data: ByteArray, srcName: String, targetFormat: String, context: Context? = null): Pair<ByteArray, String> =
        Codecs.convert(data, srcName, targetFormat, context)

    fun detectByContent(data: ByteArray): String = Codecs.getStructureType(data) ?: "UNKNOWN"

    /** Decode binary to CommonStructure, or null if it can't be decoded. */
    fun parseStructure(data: ByteArray): CommonStructure? {
        return try {
            val (raw, codec) = Codecs.getStructureDataAndType(data) ?: return null
            codec.decode(raw)
        } catch (e: Exception) {
            null
        }
    }

    /** Load codec assets and block colors. */
    fun load(context: Context) {
        Codecs.loadAssets(context)
        BlockColors.load(context)
    }
}
