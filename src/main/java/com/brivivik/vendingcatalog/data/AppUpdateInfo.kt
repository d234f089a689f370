/*
 * Plain value holder with no JSON mapping; notes and apkSizeBytes default to empty and 0.
 */
package com.brivivik.vendingcatalog.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val notes: String = "",
    val apkSizeBytes: Long = 0,
)
