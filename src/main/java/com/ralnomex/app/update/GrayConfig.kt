/*
 * Serializable settings: a flag that is false and a percent that is 100 when omitted.
 */
package com.ralnomex.app.update

import kotlinx.serialization.Serializable

@Serializable
data class GrayConfig(
    val enabled: Boolean = false,
    val percent: Int = 100
)
