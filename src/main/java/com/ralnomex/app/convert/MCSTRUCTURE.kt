/*
 * Plugs the mcstructure NBT format into the StructureCodec interface. Decoding and encoding both
 * go through an intermediate McstructureCodec model, and encoding ends with NbtParser.write to
 * produce the output bytes.
 */
package com.ralnomex.app.convert

object MCSTRUCTURE : StructureCodec {
    override val name: String = "MCSTRUCTURE"
    override val tag: DataType = DataType.NBT
    override val canEncode: Boolean = true
    override val defaultExtension: String = ".mcstructure"

    /**
     * Data counts as mcstructure only if it is a compound with size, structure_world_origin and a
     * structure child compound.
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        @Suppress("UNCHECKED_CAST")
        val nbt = data as Map<String, Pair<Int, Any?>>
        return NbtParser.get(nbt, "size") != null &&
                NbtParser.get(nbt, "structure_world_origin") != null &&
                NbtParser.child(nbt, "structure") != null
    }

    /**
     * Expects data that has already passed verify; anything other than a map fails the cast.
     */
    override fun decode(data: Any): CommonStructure {
        @Suppress("UNCHECKED_CAST")
        val nbt = data as Map<String, Pair<Int, Any?>>
        val mcData = McstructureCodec.fromNbt(nbt)
        return McstructureCodec.toCommonStructure(mcData)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val mcData = McstructureCodec.fromCommonStructure(structure, ignoreAir)
        val nbt = McstructureCodec.toNbt(mcData)
        return NbtParser.write(nbt, null, true)
    }
}
