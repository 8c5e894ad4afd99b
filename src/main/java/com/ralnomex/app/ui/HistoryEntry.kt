/*
 * Records one history row as its display name, file path and time text.
 */
package com.ralnomex.app.ui

data class HistoryEntry(
    val name: String,
    val path: String,
    val time: String
)
