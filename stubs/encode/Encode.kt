// Stand-in for the Haxe Brotli encoder port: the encoder entry point, backed by brotli4j.
package encode

import com.aayushatharva.brotli4j.Brotli4jLoader
import com.aayushatharva.brotli4j.encoder.Encoder
import com.ralnomex.app.convert.BrotliCodec.ByteArrayBrotliInput
import com.ralnomex.app.convert.BrotliCodec.ByteArrayBrotliOutput
import encode.encode.BrotliParams
import haxe.root.Array
import java.io.ByteArrayOutputStream

/**
 * Reads input in 64 KiB chunks until Read returns null, compresses it with brotli4j using quality
 * and lgwin, and writes bytes as 0–255 ints.
 */
object Encode {
    private const val READ_SIZE = 1 shl 16

    /** 读完整个输入后一次压缩（mode 不参与），结果整块写给 output。 */
    fun BrotliCompress(params: BrotliParams, input: ByteArrayBrotliInput, output: ByteArrayBrotliOutput): Boolean {
        val data = ByteArrayOutputStream()
        val bytesRead = Array<Any?>()
        while (true) {
            val chunk = input.Read(READ_SIZE, bytesRead) ?: break
            val n = bytesRead.__get(0) as Int
            for (i in 0 until n) data.write(chunk[i])
        }
        Brotli4jLoader.ensureAvailability()
        val compressed = Encoder.compress(
            data.toByteArray(),
            Encoder.Parameters().setQuality(params.quality).setWindow(params.lgwin),
        )
        val out = IntArray(compressed.size) { compressed[it].toInt() and 0xFF }
        return output.Write(out, out.size)
    }
}
