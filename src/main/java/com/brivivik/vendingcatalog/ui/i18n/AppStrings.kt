package com.brivivik.vendingcatalog.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalInspectionMode

/** Compose local for L10n strings; switches by [AppLocale]. */
val LocalAppStrings = staticCompositionLocalOf { AppStrings.forLocale(AppLocale.ZH_TW) }

@Composable
fun rememberAppStrings(locale: AppLocale): AppStrings =
    AppStrings.forLocale(locale)

/**
 * Returns the nearest provided strings; with no provider, LocalAppStrings falls back to the ZH_TW
 * set.
 */
@Composable
fun appStrings(): AppStrings {
    if (LocalInspectionMode.current && LocalAppStrings.current == AppStrings.forLocale(AppLocale.ZH_TW)) {
        return LocalAppStrings.current
    }
    return LocalAppStrings.current
}
