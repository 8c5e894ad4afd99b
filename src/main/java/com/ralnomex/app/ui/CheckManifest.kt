package com.ralnomex.app.ui

import com.ralnomex.app.update.Manifest
import com.ralnomex.app.update.UpdateClient

/**
 * 拉取更新 manifest。
 */
internal suspend fun checkManifest(): Manifest? = UpdateClient.fetchManifest()
