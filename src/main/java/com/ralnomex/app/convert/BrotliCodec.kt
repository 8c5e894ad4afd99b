/*
 * Wraps a Brotli decoder stream for decompression and a ported encoder for compression, whose
 * static dictionary tables live in shared static fields. init fills those tables once from four
 * asset files and then sets the volatile initialized flag. compress refuses to run until that flag
 * is set. compress feeds input through ByteArrayBrotliInput and collects output through
 * ByteArrayBrotliOutput, which translate between byte arrays and the int-per-byte arrays the
 * encoder uses.
 */
package com.ralnomex.app.convert

import android.content.Context
import encode.Dictionary
import encode.Dictionary_hash
import encode.Encode
import encode.Static_dict_lut
import encode.encode.BrotliParams
import encode.static_dict_lut.DictWord
import haxe.root.Array
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.io.readBytes
import kotlin.io.use
import org.brotli.dec.BrotliInputStream

/**
 * Brotli 编解码封装。
 *   - Decompress：org.brotli.dec 解码器，无需初始化
 *   - Compress：Haxe 移植编码器 Encode.BrotliCompress，**依赖静态字典表数据**
 *     （Dictionary / Dictionary_hash / Static_dict_lut 的静态字段），
 *     必须先 init(context) 从 assets 灌入。
 * 字典资源文件每字节为一项 0-255 的整数。
 */
object BrotliCodec {
    /**
     * Volatile so that compress, which reads it without the lock, sees the value written inside
     * the synchronized init.
     */
    @Volatile
    private var initialized = false

    /** 幂等：灌入 brotli 静态字典表。压缩前必须调用。 */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        try {
            val dict = readInts(context, "dictionary.txt")
            // The same dictionary array is shared by the decoder-side and encoder-side Dictionary
            // classes.
            decode.Dictionary.kBrotliDictionary = dict
            Dictionary.kBrotliDictionary = dict

            val hash = readInts(context, "DictionaryHash.txt")
            // Builds 32768 little-endian 16-bit entries from byte pairs, so the asset needs at
            // least 65536 bytes. A shorter file throws and ends in ConversionException.
            for (i in 0 until (1 shl 15)) {
                Dictionary_hash.kStaticDictionaryHash.push(hash[2 * i] or (hash[2 * i + 1] shl 8))
            }

            val buckets = readInts(context, "DictionaryBuckets.txt")
            // Uses the same scheme with three bytes per entry, giving 24-bit values and needing at
            // least 98304 bytes.
            for (i in 0 until (1 shl 15)) {
                Static_dict_lut.kStaticDictionaryBuckets.push(
                    buckets[3 * i] or (buckets[3 * i + 1] shl 8) or (buckets[3 * i + 2] shl 16)
                )
            }

            val words = readInts(context, "DictionaryWords.txt")
            // 静态字典词元条目数，每条 3 字节
            val wordCount = 31704
            for (i in 0 until wordCount) {
                // Splits each 3-byte record: the first argument is byte 1 shifted right by 3, the
                // second is byte 2, and the third joins byte 0 with the low 3 bits of byte 1 as
                // bits 8-10. For example, bytes 10 2B 07 give 5, 7 and 0x310.
                Static_dict_lut.kStaticDictionaryWords.push(
                    DictWord(
                        words[3 * i + 1] ushr 3,
                        words[3 * i + 2],
                        words[3 * i] or ((words[3 * i + 1] and 0x07) shl 8),
                    )
                )
            }
            initialized = true
        } catch (e: Exception) {
            initialized = false
            throw ConversionException("brotli 字典初始化失败: ${e.message}")
        }
    }

    /** 读取资源文件，每字节转为一个 0-255 整数 → IntArray（原样供编码器查表）。 */
    private fun readInts(context: Context, name: String): IntArray {
        val bytes = context.assets.open(name).use { it.readBytes() }
        return IntArray(bytes.size) { bytes[it].toInt() and 0xFF }
    }

    /** 解压完整 brotli 数据，失败抛异常。 */
    fun decompress(data: ByteArray): ByteArray {
        // Decoder failures propagate as the stream library's own exceptions, not as
        // ConversionException. use closes the stream even on return.
        BrotliInputStream(ByteArrayInputStream(data)).use { input ->
            return input.readBytes()
        }
    }

    /**
     * 压缩，输出完整 brotli 数据。
     * @param quality 质量（默认 6），lgwin=22(4MiB窗口)。
     */
    fun compress(data: ByteArray, quality: Int = 6): ByteArray {
        if (!initialized) throw ConversionException("brotli 编码器未初始化，请先调用 init(context)")
        val params = BrotliParams().apply {
            this.quality = quality
            mode = 0
            lgwin = 22
        }
        val input = ByteArrayBrotliInput(data)
        val output = ByteArrayBrotliOutput()
        val ok = try {
            Encode.BrotliCompress(params, input, output)
        } catch (e: Exception) {
            throw ConversionException("brotli 压缩失败: ${e.message}")
        }
        // A false return from the encoder is also turned into ConversionException.
        if (!ok) throw ConversionException("brotli 压缩失败")
        return output.toByteArray()
    }

    /**
     * 适配 brotli 库期望的流式输入：Read(n, bytesRead) 返回下一批 0-255 数组，EOF 返回 null。
     * n==0 时若仍有数据返回空数组，否则返回 null。
     */
    class ByteArrayBrotliInput(private val data: ByteArray) {
        private var pos = 0
        fun Read(n: Int, bytesRead: Array<Any?>): IntArray? {
            // The cursor pos only advances. For example, with 10 bytes and n = 4, calls return 4,
            // 4 and 2 bytes and then null, each time storing the count in bytesRead slot 0.
            if (n == 0) return if (pos < data.size) EMPTY else null
            if (pos >= data.size) return null
            val len = minOf(n, data.size - pos)
            val chunk = IntArray(len) { (data[pos + it].toInt() and 0xFF) }
            pos += len
            bytesRead.__set(0, len)
            return chunk
        }
        private companion object { private val EMPTY = IntArray(0) }
    }

    /** 收集 brotli 库推出的 0-255 字节。 */
    class ByteArrayBrotliOutput {
        private val buf = ByteArrayOutputStream()
        fun Write(chunk: IntArray, n: Int): Boolean {
            // Only the first n entries are written, each masked to a byte, and the method always
            // reports success.
            for (i in 0 until n) buf.write(chunk[i] and 0xFF)
            return true
        }
        fun toByteArray(): ByteArray = buf.toByteArray()
    }
}
