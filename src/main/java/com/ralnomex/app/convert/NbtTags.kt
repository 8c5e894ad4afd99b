/*
 * Tag numbers of the NBT format, shared by the reader, the writer and tagOf to name each value's
 * type.
 */
package com.ralnomex.app.convert

object NbtTags {
    const val END = 0
    const val BYTE = 1
    const val SHORT = 2
    const val INT = 3
    const val LONG = 4
    const val FLOAT = 5
    const val DOUBLE = 6
    const val BYTE_ARRAY = 7
    const val STRING = 8
    const val LIST = 9
    const val COMPOUND = 10
    const val INT_ARRAY = 11
    const val LONG_ARRAY = 12
}
