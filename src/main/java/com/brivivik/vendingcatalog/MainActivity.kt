/*
 * Launches the kiosk UI: builds the catalog view model from the objects VendingApp holds and hosts
 * VendingRootScreen inside the app theme. The kiosk system UI follows the saved navigation-bar
 * setting, is re-applied after a settings save, and is released before the activity finishes.
 */
package com.brivivik.vendingcatalog

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.CatalogViewModelFactory
import com.brivivik.vendingcatalog.ui.KioskSystemUi
import com.brivivik.vendingcatalog.ui.VendingRootScreen
import com.brivivik.vendingcatalog.ui.theme.VendingCatalogTheme

/** The launcher: the catalog's view model and VendingRootScreen in kiosk mode. */
class MainActivity : ComponentActivity() {
    private val app get() = application as VendingApp

    /**
     * The factory runs only when the view model is first created; a configuration change reuses
     * that view model, so a new connectivity observer is built only then.
     */
    private val viewModel: CatalogViewModel by viewModels {
        CatalogViewModelFactory(
            app.catalogRepository,
            app.appUpdateRepository,
            app.devicePreferences,
            NetworkConnectivityObserver(app),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = app.devicePreferences
        // Applied before setContent so the bars are set before the first frame is drawn.
        KioskSystemUi.apply(this, preferences.showSystemNavigationBar)
        setContent {
            VendingCatalogTheme {
                VendingRootScreen(
                    viewModel = viewModel,
                    preferences = preferences,
                    onSettingsSaved = { KioskSystemUi.apply(this, preferences.showSystemNavigationBar) },
                    onClose = {
                        KioskSystemUi.releaseForExit(this)
                        finish()
                    },
                )
            }
        }
    }
}
