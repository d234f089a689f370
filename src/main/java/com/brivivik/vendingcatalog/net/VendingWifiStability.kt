/*
 * Turns off captive-portal detection and the Wi-Fi IP-reachability disconnect. Unless forced, this
 * runs at most once per interval. A shared AtomicLong timestamp gates each call, and compareAndSet
 * lets only one of several concurrent callers go ahead. Captive-portal settings are tried first
 * through Settings.Global, then through su shell commands. The ipreach setting is tried only
 * through su. The result is true when either step succeeded.
 */
package com.brivivik.vendingcatalog.net

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Wi‑Fi 稳定性加固（需设备 root；无 root 时仅尝试 Settings 候选键位）。
 */
object VendingWifiStability {
    private const val TAG = "VenWifiStability"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val HARDEN_INTERVAL_MS = 30 * 60 * 1000L
    /**
     * 0 means hardening has never run.
     */
    private val lastHardenMs = AtomicLong(0L)

    fun hardenIfNeeded(context: Context, force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        if (!force) {
            val prev = lastHardenMs.get()
            // For example, prev=1,000,000 and now=1,500,000 give 500,000 < 1,800,000, so the call
            // is skipped.
            if (prev != 0L && now - prev < HARDEN_INTERVAL_MS) return false
            // The timestamp is stamped before the work runs, so a failed hardening still waits a
            // full interval. A thread that loses the race returns false.
            if (!lastHardenMs.compareAndSet(prev, now)) return false
        } else {
            // Forcing bypasses the gate but still restarts the interval.
            lastHardenMs.set(now)
        }
        val captiveOk = ensureCaptivePortalDisabled(context)
        val ipreachOk = ensureIpreachDisconnectDisabled()
        Log.i(TAG, "harden captiveOk=$captiveOk ipreachOk=$ipreachOk")
        return captiveOk || ipreachOk
    }

    private fun ensureCaptivePortalDisabled(context: Context): Boolean {
        var ok = try {
            // If the first write throws, the second is skipped, and the root fallback below redoes
            // both.
            Settings.Global.putInt(context.contentResolver, "captive_portal_mode", 0)
            Settings.Global.putInt(context.contentResolver, "captive_portal_detection_enabled", 0)
            true
        } catch (e: SecurityException) {
            // 无 WRITE_SECURE_SETTINGS 权限时：走 root 直写。
            Log.i(TAG, "Settings.Global captive denied; try su: ${e.message}")
            false
        } catch (e: Throwable) {
            Log.w(TAG, "Settings.Global captive failed: ${e.message}")
            false
        }
        if (!ok) {
            // The && short-circuit skips the second root command when the first fails.
            ok = rootExec("settings", "put", "global", "captive_portal_mode", "0") &&
                rootExec("settings", "put", "global", "captive_portal_detection_enabled", "0")
        }
        return ok
    }

    private fun ensureIpreachDisconnectDisabled(): Boolean {
        // 通过 root 执行 cmd wifi set-ipreach-disconnect disabled
        return rootExec("cmd", "wifi", "set-ipreach-disconnect", "disabled")
    }

    /**
     * Tries four su invocations in order and returns true on the first one that exits with 0.
     */
    private fun rootExec(vararg args: String): Boolean {
        // The -c forms receive the arguments joined with single spaces.
        val cmdline = args.joinToString(" ")
        val tries = listOf(
            listOf("su", "0") + args.toList(),
            listOf("/system/xbin/su", "0") + args.toList(),
            listOf("su", "-c", cmdline),
            listOf("/system/xbin/su", "-c", cmdline),
        )
        for (argv in tries) {
            var p: Process? = null
            try {
                p = ProcessBuilder(argv).redirectErrorStream(true).start()
                // Before API 26 it sleeps a fixed 2500 ms. exitValue then throws
                // IllegalThreadStateException if the process is still running, and the catch moves
                // on to the next form.
                val finished = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    p.waitFor(2500, TimeUnit.MILLISECONDS)
                } else {
                    Thread.sleep(2500)
                    true
                }
                if (!finished) {
                    p.destroy()
                    // The finally block still runs before the next form is tried.
                    continue
                }
                // A non-zero exit falls through to the next form.
                if (p.exitValue() == 0) {
                    Log.i(TAG, "root ok: $cmdline")
                    return true
                }
            } catch (e: Throwable) {
                Log.w(TAG, "root fail (${argv.joinToString(" ")}): ${e.message}")
            } finally {
                // Closes the process's streams, and ends one still running when exitValue threw.
                p?.destroy()
            }
        }
        // Reached only after all four forms failed.
        Log.w(TAG, "root unavailable for: $cmdline")
        return false
    }
}
