package com.brivivik.vendingcatalog.data

/** Release info of the Remote Agent APK. */
data class RemoteAgentRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val minSupportedVersionCode: Int = 0,
)
