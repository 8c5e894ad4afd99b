/*
 * Names the bdx opcodes and groups them for decoding. placeBlockCodes lists the opcodes treated as
 * block placements, including SET_COMMAND_BLOCK_DATA, and xChange, yChange and zChange list the
 * opcodes that change one coordinate. opSize gives the operand byte count after each opcode and
 * uses -1 for layouts that BdxOperation.fromBytes must parse field by field. The fixed sizes match
 * the reads in fromBytes: PLACE_BLOCK reads two ushorts, so 4; ADD_INT8_X reads one byte, so 1;
 * ADD_X reads nothing, so 0.
 */
package com.ralnomex.app.convert

@Suppress("unused")
object BdxOps {
    const val CREATE_CONSTANT_STRING = 0x01
    const val PLACE_BLOCK_WITH_BLOCK_STATES_1 = 0x05
    /**
     * Decoded as unsigned, unlike ADD_INT16_Z, which is signed.
     */
    const val ADD_INT16_Z_0 = 0x06
    const val PLACE_BLOCK = 0x07
    const val ADD_Z_0 = 0x08
    /**
     * Listed in opSize with size 0, but fromBytes has no branch for it and throws.
     */
    const val NOP = 0x09
    /**
     * This is the unsigned four-byte counterpart of ADD_INT16_Z_0.
     */
    const val ADD_INT32_Z_0 = 0x0C
    const val PLACE_BLOCK_WITH_BLOCK_STATES_2 = 0x0D
    const val ADD_X = 0x0E
    const val SUBTRACT_X = 0x0F
    const val ADD_Y = 0x10
    const val SUBTRACT_Y = 0x11
    const val ADD_Z = 0x12
    const val SUBTRACT_Z = 0x13
    const val ADD_INT16_X = 0x14
    const val ADD_INT32_X = 0x15
    const val ADD_INT16_Y = 0x16
    const val ADD_INT32_Y = 0x17
    const val ADD_INT16_Z = 0x18
    const val ADD_INT32_Z = 0x19
    /**
     * No block ID is read for this opcode, yet it is still listed in placeBlockCodes.
     */
    const val SET_COMMAND_BLOCK_DATA = 0x1A
    const val PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA = 0x1B
    const val ADD_INT8_X = 0x1C
    const val ADD_INT8_Y = 0x1D
    const val ADD_INT8_Z = 0x1E
    /**
     * The operand is a single byte, matching its size of 1.
     */
    const val USE_RUNTIME_ID_POOL = 0x1F
    const val PLACE_RUNTIME_BLOCK = 0x20
    const val PLACE_BLOCK_WITH_RUNTIME_ID = 0x21
    const val PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA = 0x22
    const val PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32 = 0x23
    const val PLACE_COMMAND_BLOCK_WITH_CB_DATA = 0x24
    const val PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA = 0x25
    const val PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32 = 0x26
    /**
     * The variable size covers a uint32 length plus that many skipped bytes.
     */
    const val ASSIGN_DEBUG_DATA = 0x27
    const val PLACE_BLOCK_WITH_CHEST_DATA = 0x28
    const val PLACE_BLOCK_WITH_NBT_DATA = 0x29
    /**
     * Listed in opSize with size 0 but in no group set, and it has no fromBytes branch.
     */
    const val TERMINATE = 0x58

    val placeBlockCodes = setOf(
        PLACE_BLOCK_WITH_BLOCK_STATES_1,
        PLACE_BLOCK,
        PLACE_BLOCK_WITH_BLOCK_STATES_2,
        SET_COMMAND_BLOCK_DATA,
        PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA,
        PLACE_RUNTIME_BLOCK,
        PLACE_BLOCK_WITH_RUNTIME_ID,
        PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA,
        PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32,
        PLACE_COMMAND_BLOCK_WITH_CB_DATA,
        PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA,
        PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32,
        PLACE_BLOCK_WITH_CHEST_DATA,
        PLACE_BLOCK_WITH_NBT_DATA,
    )

    val xChange = setOf(ADD_X, SUBTRACT_X, ADD_INT16_X, ADD_INT32_X, ADD_INT8_X)
    val yChange = setOf(ADD_Y, SUBTRACT_Y, ADD_INT16_Y, ADD_INT32_Y, ADD_INT8_Y)
    /**
     * All Z_0 forms are included, so they count as Z changes alongside the plain Z opcodes.
     */
    val zChange = setOf(ADD_INT16_Z_0, ADD_Z_0, ADD_INT32_Z_0, ADD_Z, SUBTRACT_Z, ADD_INT16_Z, ADD_INT32_Z, ADD_INT8_Z)

    // -1 表示变长操作（需要特殊解析），其余为固定读取字节数
    val opSize = mapOf(
        CREATE_CONSTANT_STRING to -1,
        PLACE_BLOCK_WITH_BLOCK_STATES_1 to 4,
        ADD_INT16_Z_0 to 2,
        PLACE_BLOCK to 4,
        ADD_Z_0 to 0,
        NOP to 0,
        ADD_INT32_Z_0 to 4,
        PLACE_BLOCK_WITH_BLOCK_STATES_2 to -1,
        ADD_X to 0,
        SUBTRACT_X to 0,
        ADD_Y to 0,
        SUBTRACT_Y to 0,
        ADD_Z to 0,
        SUBTRACT_Z to 0,
        ADD_INT16_X to 2,
        ADD_INT32_X to 4,
        ADD_INT16_Y to 2,
        ADD_INT32_Y to 4,
        ADD_INT16_Z to 2,
        ADD_INT32_Z to 4,
        SET_COMMAND_BLOCK_DATA to -1,
        PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA to -1,
        ADD_INT8_X to 1,
        ADD_INT8_Y to 1,
        ADD_INT8_Z to 1,
        USE_RUNTIME_ID_POOL to 1,
        PLACE_RUNTIME_BLOCK to 2,
        PLACE_BLOCK_WITH_RUNTIME_ID to 4,
        PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA to -1,
        PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32 to -1,
        PLACE_COMMAND_BLOCK_WITH_CB_DATA to -1,
        PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA to -1,
        PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32 to -1,
        ASSIGN_DEBUG_DATA to -1,
        PLACE_BLOCK_WITH_CHEST_DATA to -1,
        PLACE_BLOCK_WITH_NBT_DATA to -1,
        TERMINATE to 0,
    )
}
