package com.ralnomex.app.auth

/** 服务器地址：系统属性 ralnomex.server，缺省为本机。AuthClient 与 UpdateClient 共用。 */
object Server {
    val url: String get() = System.getProperty("ralnomex.server", "http://127.0.0.1:8787")
}
