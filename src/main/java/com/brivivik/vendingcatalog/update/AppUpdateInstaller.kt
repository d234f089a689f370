/*
 * Installs a downloaded APK update. installApk checks the file and copies it to a world-readable
 * location. It then tries a silent install by reflection on TniudsUtils, using installAppStart
 * with installApp as a fallback, or installApp alone when autoStart is false. If every silent call
 * fails or the class is missing, it opens the system installer through a FileProvider URI. The
 * returned InstallMode tells the caller which path ran, and the permission helpers apply only to
 * the system path.
 */
package com.brivivik.vendingcatalog.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object AppUpdateInstaller {

    private const val TAG = "AppUpdateInstaller"

    /**
     * SilentRestart means a TniudsUtils call returned true; SystemIntent means only that the
     * installer activity was started.
     */
    enum class InstallMode {
        SilentRestart,
        SystemIntent
    }

    /** True on tniuds vending boards (TniudsUtils 靜默安裝). */
    fun supportsSilentInstall(): Boolean =
        runCatching { Class.forName("android.os.tniuds.TniudsUtils") }.isSuccess

    /**
     * Vending boards: silent install — no permission settings needed.
     * Other devices: require REQUEST_INSTALL_PACKAGES on API 26+.
     */
    fun canInstallPackages(context: Context): Boolean {
        // Class.forName runs on each call, and the class being present counts as permission.
        if (supportsSilentInstall()) return true
        // Below API 26 there is no per-app install permission to query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings(context: Context) {
        // The unknown-sources settings screen exists only from API 26, so older versions do
        // nothing; NEW_TASK lets a non-Activity context start it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    }

    /**
     * tniuds：複製到 Downloads 後呼叫 TniudsUtils.installAppStart（安裝完成後自動重啟）。
     * 其他裝置：FileProvider + ACTION_VIEW 系統安裝器。
     */
    fun installApk(
        context: Context,
        apkFile: File,
        autoStart: Boolean = true,
        publicFileName: String = "vending-catalog-update.apk"
    ): InstallMode {
        // A missing or zero-length file throws IllegalStateException before any copy is made.
        if (!apkFile.isFile || apkFile.length() < 1L) {
            error("APK 檔案無效：${apkFile.absolutePath}")
        }

        // The copied path is used only by the silent calls.
        val apkPath = preparePublicApkCopy(context, apkFile, publicFileName)

        if (autoStart) {
            if (trySilentInstallStart(context, apkPath)) {
                return InstallMode.SilentRestart
            }
        } else if (trySilentInstallOnly(apkPath)) {
            return InstallMode.SilentRestart
        }

        installViaSystemIntent(context, apkFile)
        return InstallMode.SystemIntent
    }

    /** Copies the APK to the first writable public location; falls back to the original path. */
    private fun preparePublicApkCopy(
        context: Context,
        apkFile: File,
        publicFileName: String
    ): String {
        // A blank name falls back to the default file name.
        val fileName = publicFileName.trim().ifBlank { "vending-catalog-update.apk" }
        // Candidates are tried in order: public Downloads, the app's external files dir, then the
        // cache dir, and the first verified copy wins.
        val candidates = mutableListOf<File>()

        // The public-directory call is wrapped because it may throw; a failure or null just skips
        // that candidate.
        runCatching {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }.getOrNull()?.let { downloads ->
            candidates += File(downloads, fileName)
        }

        context.getExternalFilesDir(null)?.let { app ->
            candidates += File(app, fileName)
        }

        candidates += File(context.cacheDir, fileName)

        var lastError: Exception? = null
        for (target in candidates) {
            try {
                target.parentFile?.mkdirs()
                copyFile(apkFile, target)
                // A size mismatch moves on to the next candidate without recording an error.
                if (target.isFile && target.length() == apkFile.length()) {
                    // ownerOnly=false makes the copy readable by other processes, such as the
                    // installer.
                    target.setReadable(true, false)
                    Log.i(TAG, "APK ready for install: ${target.absolutePath}")
                    return target.absolutePath
                }
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "copy to ${target.absolutePath} failed: ${e.message}")
            }
        }

        // If every candidate failed, the silent calls receive the original file's path.
        Log.w(TAG, "public copy failed, use original path: ${lastError?.message}")
        return apkFile.absolutePath
    }

    private fun copyFile(src: File, dest: File) {
        FileInputStream(src).use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
                // sync forces the bytes to storage before the length check and the install read
                // them.
                output.fd.sync()
            }
        }
    }

    private fun trySilentInstallStart(context: Context, absoluteApkPath: String): Boolean {
        return try {
            val clazz = Class.forName("android.os.tniuds.TniudsUtils")
            val method = clazz.getMethod(
                "installAppStart",
                Context::class.java,
                String::class.java
            )
            // A null or non-Boolean return is treated as false.
            val result = method.invoke(null, context, absoluteApkPath) as? Boolean ?: false
            Log.i(TAG, "TniudsUtils.installAppStart($absoluteApkPath) => $result")
            if (!result) {
                // On false, installApp is tried, and its result becomes this method's result.
                trySilentInstallOnly(absoluteApkPath)
            } else {
                true
            }
        } catch (_: ClassNotFoundException) {
            Log.i(TAG, "Not a tniuds board, skip silent install")
            false
        } catch (e: Throwable) {
            // Catches reflection failures such as a missing method or an exception thrown inside
            // the call, so the caller falls back.
            Log.w(TAG, "Silent install failed: ${e.message}", e)
            false
        }
    }

    private fun trySilentInstallOnly(absoluteApkPath: String): Boolean {
        return try {
            val clazz = Class.forName("android.os.tniuds.TniudsUtils")
            val method = clazz.getMethod("installApp", String::class.java)
            val ok = method.invoke(null, absoluteApkPath) as? Boolean ?: false
            Log.i(TAG, "TniudsUtils.installApp($absoluteApkPath) => $ok")
            ok
        } catch (_: ClassNotFoundException) {
            false
        } catch (e: Throwable) {
            Log.w(TAG, "Silent installApp failed: ${e.message}", e)
            false
        }
    }

    private fun installViaSystemIntent(context: Context, apkFile: File) {
        // The authority must match a provider declared as packageName.fileprovider, and the file
        // must lie in one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
