/*
 * Wraps static methods of the TniudsUtils class, reached only by reflection, to control system
 * bars, the default launcher, app protection and Wi‑Fi. Each call looks up the class and method
 * afresh, passes the application context where the method takes one, and turns any failure into a
 * logged warning plus false or an empty string, so callers never receive an exception.
 * ensureDefaultLauncher chains the others: it checks availability, reads the current launcher and
 * sets this package only when they differ.
 */
package com.brivivik.vendingcatalog.hardware

import android.content.Context
import android.util.Log

/**
 * Доступ к системному SDK производителя автомата (TniudsUtils).
 *
 * Вызываем через reflection: класса `android.os.tniuds.TniudsUtils` может не быть в системе.
 */
object TniudsBoard {
    private const val TAG = "TniudsBoard"
    /**
     * Looked up by name on each call and never cached, so a missing class just sends every method
     * into its catch branch.
     */
    private const val CLASS = "android.os.tniuds.TniudsUtils"

    /** SDK найден в системе? */
    fun isAvailable(): Boolean =
        try { Class.forName(CLASS); true } catch (_: Throwable) { false }

    /** Скрыть или показать системные бары через TniUds. */
    fun setSystemBarsVisible(context: Context, visible: Boolean): Boolean {
        return try {
            val m = Class.forName(CLASS).getMethod(
                "enableSystemNavigationBar",
                Context::class.java,
                Boolean::class.javaPrimitiveType,
            )
            // The method is static, hence the null receiver; a null or non-Boolean return is read
            // as false.
            val result = (m.invoke(null, context.applicationContext, visible) as? Boolean) ?: false
            Log.i(TAG, "enableSystemNavigationBar(visible=$visible) => $result")
            result
        } catch (t: Throwable) {
            Log.w(TAG, "enableSystemNavigationBar failed: ${t.message}")
            false
        }
    }

    /** Пакет launcher по умолчанию. */
    fun getDefaultLauncher(context: Context): String =
        try {
            val m = Class.forName(CLASS).getMethod(
                "getSystemDefLauncher",
                Context::class.java,
            )
            (m.invoke(null, context.applicationContext) as? String)?.trim().orEmpty()
        } catch (t: Throwable) {
            // Any failure yields an empty string, which ensureDefaultLauncher treats as no
            // launcher known.
            Log.w(TAG, "getSystemDefLauncher failed: ${t.message}")
            ""
        }

    /** Сделать указанный пакет launcher по умолчанию. */
    fun setDefaultLauncher(context: Context, packageName: String): Boolean {
        val pkg = packageName.trim()
        // A blank name returns false before any reflection is tried.
        if (pkg.isEmpty()) return false
        return try {
            val cls = Class.forName(CLASS)
            try {
                cls.getMethod(
                    "setSystemDefLauncher",
                    Context::class.java,
                    String::class.java,
                ).invoke(null, context.applicationContext, pkg)
                Log.i(TAG, "setSystemDefLauncher(ctx, $pkg) ok")
            } catch (_: NoSuchMethodException) {
                // Fallback used only when the Context overload is absent; if this overload is
                // missing too, its NoSuchMethodException reaches the outer catch and the result is
                // false. Errors thrown inside the first invoke are not NoSuchMethodException, so
                // they skip this fallback.
                cls.getMethod("setSystemDefLauncher", String::class.java).invoke(null, pkg)
                Log.i(TAG, "setSystemDefLauncher($pkg) ok")
            }
            // True means only that invoke did not throw; whatever the SDK method returns is
            // ignored.
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setSystemDefLauncher failed: ${t.message}")
            false
        }
    }

    /**
     * Убедиться, что default launcher — это наш пакет (для kiosk/HOME).
     */
    fun ensureDefaultLauncher(context: Context): Boolean {
        if (!isAvailable()) return false
        val my = context.packageName
        // An empty result from a failed read never matches a real package name, so a set attempt
        // follows.
        val current = getDefaultLauncher(context)
        if (current.equals(my, ignoreCase = true)) {
            Log.i(TAG, "already default launcher: $my")
            return true
        }
        // Returns the outcome of the set call; the launcher is not read back to confirm it.
        return setDefaultLauncher(context, my)
    }

    /** Защитить пакет как foreground-приложение. */
    fun protectFrontApp(packageName: String): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return false
        return try {
            // As with the launcher setter, the SDK's return value is ignored, so true means only
            // that no exception was thrown.
            Class.forName(CLASS)
                .getMethod("protectFrontApp", String::class.java)
                .invoke(null, pkg)
            Log.i(TAG, "protectFrontApp($pkg) ok")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "protectFrontApp failed: ${t.message}")
            false
        }
    }

    /**
     * Same contract as protectFrontApp, calling protectBackgroundApp instead.
     */
    fun protectBackgroundApp(packageName: String): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return false
        return try {
            Class.forName(CLASS)
                .getMethod("protectBackgroundApp", String::class.java)
                .invoke(null, pkg)
            Log.i(TAG, "protectBackgroundApp($pkg) ok")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "protectBackgroundApp failed: ${t.message}")
            false
        }
    }

    // --- Wi‑Fi через TniUds ---

    fun isWifiConnected(context: Context): Boolean {
        // False covers both a disconnected state and any failure to reach the SDK, so callers
        // cannot tell them apart.
        return try {
            val m = Class.forName(CLASS).getMethod(
                "getWifiConnectedState",
                Context::class.java,
            )
            (m.invoke(null, context.applicationContext) as? Boolean) ?: false
        } catch (t: Throwable) {
            Log.w(TAG, "getWifiConnectedState failed: ${t.message}")
            false
        }
    }

    /** Включить/выключить Wi‑Fi. */
    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean {
        return try {
            val m = Class.forName(CLASS).getMethod(
                "setWifiConnectedState",
                Context::class.java,
                Boolean::class.javaPrimitiveType,
            )
            val result = (m.invoke(null, context.applicationContext, enabled) as? Boolean) ?: false
            Log.i(TAG, "setWifiConnectedState($enabled) => $result")
            result
        } catch (t: Throwable) {
            Log.w(TAG, "setWifiConnectedState failed: ${t.message}")
            false
        }
    }

    /**
     * Подключиться к Wi‑Fi через системный SDK производителя.
     * @param pwdType тип пароля для SDK (по умолчанию 2)
     */
    fun connectWifi(
        context: Context,
        ssid: String,
        password: String,
        pwdType: Int = 2,
    ): Boolean {
        val target = ssid.trim()
        // Only the SSID is trimmed and checked for blankness; password and pwdType pass through
        // unchanged.
        if (target.isEmpty()) return false
        return try {
            val m = Class.forName(CLASS).getMethod(
                "connectWifi",
                Context::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
            )
            // Unlike the other setters, a null or non-Boolean return counts as success here, so
            // only an explicit false or an exception reports failure.
            val ok = (m.invoke(null, context.applicationContext, target, password, pwdType) as? Boolean) ?: true
            Log.i(TAG, "connectWifi(ssid=$target, type=$pwdType) => $ok")
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "connectWifi failed: ${t.message}")
            false
        }
    }
}
