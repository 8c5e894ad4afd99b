package com.ralnomex.app.update

import kotlinx.serialization.Serializable

// ver.json 的版本描述,所有字段缺省时都有默认值
@Serializable
data class AppVersion(
    val version: String = "",        // 版本号
    val name: String = "",           // 版本名称
    val changelog: List<String> = emptyList(),
    val published_at: Long = 0,
    val size: Long = 0,
    val sha256: String = "",         // APK 校验和
    val url: String = "",            // APK 直链
    val channel: String = "stable",  // 发布渠道
    val min_supported: String? = null,// 最低支持版本
    val force_above: String? = null,
    val gray: GrayConfig? = null,    // 灰度发布配置
)
