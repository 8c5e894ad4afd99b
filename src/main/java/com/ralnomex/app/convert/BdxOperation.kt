/*
 * Decodes the operands of one bdx operation into a flat record. fromBytes takes an opcode and a
 * ByteArrayReader positioned at that opcode's operands, then reads exactly that opcode's layout,
 * in stream order, into a new BdxOperation. One class serves every opcode, so each branch fills
 * only the fields its layout carries, and the rest keep their constructor defaults: zero, empty,
 * or 1 for trackOutput. Read order is the whole contract, because every read advances the shared
 * reader. A missing, extra or reordered read misaligns all later operations.
 */
package com.ralnomex.app.convert

/**
 * value holds the coordinate delta for move opcodes: 1 or -1 for the unit steps, otherwise the
 * decoded operand. nbt keeps each compound key mapped to the pair produced by readCompoundNbt.
 */
@Suppress("unused")
class BdxOperation(
    val code: Int,
    var blockConstantStringID: Int = 0,
    var blockStatesConstantStringID: Int = 0,
    var blockData: Int = 0,
    var blockStatesString: String = "",
    var value: Int = 0,
    var mode: Int = 0,
    var command: String = "",
    var customName: String = "",
    var tickdelay: Int = 0,
    var executeOnFirstTick: Int = 0,
    var trackOutput: Int = 1,
    var conditional: Int = 0,
    var needsRedstone: Int = 0,
    var runtimeId: Int = 0,
    var data: Int = 0,
    var chestData: ArrayList<ChestItem> = arrayListOf(),
    var nbt: MutableMap<String, Pair<Int, Any?>> = mutableMapOf(),
) {

    companion object {
        /**
         * Throws ConversionException for any opcode without a branch, NOP and TERMINATE among
         * them, so such codes must be handled before this is called.
         */
        @Throws(ConversionException::class)
        fun fromBytes(code: Int, r: ByteArrayReader): BdxOperation {
            val op = BdxOperation(code = code)

            when (code) {
                BdxOps.CREATE_CONSTANT_STRING -> {
                    op.blockStatesString = r.readString()
                }
                // The Z_0 forms read unsigned values, while the axis-specific ADD_INT16 and
                // ADD_INT32 forms below read signed ones.
                BdxOps.ADD_INT16_Z_0 -> {
                    op.value = r.readUShort()
                }
                BdxOps.ADD_INT16_X, BdxOps.ADD_INT16_Y, BdxOps.ADD_INT16_Z -> {
                    op.value = r.readShort().toInt()
                }
                BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_1 -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockStatesConstantStringID = r.readUShort()
                }
                BdxOps.ADD_Z_0, BdxOps.ADD_X, BdxOps.ADD_Y, BdxOps.ADD_Z -> {
                    // Unit steps carry no operand bytes, so the delta is fixed here instead of
                    // read.
                    op.value = 1
                }
                BdxOps.SUBTRACT_X, BdxOps.SUBTRACT_Y, BdxOps.SUBTRACT_Z -> {
                    op.value = -1
                }
                BdxOps.PLACE_BLOCK -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockData = r.readUShort()
                }
                BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_2 -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockStatesString = r.readString()
                }
                BdxOps.ADD_INT32_Z_0 -> {
                    // readUInt returns an Int, which is stored as is in value.
                    op.value = r.readUInt()
                }
                BdxOps.ADD_INT32_X, BdxOps.ADD_INT32_Y, BdxOps.ADD_INT32_Z -> {
                    op.value = r.readInt()
                }
                BdxOps.SET_COMMAND_BLOCK_DATA -> {
                    op.mode = r.readUInt()
                    op.command = r.readString()
                    op.customName = r.readString()
                    // This string is read and dropped so that the reader reaches tickdelay. The
                    // same discarded read appears in every command-block branch and must stay in
                    // place.
                    r.readString()
                    op.tickdelay = r.readInt()
                    op.executeOnFirstTick = r.readByte()
                    op.trackOutput = r.readByte()
                    op.conditional = r.readByte()
                    op.needsRedstone = r.readByte()
                }
                BdxOps.PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockData = r.readUShort()
                    op.mode = r.readUInt()
                    op.command = r.readString()
                    op.customName = r.readString()
                    r.readString()
                    op.tickdelay = r.readInt()
                    op.executeOnFirstTick = r.readByte()
                    op.trackOutput = r.readByte()
                    op.conditional = r.readByte()
                    op.needsRedstone = r.readByte()
                }
                BdxOps.ADD_INT8_X, BdxOps.ADD_INT8_Y, BdxOps.ADD_INT8_Z -> {
                    // The signed byte read lets an int8 offset be negative, for example a stored
                    // byte 0xFF gives -1.
                    op.value = r.readByteSigned()
                }
                BdxOps.USE_RUNTIME_ID_POOL -> {
                    // Only a one-byte pool index is read into runtimeId.
                    op.runtimeId = r.readByte()
                }
                BdxOps.PLACE_RUNTIME_BLOCK -> {
                    op.runtimeId = r.readUShort()
                }
                BdxOps.PLACE_BLOCK_WITH_RUNTIME_ID -> {
                    op.runtimeId = r.readUInt()
                }
                BdxOps.PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA -> {
                    op.runtimeId = r.readUShort()
                    op.mode = r.readUInt()
                    op.command = r.readString()
                    op.customName = r.readString()
                    r.readString()
                    op.tickdelay = r.readInt()
                    op.executeOnFirstTick = r.readByte()
                    op.trackOutput = r.readByte()
                    op.conditional = r.readByte()
                    op.needsRedstone = r.readByte()
                }
                BdxOps.PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32 -> {
                    op.runtimeId = r.readUInt()
                    op.mode = r.readUInt()
                    op.command = r.readString()
                    op.customName = r.readString()
                    r.readString()
                    op.tickdelay = r.readInt()
                    op.executeOnFirstTick = r.readByte()
                    op.trackOutput = r.readByte()
                    op.conditional = r.readByte()
                    op.needsRedstone = r.readByte()
                }
                BdxOps.PLACE_COMMAND_BLOCK_WITH_CB_DATA -> {
                    op.data = r.readUShort()
                    op.mode = r.readUInt()
                    op.command = r.readString()
                    op.customName = r.readString()
                    r.readString()
                    op.tickdelay = r.readInt()
                    op.executeOnFirstTick = r.readByte()
                    op.trackOutput = r.readByte()
                    op.conditional = r.readByte()
                    op.needsRedstone = r.readByte()
                }
                BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA -> {
                    op.runtimeId = r.readUShort()
                    op.chestData = readChestData(r)
                }
                BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32 -> {
                    op.runtimeId = r.readUInt()
                    op.chestData = readChestData(r)
                }
                BdxOps.ASSIGN_DEBUG_DATA -> {
                    // A uint32 length is followed by that many bytes. For example, length 10 skips
                    // 10 bytes. The resulting op holds nothing but its code.
                    r.skip(r.readUInt())
                }
                BdxOps.PLACE_BLOCK_WITH_CHEST_DATA -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockData = r.readUShort()
                    op.chestData = readChestData(r)
                }
                BdxOps.PLACE_BLOCK_WITH_NBT_DATA -> {
                    op.blockConstantStringID = r.readUShort()
                    op.blockStatesConstantStringID = r.readUShort()
                    // A ushort sits between the block-state ID and the compound and is read
                    // without being kept.
                    r.readUShort()
                    // The decoded compound is copied into a mutable map so that the nbt field can
                    // be changed later.
                    op.nbt = r.readCompoundNbt().toMutableMap()
                }
                else -> {
                    // The opcode is shown as at least two hex digits, so 9 prints as 0x09.
                    throw ConversionException("不支持的 bdx 操作码 0x%02X".format(code))
                }
            }

            return op
        }

        private fun readChestData(r: ByteArrayReader): ArrayList<ChestItem> {
            // A single count byte comes first, so a count of 0 yields an empty list. Each entry is
            // then read as a string, a byte, a ushort and a byte. Kotlin evaluates the constructor
            // arguments left to right, which keeps that order matched to the stream.
            val count = r.readByte()
            return ArrayList(
                (0 until count).map {
                    ChestItem(
                        r.readString(),
                        r.readByte(),
                        r.readUShort(),
                        r.readByte(),
                    )
                }
            )
        }
    }
}
