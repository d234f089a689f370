/*
 * Switches the activity window between a kiosk state with hidden system bars and a normal state
 * with visible bars. apply picks a state from showNavigationBar, reapplyImmersiveIfNeeded repeats
 * only the hiding, and releaseForExit restores visible bars. Entering immersive mode hides the
 * bars through both the insets controller and the legacy visibility flags. It also installs two
 * decor-view listeners that hide the bars again whenever they reappear. clearImmersive removes
 * those listeners, so showing the bars must go through it, or the listeners would hide them again.
 */
package com.brivivik.vendingcatalog.ui

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.brivivik.vendingcatalog.hardware.TniudsBoard

object KioskSystemUi {
    fun apply(activity: ComponentActivity, showNavigationBar: Boolean) {
        val window = activity.window
        val decorView = window.decorView
        // The decor fits the system windows only while the bars are shown. In kiosk mode, content
        // lays out edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, showNavigationBar)

        val controller = WindowInsetsControllerCompat(window, decorView)
        // Added on both paths and never cleared in this object, including in releaseForExit.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (showNavigationBar) {
            TniudsBoard.setSystemBarsVisible(activity, visible = true)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            // Drops any listeners left by an earlier enterImmersive, which would otherwise re-hide
            // the bars just shown.
            clearImmersive(window, decorView)
        } else {
            TniudsBoard.setSystemBarsVisible(activity, visible = false)
            // Called only on the hidden-bars path.
            TniudsBoard.ensureDefaultLauncher(activity)

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            enterImmersive(window, decorView, controller)
        }
    }

    /**
     * Shows the bars and removes the immersive listeners and flags. It leaves the decor-fitting
     * setting and FLAG_KEEP_SCREEN_ON as they were.
     */
    fun releaseForExit(activity: ComponentActivity) {
        TniudsBoard.setSystemBarsVisible(activity, visible = true)
        val window = activity.window
        val decorView = window.decorView
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        clearImmersive(window, decorView)
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /** Re-hides the system bars unless the navigation bar should stay visible. */
    fun reapplyImmersiveIfNeeded(activity: ComponentActivity, showNavigationBar: Boolean) {
        // When the navigation bar should stay visible, nothing is changed; the bars are not shown
        // here either.
        if (showNavigationBar) return
        TniudsBoard.setSystemBarsVisible(activity, visible = false)
        val window = activity.window
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        enterImmersive(window, decorView, controller)
    }

    private fun enterImmersive(window: Window, decorView: View, controller: WindowInsetsControllerCompat) {
        hideSystemBars(controller)
        setLegacyImmersiveFlags(window)
        // Fires when the legacy visibility flags change, for example when the bars are revealed,
        // and hides them again. Setting a listener replaces the previous one, so repeated calls do
        // not stack.
        decorView.setOnSystemUiVisibilityChangeListener {
            hideSystemBars(controller)
            setLegacyImmersiveFlags(window)
        }
        // Hides the bars only when the incoming insets report them visible. The insets are still
        // passed on to default handling, so layout keeps receiving them. This listener also
        // replaces any earlier one.
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                hideSystemBars(controller)
                setLegacyImmersiveFlags(window)
            }
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    private fun hideSystemBars(controller: WindowInsetsControllerCompat) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    }

    /**
     * Resets the visibility to SYSTEM_UI_FLAG_VISIBLE, which wipes every legacy flag set by
     * setLegacyImmersiveFlags.
     */
    private fun clearImmersive(window: Window, decorView: View) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ViewCompat.setOnApplyWindowInsetsListener(decorView, null)
        decorView.setOnSystemUiVisibilityChangeListener(null)
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Sticky immersive mode with HIDE_NAVIGATION and FULLSCREEN hides both bars and lets a swipe
     * show them only briefly. The LAYOUT_ flags keep the layout as if the bars were absent, so
     * content does not shift when they appear.
     */
    @Suppress("DEPRECATION")
    private fun setLegacyImmersiveFlags(window: Window) {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }
}
