package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream

object BdxWriter {
    
    /**
     * Returns the three bytes 'B','D','@' followed by the compressed body. Everything after those
     * three bytes, including the "BDX" header, is compressed.
     */
    fun save(file: BdxFile): ByteArray {
        val bodyBuffer = ByteArrayOutputStream()
        
        // Header
        bodyBuffer.write("BDX".toByteArray(Charsets.US_ASCII))
        // The header is "BDX", a NUL byte, then the author as NUL-terminated UTF-8.
        bodyBuffer.write(0)
        bodyBuffer.write(file.author.toByteArray(Charsets.UTF_8))
        bodyBuffer.write(0)
        
        // Constant strings keep their list order. Each one is a byte 1 followed by NUL-terminated
        // UTF-8.
        for (str in file.constStr) {
            bodyBuffer.write(1)
            bodyBuffer.write(str.toByteArray(Charsets.UTF_8))
            bodyBuffer.write(0)
        }
        
        for (op in file.operations) {
            bodyBuffer.write(opToBytes(op))
        }
        
        // The closing op is added only when the list does not already end with code 88, so it is
        // never written twice. Bytes 88 and 69 match what opToBytes emits for code 88.
        if (file.operations.isEmpty() || file.operations.last().code != 88) {
            bodyBuffer.write(88)
            bodyBuffer.write(69) // 'E'
        }
        
        val compressedData = BrotliCodec.compress(bodyBuffer.toByteArray(), 6)
        
        val outFile = ByteArrayOutputStream()
        outFile.write(66) // 'B'
        outFile.write(68) // 'D'
        outFile.write(64) // '@'
        outFile.write(compressedData)
        
        return outFile.toByteArray()
    }

    /**
     * Every op starts with its code byte. Codes not listed below emit only that byte.
     */
    private fun opToBytes(op: BdxOperation): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write(op.code)
        
        when (op.code) {
            88 -> {
                stream.write('E'.code)
            }
            13 -> {
                writeU16(stream, op.blockConstantStringID)
                writeStr(stream, op.blockStatesString)
            }
            5 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
            }
            6 -> {
                writeU16(stream, op.value)
            }
            7 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
            }
            12 -> {
                writeU32(stream, op.value)
            }
            20, 22, 24 -> {
                writeU16(stream, op.value and 0xFFFF)
            }
            21, 23, 25 -> {
                writeU32(stream, op.value)
            }
            26 -> {
                writeCmdBlockData(op, stream)
            }
            40 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
                writeChestData(stream, op)
            }
            41 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
                stream.write(NbtParser.write(op.nbt, null, true))
            }
            27 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
                writeCmdBlockData(op, stream)
            }
            28, 29, 30 -> {
                stream.write(op.value and 0xFF)
            }
            31 -> {
                stream.write(op.runtimeId and 0xFF)
            }
            32 -> {
                writeU16(stream, op.runtimeId)
            }
            33 -> {
                writeU32(stream, op.runtimeId)
            }
            34 -> {
                writeU16(stream, op.runtimeId)
                writeCmdBlockData(op, stream)
            }
            35 -> {
                writeU32(stream, op.runtimeId)
                writeCmdBlockData(op, stream)
            }
            36 -> {
                writeU16(stream, op.data)
                writeCmdBlockData(op, stream)
            }
            37 -> {
                writeU16(stream, op.runtimeId)
                writeChestData(stream, op)
            }
            38 -> {
                writeU32(stream, op.runtimeId)
                writeChestData(stream, op)
            }
        }
        
        return stream.toByteArray()
    }

    /**
     * Big-endian, keeping the low 16 bits. For example, 0x12345 writes 0x23 0x45.
     */
    private fun writeU16(stream: ByteArrayOutputStream, value: Int) {
        stream.write((value shr 8) and 0xFF)
        stream.write(value and 0xFF)
    }

    /**
     * Big-endian. For example, 300 writes 00 00 01 2C.
     */
    private fun writeU32(stream: ByteArrayOutputStream, value: Int) {
        stream.write((value shr 24) and 0xFF)
        stream.write((value shr 16) and 0xFF)
        stream.write((value shr 8) and 0xFF)
        stream.write(value and 0xFF)
    }

    /**
     * NUL-terminated UTF-8, so a value containing a NUL character would end early for a reader.
     */
    private fun writeStr(stream: ByteArrayOutputStream, value: String) {
        stream.write(value.toByteArray(Charsets.UTF_8))
        stream.write(0)
    }

    /**
     * The field order is fixed: mode (u32), command, custom name, an empty string, tick delay
     * (u32), then four one-byte flags.
     */
    private fun writeCmdBlockData(op: BdxOperation, stream: ByteArrayOutputStream) {
        writeU32(stream, op.mode)
        writeStr(stream, op.command)
        writeStr(stream, op.customName)
        writeStr(stream, "")

        writeU32(stream, op.tickdelay)
        stream.write(op.executeOnFirstTick and 0xFF)
        stream.write(op.trackOutput and 0xFF)
        stream.write(op.conditional and 0xFF)
        stream.write(op.needsRedstone and 0xFF)
    }

    private fun writeChestData(stream: ByteArrayOutputStream, op: BdxOperation) {
        // The slot count takes one byte, so 256 slots would be written as 0.
        stream.write(op.chestData.size and 0xFF)
        for (slot in op.chestData) {
            writeStr(stream, slot.name)
            stream.write(slot.count and 0xFF)
            writeU16(stream, slot.data)
            stream.write(slot.slotId and 0xFF)
        }
    }
}
