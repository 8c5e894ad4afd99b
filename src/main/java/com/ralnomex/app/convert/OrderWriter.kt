/*
 * Writes primitives to a byte stream in big- or little-endian order, mirroring OrderReader, so
 * bytes written with one flag read back with the same flag. Each value is cut to its width by
 * masking, and wider values are sent one byte at a time, most significant first when big-endian.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream
import java.io.IOException

internal class OrderWriter(private val out: ByteArrayOutputStream, private val little: Boolean) {
    /**
     * Only the low 8 bits are kept, so -1 and 255 both write 0xFF.
     */
    fun writeByte(v: Int) { out.write(v and 0xFF) }
    fun writeShort(v: Int) {
        // Only the low 16 bits are kept: 70000 is written as 4464.
        val s = v.toShort().toInt() and 0xFFFF
        if (little) {
            out.write(s and 0xFF)
            out.write((s shr 8) and 0xFF)
        } else {
            out.write((s shr 8) and 0xFF)
            out.write(s and 0xFF)
        }
    }
    fun writeInt(v: Int) {
        if (little) {
            out.write(v and 0xFF)
            out.write((v shr 8) and 0xFF)
            out.write((v shr 16) and 0xFF)
            out.write((v shr 24) and 0xFF)
        } else {
            out.write((v shr 24) and 0xFF)
            out.write((v shr 16) and 0xFF)
            out.write((v shr 8) and 0xFF)
            out.write(v and 0xFF)
        }
    }
    // Word order follows the byte order, matching OrderReader.readLong
    fun writeLong(v: Long) {
        if (little) {
            writeInt((v and 0xFFFFFFFFL).toInt())
            writeInt((v shr 32).toInt())
        } else {
            writeInt((v shr 32).toInt())
            writeInt((v and 0xFFFFFFFFL).toInt())
        }
    }
    /**
     * Raw bits keep NaN payloads, which Float.fromBits and Double.fromBits in OrderReader restore
     * unchanged.
     */
    fun writeFloat(v: Float) = writeInt(java.lang.Float.floatToRawIntBits(v))
    fun writeDouble(v: Double) = writeLong(java.lang.Double.doubleToRawLongBits(v))
    @Throws(IOException::class)
    fun writeBytes(bytes: ByteArray) { out.write(bytes) }
}
