package com.ralnomex.app.convert

/**
 * Type of data content for structure format codecs
 */
enum class DataType {
    /** NBT data */
    NBT,
    /** JSON data (org.json) */
    JSON,
    /** Raw byte data (ZIP etc.) */
    BYTES
}
