/*
 * Builds the app's Material 3 theme from a light colour scheme drawn from VendingColors and a
 * typography with three replaced styles, then wraps the given content in MaterialTheme with both.
 */
package com.brivivik.vendingcatalog.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not passed here keep the lightColorScheme defaults; onPrimary reuses the card background
 * so content drawn on primary takes that light card colour.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = VendingColors.Primary,
    onPrimary = VendingColors.CardBackground,
    background = VendingColors.PageBackground,
    onBackground = VendingColors.Title,
    surface = VendingColors.CardBackground,
    onSurface = VendingColors.Title
)

@Composable
fun VendingCatalogTheme(content: @Composable () -> Unit) {
    // copy starts from the typography of the enclosing MaterialTheme, read before this theme
    // applies, so every style except headlineLarge, titleMedium and bodyMedium stays unchanged.
    val typography: Typography = MaterialTheme.typography.copy(
        headlineLarge = TextStyle(
            color = VendingColors.Title,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        ),
        titleMedium = TextStyle(
            color = VendingColors.Title,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        ),
        bodyMedium = TextStyle(
            color = VendingColors.Muted,
            fontSize = 14.sp
        )
    )

    MaterialTheme(
        colorScheme = LightColors,
        typography = typography,
        content = content
    )
}
