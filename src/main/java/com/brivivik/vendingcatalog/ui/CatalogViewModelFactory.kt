/*
 * Builds the CatalogViewModel for the view model provider from the repositories, preferences and
 * network observer it holds.
 */
package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver

class CatalogViewModelFactory(
    private val repository: CatalogRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val preferences: DevicePreferences,
    private val networkObserver: NetworkConnectivityObserver,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never read, so each call returns a new CatalogViewModel, and the unchecked
        // cast hands it back as whatever T was requested.
        return CatalogViewModel(repository, appUpdateRepository, preferences, networkObserver) as T
    }
}
