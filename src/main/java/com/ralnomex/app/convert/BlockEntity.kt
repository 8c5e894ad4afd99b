/*
 * Builds default NBT compound maps for block entities such as containers, command blocks, signs,
 * beds and banners, and clones entity templates read from a gzip asset. Every map holds a tag name
 * mapped to a pair of an NbtTags type code and a value. load must run before generateEntity, which
 * otherwise finds no template and returns null. getNbtUID, getNbtID and generateBlockEntityNBT
 * classify a block id with the same ordered checks, so a change to one branch order should be
 * mirrored in the other two.
 */
package com.ralnomex.app.convert

import android.content.Context
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import kotlin.io.readBytes
import kotlin.io.use

/**
 * 方块实体 NBT 生成（命令方块、容器、告示牌等）+ 实体(entity)模板加载。
 */
object BlockEntity {
    /**
     * Lookup keyed by fully qualified block id. Membership decides category 1 in getNbtUID and the
     * container branch in the other two dispatchers, and the mapped value becomes the NBT id tag.
     */
    private val containerNbtId = mapOf(
        "minecraft:chest" to "Chest",
        "minecraft:trapped_chest" to "Chest",
        "minecraft:lit_blast_furnace" to "BlastFurnace",
        "minecraft:hopper" to "Hopper",
        "minecraft:shulker_box" to "ShulkerBox",
        "minecraft:undyed_shulker_box" to "ShulkerBox",
        "minecraft:barrel" to "Barrel",
        "minecraft:dispenser" to "Dispenser",
        "minecraft:dropper" to "Dropper",
        "minecraft:furnace" to "Furnace",
        "minecraft:lit_furnace" to "Furnace",
        "minecraft:smoker" to "Smoker",
        "minecraft:lit_smoker" to "Smoker",
        "minecraft:blast_furnace" to "BlastFurnace",
        "minecraft:ender_chest" to "EnderChest",
    )

    // ===== 实体 NBT 模板（entityNBT.gzip：id 长度 uint32 / NBT 长度 uint32 / id / NBT）=====

    private val entityNbt = HashMap<String, Map<String, Pair<Int, Any?>>>()

    /** 懒加载实体模板，重复调用安全 */
    @Synchronized
    fun load(context: Context) {
        // Guard against reparsing. It relies on at least one entry having parsed, so an asset with
        // no readable entries is read again on every call.
        if (entityNbt.isNotEmpty()) return
        val gz = context.assets.open("entityNBT.gzip").use { it.readBytes() }
        val raw = GZIPInputStream(ByteArrayInputStream(gz)).use { it.readBytes() }
        var off = 0
        // Each record starts with two big-endian uint32 lengths. For example, header bytes 00 00
        // 00 0E 00 00 01 00 give a 14-byte id followed by 256 NBT bytes.
        while (off + 8 <= raw.size) {
            val len1 = ((raw[off].toInt() and 0xFF) shl 24) or ((raw[off + 1].toInt() and 0xFF) shl 16) or
                ((raw[off + 2].toInt() and 0xFF) shl 8) or (raw[off + 3].toInt() and 0xFF)
            val len2 = ((raw[off + 4].toInt() and 0xFF) shl 24) or ((raw[off + 5].toInt() and 0xFF) shl 16) or
                ((raw[off + 6].toInt() and 0xFF) shl 8) or (raw[off + 7].toInt() and 0xFF)
            off += 8
            // Zero lengths or a record running past the buffer end stop parsing, and entries read
            // before that point stay loaded.
            if (len1 == 0 || len2 == 0 || off + len1 + len2 > raw.size) break
            val id = String(raw, off, len1, Charsets.UTF_8)
            val nbtBytes = raw.copyOfRange(off + len1, off + len1 + len2)
            try {
                entityNbt[id] = NbtParser.read(nbtBytes, true)
            } catch (_: Exception) {
                // 单条损坏跳过，不影响其他实体
            }
            off += len1 + len2
        }
    }

    /**
     * 生成一个实体的 NBT（按 id 取模板、改 UniqueID/Pos/CustomName）。
     * pos: x,y,z 方块坐标；返回 Map<标签, (type, 值)>，找不到实体返回 null。
     */
    fun generateEntity(id: String, pos: IntArray, name: String? = null): MutableMap<String, Pair<Int, Any?>>? {
        // Only an exact minecraft: prefix is kept. Any other id, even one with its own namespace,
        // gets minecraft: prepended, unlike the contains check used by the block entity helpers.
        val fullName = if (id.startsWith("minecraft:")) id else "minecraft:$id"
        val tmpl = entityNbt[fullName] ?: return null
        // The edits below go to the map deepCopyNbt returns, not to tmpl itself.
        val nbt = deepCopyNbt(tmpl)
        // UniqueID: long，取 [-2^62, 0) 内的随机值
        val uid = ((Math.random() * 4611686018427387904.0).toLong()) - 4611686018427387904L
        nbt["UniqueID"] = NbtTags.LONG to uid
        // pos needs at least three elements. Block coordinates become floats directly, so (3, 64,
        // -7) becomes [3.0, 64.0, -7.0].
        nbt["Pos"] = NbtTags.LIST to (0 until 3).map { pos[it].toFloat() }
        if (name != null) nbt["CustomName"] = NbtTags.STRING to name
        return nbt
    }

    /** 方块实体类别编号：1 容器、2 命令方块、3 悬挂告示牌、4 告示牌、5 床、6 旗帜、7 架子；其他返回 null */
    fun getNbtUID(id: String): Int? {
        val i = if (id.contains(":")) id else "minecraft:$id"
        if (i in containerNbtId) return 1
        // Order matters here. hanging_sign must be tested before _sign because hanging sign ids
        // also end in _sign, so oak_hanging_sign gives 3 rather than 4. The bed check has no
        // underscore, so a bare minecraft:bed also matches.
        return when {
            i.endsWith("command_block") -> 2
            i.endsWith("hanging_sign") -> 3
            i.endsWith("_sign") -> 4
            i.endsWith("bed") -> 5
            i.endsWith("_banner") -> 6
            i.endsWith("_shelf") -> 7
            else -> null
        }
    }

    fun getNbtID(id: String): String? {
        val i = if (id.contains(":")) id else "minecraft:$id"
        // Container ids return their mapped value, so minecraft:lit_smoker gives Smoker.
        if (i in containerNbtId) return containerNbtId[i]
        return when {
            i.endsWith("command_block") -> "CommandBlock"
            i.endsWith("hanging_sign") -> "HangingSign"
            i.endsWith("_sign") -> "Sign"
            i.endsWith("bed") -> "Bed"
            i.endsWith("_banner") -> "Banner"
            i.endsWith("_shelf") -> "Shelf"
            else -> null
        }
    }

    fun generateBlockEntityNBT(id: String): MutableMap<String, Pair<Int, Any>>? {
        val i = if (id.contains(":")) id else "minecraft:$id"
        return when {
            // The non-null assertion holds because this branch only runs when the key is present.
            i in containerNbtId -> generateContainerNBT(containerNbtId[i]!!)
            i.endsWith("command_block") -> generateCommandBlockNBT("CommandBlock")
            i.endsWith("hanging_sign") -> generateSignNBT("HangingSign")
            i.endsWith("_sign") -> generateSignNBT("Sign")
            i.endsWith("bed") -> generateBedNBT("Bed")
            i.endsWith("_banner") -> generateBannerNBT("Banner")
            // Shelves reuse the container layout with id Shelf, though getNbtUID gives them their
            // own category 7.
            i.endsWith("_shelf") -> generateContainerNBT("Shelf")
            else -> null
        }
    }

    // ===== 各方块实体 NBT 默认值 =====

    fun generateCommandBlockNBT(nbtId: String): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "id" to (NbtTags.STRING to nbtId),
        "Command" to (NbtTags.STRING to ""),
        "CustomName" to (NbtTags.STRING to ""),
        "ExecuteOnFirstTick" to (NbtTags.BYTE to 1),
        "auto" to (NbtTags.BYTE to 0),
        "TickDelay" to (NbtTags.INT to 0),
        "conditionalMode" to (NbtTags.BYTE to 0),
        "TrackOutput" to (NbtTags.BYTE to 1),
        "Version" to (NbtTags.INT to 19),
    )

    /** 带具体命令的命令方块 NBT */
    fun generateCommandBlockNBT(
        command: String,
        customName: String,
        tickDelay: Int,
        auto: Boolean,
        conditional: Boolean,
        version: Int,
    ): MutableMap<String, Pair<Int, Any>> {
        // Starts from the defaults, so ExecuteOnFirstTick and TrackOutput stay 1 while the other
        // fields are overwritten. Booleans map to byte 1 or 0.
        val n = generateCommandBlockNBT("CommandBlock")
        n["Command"] = NbtTags.STRING to command
        n["CustomName"] = NbtTags.STRING to customName
        n["TickDelay"] = NbtTags.INT to tickDelay
        n["auto"] = NbtTags.BYTE to (if (auto) 1 else 0)
        n["conditionalMode"] = NbtTags.BYTE to (if (conditional) 1 else 0)
        n["Version"] = NbtTags.INT to version
        return n
    }

    fun generateContainerNBT(nbtId: String): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "Findable" to (NbtTags.BYTE to 0),
        "IsOpened" to (NbtTags.BYTE to 0),
        "isMovable" to (NbtTags.BYTE to 1),
        "id" to (NbtTags.STRING to nbtId),
        "Items" to (NbtTags.LIST to mutableListOf<Any>()),
    )

    /**
     * Each call returns a fresh map. SignTextColor stores the Long literal 0xFF000000 narrowed to
     * Int, which is -16777216.
     */
    private fun generateSignText(): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "FilteredText" to (NbtTags.STRING to ""),
        "HideGlowOutline" to (NbtTags.BYTE to 0),
        "IgnoreLighting" to (NbtTags.BYTE to 0),
        "PersistFormatting" to (NbtTags.BYTE to 1),
        "SignTextColor" to (NbtTags.INT to 0xFF000000.toInt()),
        "Text" to (NbtTags.STRING to ""),
        "TextOwner" to (NbtTags.STRING to ""),
    )

    /**
     * Front and back each call generateSignText, so the two sides hold separate maps and editing
     * one does not change the other.
     */
    fun generateSignNBT(nbtId: String): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "IsWaxed" to (NbtTags.BYTE to 0),
        "isMovable" to (NbtTags.BYTE to 1),
        "id" to (NbtTags.STRING to nbtId),
        "BackText" to (NbtTags.COMPOUND to generateSignText()),
        "FrontText" to (NbtTags.COMPOUND to generateSignText()),
    )

    fun generateBedNBT(nbtId: String): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "color" to (NbtTags.BYTE to 0),
        "isMovable" to (NbtTags.BYTE to 1),
        "id" to (NbtTags.STRING to nbtId),
    )

    fun generateBannerNBT(nbtId: String): MutableMap<String, Pair<Int, Any>> = mutableMapOf(
        "isMovable" to (NbtTags.BYTE to 1),
        "Type" to (NbtTags.INT to 0),
        "Patterns" to (NbtTags.LIST to mutableListOf<Any>()),
        "Base" to (NbtTags.INT to 0),
        "id" to (NbtTags.STRING to nbtId),
    )
}
