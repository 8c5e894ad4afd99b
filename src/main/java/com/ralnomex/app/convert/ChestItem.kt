/*
 * Immutable value for one chest slot's item, compared by all four fields.
 */
package com.ralnomex.app.convert

data class ChestItem(
    val name: String,
    val count: Int,
    val data: Int,
    val slotId: Int,
)
