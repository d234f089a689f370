/*
 * Holds the app's fixed colour constants as one shared object, in two groups: light colours for
 * the catalog and search pages, and a darker set for the home landing screen.
 */
package com.brivivik.vendingcatalog.ui.theme

import androidx.compose.ui.graphics.Color

/** Catalog & search page colours */
object VendingColors {
    /**
     * PageBackground, CardBackground, Title and Primary also feed the Material colour scheme built
     * in Theme.kt.
     */
    val PageBackground = Color(0xFFF3F6FB)
    val CardBackground = Color(0xFFF8FAFC)
    val CardBorder = Color(0xFFE2E8F0)
    /**
     * Title and Muted are also set directly as text colours in the theme typography.
     */
    val Title = Color(0xFF0F172A)
    val Muted = Color(0xFF64748B)
    val Primary = Color(0xFF2563EB)
    val PrimaryDark = Color(0xFF1D4ED8)
    val Success = Color(0xFF16A34A)
    val Danger = Color(0xFFDC2626)
    val BadgeBlueBg = Color(0xFFEFF6FF)
    val BadgeBlueText = Color(0xFF2563EB)
    val PillGreenBg = Color(0xFFECFDF3)
    val PillGreenText = Color(0xFF15803D)
    val PillGrayBg = Color(0xFFF1F5F9)
    val PillGrayText = Color(0xFF475569)
    val StatLabel = Color(0xFF64748B)
    val StatValueBg = Color(0xFFF8FAFC)

    /* ── Home landing ─────────────────────── */
    val HomeBackgroundTop = Color(0xFF0A1628)
    /**
     * Paired with HomeBackgroundTop; the two are kept as separate constants.
     */
    val HomeBackgroundBottom = Color(0xFF050A12)
    val HomeTextPrimary = Color(0xFFF8FAFC)
    val HomeTextSecondary = Color(0xFF94A3B8)
    val HomeIconBlue = Color(0xFF2563EB)
    val HomeIconBlueBg = Color(0xFF1E3A5F)
    val HomeFeatureCardBg = Color(0xFF141E2E)
    val HomeFeatureCardBorder = Color(0xFF243044)
    val HomeCtaBlue = Color(0xFF3B82F6)
    val HomeOpenGreen = Color(0xFF22C55E)
    val HomeOpenGreenBg = Color(0xFF14532D)
}
