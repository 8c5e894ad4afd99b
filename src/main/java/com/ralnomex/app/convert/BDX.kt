/*
 * Adapts the BDX byte format to StructureCodec: verify accepts only a ByteArray that
 * BdxFile.fromBuffer parses without throwing, decode converts the parsed file, and encode hands
 * writing to BdxCodecWriter.
 */
package com.ralnomex.app.convert

/**
 * BDX 编解码适配器：委托给现有的 BdxFile（读）和 BdxCodecWriter（写）。
 */
object BDX : StructureCodec {
    override val name = "BDX"
    override val tag = DataType.BYTES
    override val canEncode = true
    override val defaultExtension = ".bdx"

    override fun verify(data: Any): Boolean =
        data is ByteArray && try { BdxFile.fromBuffer(data); true } catch (e: Exception) { false }

    override fun decode(data: Any): CommonStructure {
        val bdx = BdxFile.fromBuffer(data as ByteArray)
        return bdx.toCommonStructure()
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray =
        BdxCodecWriter.write(structure, ignoreAir)
}
