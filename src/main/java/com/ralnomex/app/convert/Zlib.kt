/*
 * Compresses and decompresses whole byte arrays with the zlib format of java.util.zip. Output is
 * copied through an 8 KB buffer until the codec reports that it has finished.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

object Zlib {
    fun decompress(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!inflater.finished()) {
            val n = try { inflater.inflate(buf) } catch (e: Exception) { inflater.end(); throw e }
            // A zero-byte inflate before finishing means more input or a preset dictionary is
            // needed, so the loop stops and returns what has been produced so far.
            if (n == 0) break
            out.write(buf, 0, n)
        }
        inflater.end()
        return out.toByteArray()
    }

    fun compress(data: ByteArray): ByteArray {
        val deflater = Deflater()
        deflater.setInput(data)
        // finish() marks the input as complete, so deflate flushes everything and finished() can
        // become true.
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) {
            val n = deflater.deflate(buf)
            if (n == 0) break
            out.write(buf, 0, n)
        }
        deflater.end()
        return out.toByteArray()
    }
}
