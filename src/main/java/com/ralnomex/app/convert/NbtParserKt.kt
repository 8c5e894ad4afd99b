@file:JvmName("NbtParserKt")

package com.ralnomex.app.convert

fun deepCopyNbt(root: Map<String, Pair<Int, Any?>>): MutableMap<String, Pair<Int, Any?>> =
    NbtParser.deepCopy(root)
