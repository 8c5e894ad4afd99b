/*
 * Serializes a BdxFile into a byte array. save first builds an uncompressed body in memory: the
 * header, the constant-string table and each operation in list order, plus a closing TERMINATE if
 * the list lacks one. It then Brotli-compresses that body at quality 6 and puts three plain marker
 * bytes in front. opToBytes encodes one operation from its code byte, passing big-endian integers,
 * NUL-terminated UTF-8 strings, command-block fields and chest slots to the private helpers.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream

object BdxWriter {
    
    /**
     * The body must be complete before compression because BrotliCodec.compress takes a single
     * byte array, so nothing is streamed.
     */
    fun save(file: BdxFile): ByteArray {
        val bodyBuffer = ByteArrayOutputStream()
        
        // Header
        bodyBuffer.write("BDX".toByteArray(Charsets.US_ASCII))
        // This NUL ends the "BDX" tag; the author string follows as UTF-8 with its own NUL
        // terminator.
        bodyBuffer.write(0)
        bodyBuffer.write(file.author.toByteArray(Charsets.UTF_8))
        bodyBuffer.write(0)
        
        // Constant strings keep their list order. Each one is CREATE_CONSTANT_STRING followed by
        // NUL-terminated UTF-8.
        for (str in file.constStr) {
            bodyBuffer.write(BdxOps.CREATE_CONSTANT_STRING)
            bodyBuffer.write(str.toByteArray(Charsets.UTF_8))
            bodyBuffer.write(0)
        }
        
        // Each operation becomes its code byte followed by the operands that opToBytes picks for
        // that code.
        for (op in file.operations) {
            bodyBuffer.write(opToBytes(op))
        }
        
        // The closing op is added only when the list does not already end with TERMINATE, so it is
        // never written twice. These two bytes match what opToBytes emits for TERMINATE.
        if (file.operations.isEmpty() || file.operations.last().code != BdxOps.TERMINATE) {
            bodyBuffer.write(BdxOps.TERMINATE)
            bodyBuffer.write('E'.code)
        }
        
        // The header and constant strings are inside the compressed body, so only the three marker
        // bytes below stay uncompressed.
        val compressedData = BrotliCodec.compress(bodyBuffer.toByteArray(), 6)
        
        val outFile = ByteArrayOutputStream()
        outFile.write(66) // 'B'
        outFile.write(68) // 'D'
        outFile.write(64) // '@'
        outFile.write(compressedData)
        
        return outFile.toByteArray()
    }

    /**
     * Writes op.code first, then the operands chosen by the when; a code with no branch comes out
     * as the code byte alone. Example: ADD_INT16_X with value -1 gives the code byte, then 0xFF
     * 0xFF.
     */
    private fun opToBytes(op: BdxOperation): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write(op.code)
        
        when (op.code) {
            BdxOps.TERMINATE -> {
                stream.write('E'.code)
            }
            BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_2 -> {
                writeU16(stream, op.blockConstantStringID)
                writeStr(stream, op.blockStatesString)
            }
            BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_1 -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
            }
            BdxOps.ADD_INT16_Z_0 -> {
                writeU16(stream, op.value)
            }
            BdxOps.PLACE_BLOCK -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
            }
            BdxOps.ADD_INT32_Z_0 -> {
                writeU32(stream, op.value)
            }
            BdxOps.ADD_INT16_X, BdxOps.ADD_INT16_Y, BdxOps.ADD_INT16_Z -> {
                // Only the low 16 bits are kept, so a negative offset such as -2 is written in
                // two's complement as 0xFF 0xFE.
                writeU16(stream, op.value and 0xFFFF)
            }
            BdxOps.ADD_INT32_X, BdxOps.ADD_INT32_Y, BdxOps.ADD_INT32_Z -> {
                writeU32(stream, op.value)
            }
            BdxOps.SET_COMMAND_BLOCK_DATA -> {
                writeCmdBlockData(op, stream)
            }
            BdxOps.PLACE_BLOCK_WITH_CHEST_DATA -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
                writeChestData(stream, op)
            }
            BdxOps.PLACE_BLOCK_WITH_NBT_DATA -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
                writeU16(stream, op.blockStatesConstantStringID)
                stream.write(NbtParser.write(op.nbt, null, true))
            }
            BdxOps.PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA -> {
                writeU16(stream, op.blockConstantStringID)
                writeU16(stream, op.blockData)
                writeCmdBlockData(op, stream)
            }
            BdxOps.ADD_INT8_X, BdxOps.ADD_INT8_Y, BdxOps.ADD_INT8_Z -> {
                // Only the low byte is written, so a value of 300 is stored as 44.
                stream.write(op.value and 0xFF)
            }
            BdxOps.USE_RUNTIME_ID_POOL -> {
                // The pool id is cut to its low 8 bits.
                stream.write(op.runtimeId and 0xFF)
            }
            BdxOps.PLACE_RUNTIME_BLOCK -> {
                writeU16(stream, op.runtimeId)
            }
            BdxOps.PLACE_BLOCK_WITH_RUNTIME_ID -> {
                writeU32(stream, op.runtimeId)
            }
            BdxOps.PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA -> {
                writeU16(stream, op.runtimeId)
                writeCmdBlockData(op, stream)
            }
            BdxOps.PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32 -> {
                writeU32(stream, op.runtimeId)
                writeCmdBlockData(op, stream)
            }
            BdxOps.PLACE_COMMAND_BLOCK_WITH_CB_DATA -> {
                writeU16(stream, op.data)
                writeCmdBlockData(op, stream)
            }
            BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA -> {
                writeU16(stream, op.runtimeId)
                writeChestData(stream, op)
            }
            BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32 -> {
                writeU32(stream, op.runtimeId)
                writeChestData(stream, op)
            }
        }
        
        return stream.toByteArray()
    }

    /**
     * Big-endian, high byte first, e.g. 0x1234 gives 0x12 then 0x34; any bits above the low 16 are
     * dropped.
     */
    private fun writeU16(stream: ByteArrayOutputStream, value: Int) {
        stream.write((value shr 8) and 0xFF)
        stream.write(value and 0xFF)
    }

    /**
     * Four bytes, big-endian, e.g. 258 gives 00 00 01 02; negative values come out in two's
     * complement.
     */
    private fun writeU32(stream: ByteArrayOutputStream, value: Int) {
        stream.write((value shr 24) and 0xFF)
        stream.write((value shr 16) and 0xFF)
        stream.write((value shr 8) and 0xFF)
        stream.write(value and 0xFF)
    }

    private fun writeStr(stream: ByteArrayOutputStream, value: String) {
        stream.write(value.toByteArray(Charsets.UTF_8))
        stream.write(0)
    }

    /**
     * Field order is mode (u32), command, custom name, an empty string, tick delay (u32), then
     * four one-byte flags, each masked to its low byte.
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
        // The slot count takes one byte, so only the low 8 bits of the list size are written. Each
        // slot follows as its name, a count byte, a u16 data value and a slot-id byte.
        stream.write(op.chestData.size and 0xFF)
        for (slot in op.chestData) {
            writeStr(stream, slot.name)
            stream.write(slot.count and 0xFF)
            writeU16(stream, slot.data)
            stream.write(slot.slotId and 0xFF)
        }
    }
}
