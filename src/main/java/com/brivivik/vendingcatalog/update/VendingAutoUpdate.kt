/*
 * Runs a background coroutine loop that sleeps until 04:00 on the first day of each month, then,
 * if auto-update is enabled, fetches update info, downloads the APK into the cache, checks its
 * package name and version code, and hands it to AppUpdateInstaller. The year-month of the last
 * attempt is kept in device preferences, so the wait computation skips a month that has already
 * been handled. Calling start while the loop is still active does nothing.
 */
package com.brivivik.vendingcatalog.update

import android.os.Build
import android.util.Log
import com.brivivik.vendingcatalog.BuildConfig
import com.brivivik.vendingcatalog.VendingApp
import java.io.File
import java.util.Calendar
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 每月 1 日 04:00 檢查更新；若有新版則背景下載並安裝。
 */
object VendingAutoUpdate {
    private const val TAG = "VendingAutoUpdate"
    private const val CHECK_HOUR = 4

    /**
     * The SupervisorJob keeps the scope usable after the loop job fails, so start can launch a new
     * loop later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start(app: VendingApp) {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                val prefs = app.devicePreferences
                val waitMs = millisUntilNextMonthlyCheck(Calendar.getInstance(), prefs.lastAutoUpdateYm)
                if (waitMs > 0) delay(waitMs)
                if (!isActive) break
                if (prefs.autoUpdateEnabled) {
                    val msg = runCatching { checkAndInstall(app) }.getOrElse { "檢查例外：${it.message}" }
                    // The month is recorded even when the check failed or was skipped, so it is
                    // not retried until the next month.
                    prefs.lastAutoUpdateYm = yearMonth(Calendar.getInstance())
                    Log.i(TAG, msg)
                } else {
                    // While disabled, the loop re-evaluates every 6 hours; on the 1st the wait is
                    // 0, so enabling it that day still triggers a check.
                    delay(6 * 60 * 60 * 1000L)
                }
            }
        }
        Log.i(TAG, "started monthly check day=1 hour=$CHECK_HOUR")
    }

    private suspend fun checkAndInstall(app: VendingApp): String {
        if (!AppUpdateInstaller.canInstallPackages(app)) {
            return "尚未允許安裝未知來源，略過自動更新"
        }
        val repo = app.appUpdateRepository
        val info = repo.fetchUpdateInfo().getOrElse { return "檢查失敗：${it.message}" }
        // A non-positive versionCode from the server skips this shortcut; the downloaded APK's own
        // version code is compared below instead.
        if (info.versionCode > 0 && info.versionCode <= BuildConfig.VERSION_CODE) {
            return "已是最新（${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}）${info.notes.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
        }
        val apkFile = File(app.cacheDir, "apk/vending-update.apk")
        repo.downloadApk(info.downloadUrl, apkFile).getOrElse { return "下載失敗：${it.message}" }
        val pkgInfo = app.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return "無法讀取下載的 APK"
        // Rejects an APK whose package name differs from this app's.
        if (pkgInfo.packageName != app.packageName) {
            return "APK 套件不符（${pkgInfo.packageName}）"
        }
        val apkVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION") pkgInfo.versionCode
        }
        if (apkVersionCode <= BuildConfig.VERSION_CODE) {
            return "已是最新（${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}）"
        }
        return when (AppUpdateInstaller.installApk(app, apkFile)) {
            AppUpdateInstaller.InstallMode.SilentRestart -> "已靜默安裝 code $apkVersionCode"
            AppUpdateInstaller.InstallMode.SystemIntent -> "已開啟系統安裝 code $apkVersionCode"
        }
    }

    /** 距下次 1 日 [CHECK_HOUR]:00 的毫秒（若本月已檢查過則排到下月） */
    internal fun millisUntilNextMonthlyCheck(now: Calendar, lastYm: String): Long {
        val nowYm = yearMonth(now)
        val isFirst = now.get(Calendar.DAY_OF_MONTH) == 1
        val target = now.clone() as Calendar
        target.set(Calendar.DAY_OF_MONTH, 1)
        target.set(Calendar.HOUR_OF_DAY, CHECK_HOUR)
        target.set(Calendar.MINUTE, 0)
        target.set(Calendar.SECOND, 0)
        target.set(Calendar.MILLISECOND, 0)
        // Example: on the 1st at 02:00 with an older lastYm, the wait is 2 hours; at 05:00 the max
        // yields 0 and the check runs at once.
        return if (isFirst && lastYm != nowYm) {
            max(0L, target.timeInMillis - now.timeInMillis)
        } else {
            // If the target time has passed (any day after the 1st, or a month already handled),
            // it moves to the next month's 1st; the 60-second floor keeps the loop from spinning.
            if (now.timeInMillis >= target.timeInMillis) {
                target.add(Calendar.MONTH, 1)
            }
            (target.timeInMillis - now.timeInMillis).coerceAtLeast(60_000L)
        }
    }

    /**
     * Calendar.MONTH is zero-based, so March (index 2) is written as 03.
     */
    private fun yearMonth(cal: Calendar): String =
        "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
}
