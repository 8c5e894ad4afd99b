/*
 * Converts block identifiers and block states between several forms. The forms are a namespaced id
 * with a state map, an integer data value, a dot-separated "runaway" string, and bracketed state
 * strings in two syntaxes. Every method reads the shared lookup tables in BlockData and builds its
 * own result. jeTransforBeBlock sits on top of the others: it parses or accepts states, renames
 * the id, asks transforBlock for default states, then overlays translated states. transforBlock
 * sorts the default states by key before any overrides are applied.
 */
package com.ralnomex.app.convert

import java.util.regex.Pattern

object BlockMapper {
    /**
     * Translation tables for two conventions. A cardinal direction name maps to one of two numeric
     * encodings, and a vertical half name maps to a boolean. For example, "east" becomes direction
     * 3 or facing_direction 5.
     */
    private val specialStates = mapOf(
        "direction" to mapOf("south" to 0, "west" to 1, "north" to 2, "east" to 3),
        "facing_direction" to mapOf("south" to 3, "west" to 4, "north" to 2, "east" to 5),
        "top_slot_bit" to mapOf("top" to true, "bottom" to false)
    )

    /**
     * Normalizes the id by adding a namespace and applying the old-id rename, then takes one of
     * two paths. An Int value is read as a data value: its binary string (5 gives "101") selects a
     * binaryStates entry, or the defaults if that entry is missing. Otherwise the defaults are
     * taken, and user states from a string or map override only keys that exist in the defaults
     * with values that supportValue accepts.
     */
    fun transforBlock(blockId: String, value: Any = emptyMap<String, Any>()): Pair<String, Map<String, Any>> {
        var id = blockId
        if (id.endsWith("seaLantern")) id = "sea_lantern"
        // The namespace is added before the oldBlockId lookup, so table keys are matched in
        // namespaced form.
        if (!id.contains(":")) id = "minecraft:$id"
        id = BlockData.oldBlockId[id] ?: id

        // The Int path needs the id in blockState. An Int for any other id falls through and,
        // being neither String nor Map, supplies no user states.
        if (id in BlockData.blockState && value is Int) {
            val data = BlockData.blockState[id]!!
            val binState = Integer.toBinaryString(value)
            return id to sortedMap(data.binaryStates[binState] ?: data.default)
        }

        var defaultStates: Map<String, Any>
        // For a legacy id, the base block's defaults are merged with the legacy entry's fixed
        // data. The right-hand side of + wins on duplicate keys.
        if (id in BlockData.oldBlockData) {
            val data = BlockData.oldBlockData[id]!!
            val base = BlockData.blockState[data.blockId]
            defaultStates = (base?.default ?: emptyMap()) + data.blockData
        } else {
            // An id found in neither table returns an empty state map and skips all user-state
            // handling.
            defaultStates = BlockData.blockState[id]?.default ?: return id to emptyMap()
        }
        val result = sortedMap(defaultStates)

        // Map keys are converted with toString, and null values become empty strings.
        val userStates: MutableMap<String, Any> = when (value) {
            is String -> beBlockStatesParser(value).toMutableMap()
            is Map<*, *> -> value.mapKeys { it.key.toString() }.mapValues { it.value ?: "" }.toMutableMap()
            else -> mutableMapOf()
        }

        // Only the four direction names are translated. The value goes to facing_direction if the
        // defaults have it, otherwise to direction, otherwise nowhere. The original key is removed
        // either way, so it never reaches the override loop.
        val direction = userStates["minecraft:cardinal_direction"]
        if (direction != null && direction in specialStates["direction"]!!) {
            if ("facing_direction" in result) {
                userStates["facing_direction"] = specialStates["facing_direction"]!![direction]!!
            } else if ("direction" in result) {
                userStates["direction"] = specialStates["direction"]!![direction]!!
            }
            userStates.remove("minecraft:cardinal_direction")
        }

        // The same rule applies to vertical half: the value is written only when the defaults
        // contain top_slot_bit, but the source key is always dropped.
        val verticalHalf = userStates["minecraft:vertical_half"]
        if (verticalHalf != null && verticalHalf in specialStates["top_slot_bit"]!!) {
            if ("top_slot_bit" in result) {
                userStates["top_slot_bit"] = specialStates["top_slot_bit"]!![verticalHalf]!!
            }
            userStates.remove("minecraft:vertical_half")
        }

        // support is looked up under the id after renaming, not under a legacy entry's base id. So
        // a legacy id absent from blockState gets no overrides at all.
        val support = BlockData.blockState[id]?.supportValue ?: emptyMap()
        for ((key, v) in userStates) {
            if (key in result && key in support) {
                // The cast below holds because sortedMap always builds a LinkedHashMap.
                if (BlockData.supportContains(support[key]!!, v)) {
                    (result as MutableMap<String, Any>)[key] = v
                }
            }
        }
        return id to result
    }

    // Copies the entries into an insertion-ordered map sorted by key
    private fun sortedMap(m: Map<String, Any>): Map<String, Any> {
        return LinkedHashMap<String, Any>().apply {
            m.entries.sortedBy { it.key }.forEach { put(it.key, it.value) }
        }
    }

    /**
     * Reverses the Int path of transforBlock. It returns the runtime id (0 when unknown) and the
     * binaryStates key whose state map equals the given one exactly, read as base 2; key "101"
     * yields 5. Any extra or missing state means no match and a data value of 0.
     */
    fun transforDatavalue(id: String, states: Map<String, Any>): Pair<Int, Int> {
        val blockId = BlockData.schematicBlockToRuntimeId[id] ?: 0
        val blockData = BlockData.blockState[id] ?: return blockId to 0
        for ((key, v) in blockData.binaryStates) {
            if (v == states) return blockId to key.removePrefix("").toInt(2)
        }
        return blockId to 0
    }

    /**
     * Splits "name.stateA.stateB" on dots: the first part is the id and the rest are candidate
     * values. For each runawayKey in order, the first candidate that supportValue accepts is
     * assigned. A candidate is not consumed, so one candidate can fill several keys.
     */
    fun runawayTransforBlock(id: String): Pair<String, Map<String, Any>> {
        val parts = id.split(".")
        var blockId = parts[0]
        val rawStates = parts.drop(1)
        if (!blockId.contains(":")) blockId = "minecraft:$blockId"
        val blockData = BlockData.blockState[blockId] ?: return blockId to emptyMap()
        if (rawStates.isEmpty() || blockData.runawayKey.isEmpty()) return blockId to emptyMap()

        val states = mutableMapOf<String, Any>()
        val support = blockData.supportValue
        for (key in blockData.runawayKey) {
            for (rawState in rawStates) {
                var processedState = rawState
                // Only the first match is rewritten. The matched range is replaced by an
                // underscore plus the lowercased first character of the match.
                val matcher = upperPattern.matcher(processedState)
                if (matcher.find()) {
                    val start = matcher.start()
                    val end = matcher.end()
                    val head = processedState.substring(0, start)
                    val lowered = processedState[start].lowercaseChar()
                    val tail = processedState.substring(end)
                    processedState = "${head}_$lowered$tail"
                }
                // only keys with known supported values are filled in
                if (key in support) {
                    // A rejected candidate moves on to the next one. The first accepted candidate
                    // ends the search for this key.
                    if (!BlockData.supportContains(support[key]!!, processedState)) continue
                    states[key] = processedState
                    break
                }
            }
        }
        return blockId to states
    }

    /**
     * Builds the runaway form. It strips the namespace, then appends each runawayKey's value in
     * key order, converted from underscores to camel case. For example, "minecraft:x" with value
     * "smooth_stone" becomes "x.smoothStone". Keys missing from states are skipped.
     */
    fun blockTransforRunaway(id: String, states: Map<String, Any>): String {
        var runawayId = id.removePrefix("minecraft:")
        val blockData = BlockData.blockState[id] ?: return runawayId
        if (blockData.runawayKey.isEmpty()) return runawayId
        for (key in blockData.runawayKey) {
            val rawState = states[key]?.toString() ?: continue
            var state = rawState.split("_").let {
                it[0] + it.drop(1).joinToString("") { part -> part[0].uppercaseChar() + part.substring(1) }
            }
            runawayId += ".$state"
        }
        return runawayId
    }

    /**
     * Resolves a data value in three tiers, and the first hit wins. The tiers are the first
     * runawayRegExp pattern found in the id, then runawayCustom by exact id, then blockState
     * binaryStates. If all three miss, the states are empty. Data value 3 is looked up as "11".
     */
    fun runawayDataValueTransforBlock(blockId: String, dataValue: Int): Pair<String, Map<String, Any>> {
        var id = blockId
        if (!id.contains(":")) id = "minecraft:$id"
        val binState = Integer.toBinaryString(dataValue)
        val states = mutableMapOf<String, Any>()
        var targetRegExp: String? = null

        for ((regExp, _) in BlockData.runawayRegExp) {
            if (Pattern.compile(regExp).matcher(id).find()) {
                targetRegExp = regExp
                break
            }
        }

        // Only the first matching pattern is consulted. If it lacks the binary key, lookup falls
        // through to the custom table rather than trying later patterns.
        if (targetRegExp != null && binState in BlockData.runawayRegExp[targetRegExp]!!) {
            states.putAll(BlockData.runawayRegExp[targetRegExp]!![binState]!!)
            return id to states
        }

        if (id in BlockData.runawayCustom && binState in BlockData.runawayCustom[id]!!) {
            states.putAll(BlockData.runawayCustom[id]!![binState]!!)
            return id to states
        }

        if (id in BlockData.blockState) {
            states.putAll(BlockData.blockState[id]!!.binaryStates[binState] ?: emptyMap())
        }
        return id to states
    }

    /**
     * After the oldBlockId rename, searches oldBlockData for the first legacy entry based on this
     * id whose fixed states are all present with equal values. That entry's legacy id replaces the
     * id, and those states are removed because the legacy id implies them. For example, an entry
     * {color: red} with states {color: red, x: 1} gives the legacy id and {x: 1}. An entry with
     * empty blockData matches anything.
     */
    fun upgradeBlock(blockId: String, states: Map<String, Any>): Pair<String, Map<String, Any>> {
        var id = blockId
        val statesMap = HashMap(states)
        id = BlockData.oldBlockId[id] ?: id
        var nbtStates = mutableListOf<String>()
        for ((oldId, data) in BlockData.oldBlockData) {
            if (data.blockId != id) continue
            var match = true
            // every state of the entry must match
            for ((k, v) in data.blockData) {
                if (k in statesMap && v == statesMap[k]) {
                    nbtStates.add(k)
                } else {
                    match = false
                }
            }
            if (match) {
                id = oldId
                break
            }
            // States matched by a failed entry are discarded so they are not stripped from the
            // result.
            nbtStates.clear()
        }
        for (state in nbtStates) {
            statesMap.remove(state)
        }
        return id to statesMap
    }

    private val upperPattern = Pattern.compile("")
    private val keyMatch = Pattern.compile("")
    private val equalMatch = Pattern.compile("=|:")
    /**
     * Accepts a double-quoted string with backslash escapes, true, false, or an unsigned decimal
     * integer.
     */
    private val valueMatch = Pattern.compile("\"(\\\\.|[^\\\\\"]){0,}\"|true|false|[0-9]+")

    /**
     * Scans a bracketed list such as "[a=1, b:\"x\"]". Keys and values are separated by = or :,
     * entries by commas, and spaces are skipped. true and false become Boolean, digits become Int,
     * and other values stay strings. Parsing stops at the first malformed element and returns what
     * was parsed so far, so it never throws on bad input.
     */
    fun beBlockStatesParser(s: String): Map<String, Any> {
        var i = 0
        while (i < s.length && s[i] == ' ') i++
        if (i >= s.length || s[i] != '[') return emptyMap()
        i++
        val result = LinkedHashMap<String, Any>()
        while (i < s.length) {
            while (i < s.length && s[i] == ' ') i++
            val matcher = keyMatch.matcher(s)
            matcher.region(i, s.length)
            // Setting a region and then checking the start anchors the match, so a match found
            // later in the string is rejected.
            if (!matcher.find() || matcher.start() != i) return result
            i = matcher.end()
            var pos = i
            while (pos < s.length && s[pos] == ' ') pos++
            val eqMatcher = equalMatch.matcher(s)
            eqMatcher.region(pos, s.length)
            if (!eqMatcher.find() || eqMatcher.start() != pos) return result
            pos = eqMatcher.end()
            while (pos < s.length && s[pos] == ' ') pos++
            val valMatcher = valueMatch.matcher(s)
            valMatcher.region(pos, s.length)
            if (!valMatcher.find() || valMatcher.start() != pos) return result
            i = valMatcher.end()
            val key = matcher.group().trim(*charArrayOf())
            val rawValue = valMatcher.group()
            val value: Any = when {
                rawValue == "true" -> true
                rawValue == "false" -> false
                else -> rawValue.toIntOrNull() ?: rawValue.trim(*charArrayOf())
            }
            result[key] = value
            pos = i
            while (pos < s.length && s[pos] == ' ') pos++
            if (pos >= s.length || s[pos] != ',') return result
            i = pos + 1
        }
        return result
    }

    /**
     * Accepts either an id with separate states, or one "id[k=v,...]" string. It returns the
     * converted id, the converted states, and whether the input was waterlogged. States are
     * layered in order: transforBlock defaults, then pattern-based handlers, then the per-key
     * tables of the jeIdentifier entry, then the jeSpecial flag sum.
     */
    fun jeTransforBeBlock(blockId: String, states: Map<String, Any>? = null): Triple<String, Map<String, Any>, Boolean> {
        val blockStates: Map<String, Any>
        val blockIdentifier: String

        if (states != null) {
            blockStates = states
            blockIdentifier = blockId
        } else {
            // Without a bracket, the whole string is the id and the state string is empty, which
            // parses to no states.
            val idLength = blockId.indexOf('[').let { if (it < 0) blockId.length else it }
            blockIdentifier = blockId.substring(0, idLength)
            val stateString = blockId.substring(idLength)
            blockStates = jeBlockStatesParser(stateString)
        }

        var id = if (!blockIdentifier.contains(":")) "minecraft:$blockIdentifier" else blockIdentifier
        // toString of a missing value gives "null", so a missing waterlogged state counts as
        // false.
        val waterlogged = blockStates["waterlogged"].toString() == "true"

        val cBlockIdentifier = BlockData.jeIdentifier[id]
        // slabVerify keeps the id from before the rename. Pattern lookups and the stem check use
        // it.
        val slabVerify = id
        id = cBlockIdentifier?.get("name")?.toString() ?: id

        val slabPattern = Pattern.compile("_slab$")
        // Double slabs get a new id, with the suffix test on the original id and the edit on the
        // renamed one. "minecraft:stone_slab" loses 5 characters, and "minecraft:stone_slab2"
        // loses 6 because of its trailing digit. Both become "minecraft:stone_double_slab".
        if (slabPattern.matcher(slabVerify).find() && blockStates["type"]?.toString() == "double") {
            id = if (id.endsWith("cut_copper_slab")) {
                id.replace("cut_copper_slab", "double_cut_copper_slab")
            } else {
                val last = id.last()
                if (last in '0'..'9') {
                    id.substring(0, id.length - 6) + "_double_slab"
                } else {
                    id.substring(0, id.length - 5) + "_double_slab"
                }
            }
        }

        // Called without a value, so only the defaults (or an empty map) come back.
        var (beid, beblockStates) = transforBlock(id)
        if (slabVerify.endsWith("big_dripleaf_stem")) {
            (beblockStates as MutableMap<String, Any>)["big_dripleaf_head"] = false
        }

        var targetIdentifier: String? = null
        // The first key whose pattern is found in the original id wins, so the table's iteration
        // order decides overlaps.
        for ((key, _) in BlockData.jeIdentifierAndState) {
            if (Pattern.compile(key).matcher(slabVerify).find()) {
                targetIdentifier = key
                break
            }
        }

        val statesClone = HashMap(blockStates)
        val specialStateHandlers = BlockData.jeIdentifierAndState[targetIdentifier]
        if (specialStateHandlers != null) {
            // Each handler applies only when the input has its state and its value appears in the
            // handler table. The handler's BEstate target must also exist among the default
            // states.
            for ((stateKey, statesDataAny) in specialStateHandlers) {
                val stateName = blockStates[stateKey]?.toString() ?: continue
                val statesData = statesDataAny as? Map<String, Any> ?: continue
                if (stateName !in statesData) continue

                val beStateKey = statesData["BEstate"]?.toString() ?: continue
                if (beStateKey !in beblockStates) continue

                // Floor and ceiling buttons take the first applicable handler and stop. The state
                // is not removed from statesClone, so the later loop still sees it.
                if (targetIdentifier == "_button$" && (blockStates["face"]?.toString() in setOf("floor", "ceiling"))) {
                    (beblockStates as MutableMap<String, Any>)[beStateKey] = statesData[stateName] ?: continue
                    break
                }

                // a double slab keeps its block state but the state is still consumed
                if (!(targetIdentifier == "_slab$" && blockStates[stateKey]?.toString() == "double")) {
                    (beblockStates as MutableMap<String, Any>)[beStateKey] = statesData[stateName] ?: continue
                }
                // Consumed states are removed so the per-key mapping and the flag sum below do not
                // reuse them.
                statesClone.remove(stateKey)
            }
        }

        // Each remaining state is looked up in the jeIdentifier entry, which maps target state
        // names to value tables. The first target present in the defaults is used, and the value
        // is translated by its string form. A null table copies the value unchanged, and
        // untranslatable values are skipped.
        for ((key, value) in statesClone) {
            if (key !in blockStates) continue
            val statesData = cBlockIdentifier?.get(key) as? Map<String, Any> ?: continue

            var targetBeState: String? = null
            var finalValue: Any? = null
            for ((beStateKey, beState) in statesData) {
                if (beStateKey in beblockStates) {
                    targetBeState = beStateKey
                    finalValue = beState
                    break
                }
            }
            if (targetBeState == null) continue

            var resolvedValue: Any? = value
            if (finalValue != null) {
                val valueMap = finalValue as? Map<String, Any>
                resolvedValue = valueMap?.get(value.toString())
            }
            resolvedValue ?: continue
            (beblockStates as MutableMap<String, Any>)[targetBeState] = resolvedValue
        }

        // jeSpecial is keyed by the converted id. With no Operation, the flags of remaining states
        // whose value is "true" are ORed: flags 1 and 4 give 5. The result is written under
        // BEstate; if BEstate is missing, the method returns without it.
        val beSpecialState = BlockData.jeSpecial[beid]
        if (beSpecialState != null) {
            val operation = beSpecialState["Operation"]?.toString() ?: ""
            if (operation == "") {
                // combine the flags of all states that are set to true
                var specialValue = 0
                for ((key, value) in statesClone) {
                    val checkValue = beSpecialState[key]
                    if (checkValue != null && value.toString() == "true") {
                        specialValue = specialValue or ((checkValue as? Number)?.toInt() ?: 0)
                    }
                }
                val beStateKey = beSpecialState["BEstate"]?.toString() ?: return Triple(beid, beblockStates, waterlogged)
                (beblockStates as MutableMap<String, Any>)[beStateKey] = specialValue
            }
        }
        return Triple(beid, beblockStates, waterlogged)
    }

    /**
     * Uses the same anchored scanning as beBlockStatesParser, but only "=" separates keys from
     * values. Digits become Int and everything else stays a String, so "true" remains text.
     */
    fun jeBlockStatesParser(s: String): Map<String, Any> {
        var i = 0
        while (i < s.length && s[i] == ' ') i++
        if (i >= s.length || s[i] != '[') return emptyMap()
        i++
        val result = LinkedHashMap<String, Any>()
        while (i < s.length) {
            while (i < s.length && s[i] == ' ') i++
            val matcher = jeKeyMatch.matcher(s)
            matcher.region(i, s.length)
            if (!matcher.find() || matcher.start() != i) return result
            var pos = matcher.end()
            while (pos < s.length && s[pos] == ' ') pos++
            if (pos >= s.length || s[pos] != '=') return result
            pos++
            while (pos < s.length && s[pos] == ' ') pos++
            val valMatcher = jeValueMatch.matcher(s)
            valMatcher.region(pos, s.length)
            if (!valMatcher.find() || valMatcher.start() != pos) return result
            i = valMatcher.end()
            val value: Any = valMatcher.group().toIntOrNull() ?: valMatcher.group()
            result[matcher.group()] = value
            pos = i
            while (pos < s.length && s[pos] == ' ') pos++
            if (pos >= s.length || s[pos] != ',') return result
            i = pos + 1
        }
        return result
    }

    private val jeKeyMatch = Pattern.compile("")
    private val jeValueMatch = Pattern.compile("")
}
