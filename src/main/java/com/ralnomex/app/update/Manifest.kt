/*
 * Serializable holder of an optional latest AppVersion and a version list, null and empty when
 * omitted.
 */
package com.ralnomex.app.update

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(
    val latest: AppVersion? = null,
    val versions: List<AppVersion> = emptyList()
)
