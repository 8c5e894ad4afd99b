/*
 * Block is an immutable block value built only through the companion invoke, which turns the
 * states argument into a string-keyed map. A map is copied as is, while an Int or String goes to
 * BlockMapper.transforBlock. invoke then returns a shared instance from a cache keyed by name,
 * states and waterlogged. The data value, runaway id and bracketed block string are computed once
 * for each new instance. toNbt and fromNbt convert to and from a map of tag-type and value pairs.
 */
package com.ralnomex.app.convert

class Block private constructor(
    val name: String,
    val states: Map<String, Any>,
    val waterlogged: Boolean
) {
    /**
     * These derived fields run BlockMapper at construction, so thanks to the cache this happens
     * once per distinct key.
     */
    val dataValue: Pair<Int, Int> = BlockMapper.transforDatavalue(name, states)
    val runawayID: String = BlockMapper.blockTransforRunaway(name, states)
    /**
     * Example: name "minecraft:stone" with states {a=1} gives "minecraft:stone[a=1]", and empty
     * states give "minecraft:stone[]". Entry order follows the map's iteration order.
     */
    val blockString: String = "$name[${states.entries.joinToString(",") { "${it.key}=${it.value}" }}]"

    /**
     * Only the three constructor fields are compared, which matches the cache key, so equal blocks
     * are the same cached instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Block) {
            return other.name == name && other.states == states && other.waterlogged == waterlogged
        }
        return false
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + states.hashCode()
        result = 31 * result + waterlogged.hashCode()
        return result
    }

    /**
     * A Boolean becomes BYTE 1 or 0, an Int becomes INT, and anything else becomes a STRING via
     * toString. "val" holds the second part of dataValue as a short.
     */
    fun toNbt(): Map<String, Pair<Int, Any>> {
        val nbtStates = states.mapValues { (_, value) ->
            when (value) {
                is Boolean -> NbtTags.BYTE to (if (value) 1 else 0)
                is Int -> NbtTags.INT to value
                else -> NbtTags.STRING to value.toString()
            }
        }
        return mapOf(
            "name" to (NbtTags.STRING to name),
            "states" to (NbtTags.COMPOUND to nbtStates),
            "val" to (NbtTags.SHORT to dataValue.second.toShort()),
            "version" to (NbtTags.INT to 17959425)
        )
    }

    companion object {
        /**
         * This is a plain HashMap that is shared by every caller and never cleared, so it grows
         * with each distinct key.
         */
        private val cache = HashMap<Triple<String, Map<String, Any>, Boolean>, Block>()

        operator fun invoke(name: String, states: Any = emptyMap<String, Any>(), waterlogged: Boolean = false): Block {
            val blockNameStates = when (states) {
                is Map<*, *> -> {
                    val mapped = mutableMapOf<String, Any>()
                    for ((k, v) in states) {
                        // Keys are turned into strings and null values become "", so the stored
                        // states never hold null.
                        mapped[k.toString()] = v ?: ""
                    }
                    name to mapped
                }
                is Int -> BlockMapper.transforBlock(name, states)
                is String -> BlockMapper.transforBlock(name, states)
                else -> name to emptyMap()
            }
            
            val key = Triple(blockNameStates.first, blockNameStates.second, waterlogged)
            return cache.getOrPut(key) {
                Block(blockNameStates.first, blockNameStates.second, waterlogged)
            }
        }

        /**
         * This overload forwards a typed map to the general invoke, with waterlogged left at
         * false.
         */
        operator fun invoke(name: String, states: Map<String, Any>): Block = invoke(name, states as Any)

        fun fromNbt(root: Map<String, Pair<Int, Any>>): Block {
            // A missing name falls back to "minecraft:air", and missing states fall back to an
            // empty map.
            val name = NbtParser.get(root, "name")?.toString() ?: "minecraft:air"
            val rawStates = NbtParser.child(root, "states") ?: emptyMap()
            val states = rawStates.mapValuesTo(HashMap<String, Any>()) { (_, pair) ->
                val (type, v) = pair
                when (type) {
                    // A BYTE tag becomes a Boolean, mirroring toNbt, which writes Booleans as byte 1
                    // or 0.
                    NbtTags.BYTE -> (v as Number).toInt() != 0
                    NbtTags.INT -> (v as Number).toInt()
                    else -> v.toString()
                }
            }
            // waterlogged is not read from the NBT and is always false. The result still goes
            // through invoke, so it is cached.
            return Block(name, states, false)
        }
    }
}
