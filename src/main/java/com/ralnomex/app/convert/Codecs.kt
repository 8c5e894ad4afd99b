/*
 * Detects which structure format a file uses and converts it to another format. Detection turns
 * the bytes into candidate forms (raw bytes, NBT in either byte order, or JSON) and asks each
 * codec in supportCodecs, in list order, to verify them. convert then decodes with the matching
 * codec and re-encodes with a target codec chosen by name. The zlib helpers serve detection, and
 * loadAssets initialises shared asset holders from an Android Context.
 */
package com.ralnomex.app.convert

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

object Codecs {
    /**
     * List order sets detection priority: the first codec whose verify accepts the data wins, so a
     * looser check placed earlier would shadow later formats.
     */
    val supportCodecs: List<StructureCodec> = listOf(
        BDX, MCSTRUCTURE, SCHEMATIC, SCHEM_V1, SCHEM_V2, SCHEM_V3,
        LITEMATIC_V1, JAVASTRUCTURE, RUNAWAY, KBDX,
        MIANYANG_V1, MIANYANG_V2, MIANYANG_V3,
        GANGBAN_V1, GANGBAN_V2, GANGBAN_V3, GANGBAN_V4, GANGBAN_V5, GANGBAN_V6, GANGBAN_V7,
        FUHONG_V1, FUHONG_V2, FUHONG_V3, FUHONG_V6,
        QINGXU_V1, TIMEBUILDER_V1,
        FUNCTION_COMMAND, TEXT_COMMAND,
    )

    // Asks the codecs tagged BYTES first, as they check their own layouts on the raw bytes (zlib included),
    // even bytes that also parse as NBT; then tries NBT in both byte orders, then JSON (plain or zlib-compressed).
    fun getStructureDataAndType(data: ByteArray): Pair<Any, StructureCodec>? {
        // A codec that throws inside verify counts as a non-match.
        supportCodecs.firstOrNull { it.tag == DataType.BYTES && runCatching { it.verify(data) }.getOrDefault(false) }?.let { return data to it }
        val candidates = mutableListOf<Any?>()
        // Big-endian is tried before little-endian, so when both parse, the big-endian result
        // becomes the first candidate.
        for (littleEndian in listOf(false, true)) {
            try {
                candidates += NbtParser.read(data, littleEndian)
            } catch (_: Exception) {
            }
        }
        var parsed: Any? = candidates.firstOrNull()
        var type = if (parsed != null) DataType.NBT else DataType.BYTES
        if (parsed == null) {
            try {
                val text = String(data, Charsets.UTF_8).trimStart()
                parsed = if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
                type = DataType.JSON
            } catch (_: Exception) {
                try {
                    // Reached only when the text is not valid JSON as it stands.
                    val text = String(decompressZlib(data), Charsets.UTF_8).trimStart()
                    parsed = if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
                    type = DataType.JSON
                } catch (_: Exception) {
                }
            }
        }
        if (parsed == null) type = DataType.BYTES
        // When neither NBT nor JSON parses, the raw bytes become the only candidate.
        val d: Any = parsed ?: data

        val finalCandidates = if (candidates.isNotEmpty()) candidates else listOf(d)
        // Codec order is the outer loop, so an earlier codec that accepts either byte order beats
        // a later one. For a single codec, the big-endian candidate is tried first.
        for (codec in supportCodecs) {
            for (candidate in finalCandidates) {
                if (candidate == null) continue
                try {
                    if (codec.verify(candidate)) {
                        return candidate to codec
                    }
                } catch (_: Exception) {
                }
            }
        }
        // Null means no codec accepted any candidate, and convert turns this into a
        // ConversionException.
        return null
    }

    fun getStructureType(data: ByteArray): String? {
        return getStructureDataAndType(data)?.second?.name
    }

    fun decompressZlib(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (!inflater.finished()) {
            // Ends the inflater before rethrowing, so its native resources are released on errors
            // too.
            val count = try { inflater.inflate(buffer) } catch (e: Exception) { inflater.end(); throw e }
            // Truncated or empty input would otherwise never reach the finished state
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end()
                throw DataFormatException("incomplete zlib data")
            }
            output.write(buffer, 0, count)
        }
        inflater.end()
        return output.toByteArray()
    }

    fun compressZlib(data: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
        deflater.setInput(data)
        // finish() is called before the loop so deflate flushes all input and finished()
        // eventually becomes true.
        deflater.finish()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (!deflater.finished()) {
            val count = deflater.deflate(buffer)
            output.write(buffer, 0, count)
        }
        deflater.end()
        return output.toByteArray()
    }

    fun convert(
        data: ByteArray,
        sourceName: String,
        targetName: String,
        context: Context? = null,
    ): Pair<ByteArray, String> {
        val (dataAny, codec) = getStructureDataAndType(data) ?: throw ConversionException("无法识别文件格式: $sourceName")
        // Decodes the form chosen during detection, so NBT and JSON codecs get parsed data rather
        // than the raw bytes.
        val structure = codec.decode(dataAny)

        val target = supportCodecs.firstOrNull { it.name == targetName }
            ?: throw ConversionException("不支持的目标格式: $targetName")

        // Rejects codecs that cannot encode before any encoding work is done.
        if (!target.canEncode) throw ConversionException("$targetName")

        val outBytes = target.encode(structure, true)
        val ext = target.defaultExtension
        // Example: "castle.mcstructure" gives "castle", while ".bdx" leaves an empty base name and
        // falls back to "structure"; a name without a dot is kept whole.
        val baseName = sourceName.substringBeforeLast('.').ifEmpty { null } ?: "structure"
        return outBytes to "$baseName$ext"
    }

    /**
     * Initialises four asset holders from the given Context, one after another in this order.
     */
    fun loadAssets(context: Context) {
        BlockData.load(context)
        BlockEntity.load(context)
        RuntimeId117.load(context)
        BrotliCodec.init(context)
    }
}

/**
 * Matches commands that start with /execute followed by a subcommand keyword.
 */
val ExecuteTest = Regex("\\s*?/?\\s*?execute\\s*?(as|at|align|anchored|facing|in|positioned|rotated|if|unless|run)")
