package com.brivivik.vendingcatalog.data

/** Метаданные Android-обновления. */
data class RemoteAgentRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val minSupportedVersionCode: Int = 0,
)
