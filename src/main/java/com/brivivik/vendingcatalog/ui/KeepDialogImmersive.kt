/*
 * Keeps a Compose dialog from bringing back the keyboard or the system bars. After each successful
 * recomposition, a SideEffect hides the soft keyboard. Unless the app's device preferences ask for
 * the navigation bar, it then puts the dialog's own window into full-screen with hidden bars and
 * repeats the hiding on the activity through TniudsBoard and KioskSystemUi.
 */
package com.brivivik.vendingcatalog.ui

import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.brivivik.vendingcatalog.VendingApp
import com.brivivik.vendingcatalog.hardware.TniudsBoard

/**
 * Hides the IME and re-applies immersive mode on the hosting dialog window and on the
 * activity while the dialog is visible, unless the navigation bar should stay shown.
 */
@Composable
fun KeepDialogImmersive() {
    val view = LocalView.current
    val ctx = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val mainActivity = ctx as? ComponentActivity
    val vendingApp = ctx.applicationContext as? VendingApp
    // True only when the application is a VendingApp whose preferences set the flag. A missing app
    // or missing preferences counts as false, so immersive mode is applied.
    val showNavBar = vendingApp?.devicePreferences?.showSystemNavigationBar == true

    // Runs after every successful recomposition, so these settings are reapplied each time this
    // composable recomposes, not just once.
    SideEffect {
        keyboard?.hide()
        // The keyboard is hidden even when the navigation bar stays shown, because this return
        // comes after it.
        if (showNavBar) return@SideEffect

        // The parent is a DialogWindowProvider only when the view is hosted in a Compose dialog.
        // Otherwise the window is null and only the activity branch runs.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT

            // Sets the same legacy flag set that KioskSystemUi uses for the activity window,
            // alongside the insets controller above.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }

        if (mainActivity != null) {
            TniudsBoard.setSystemBarsVisible(mainActivity, visible = false)
            // Passes false directly because this point is reached only when showNavBar is false.
            KioskSystemUi.reapplyImmersiveIfNeeded(mainActivity, showNavigationBar = false)
            @Suppress("DEPRECATION")
            mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }
}
