/*
 * Draws a language picker made of a pill-shaped chip that shows the current locale and a dropdown
 * that lists every AppLocale. Tapping the chip sets a local expanded flag. Picking an item passes
 * the chosen locale to onSelect and clears the flag. The caller owns the selected locale, while
 * this code only holds whether the menu is open. The home flag swaps the whole palette between the
 * home-screen colours and the default colours.
 */
package com.brivivik.vendingcatalog.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.theme.VendingColors

@Composable
fun LanguageSwitcher(
    selected: AppLocale,
    onSelect: (AppLocale) -> Unit,
    modifier: Modifier = Modifier,
    home: Boolean = false
) {
    // The flag is kept by remember, so it lasts across recompositions but resets when this
    // composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // The DropdownMenu takes its position from this Box, so the menu opens anchored to the chip.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The chip always gets active = true here, so it always uses the highlighted colours and a
        // bold label.
        LanguageChip(
            locale = selected,
            active = true,
            home = home,
            onClick = { expanded = true }
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(if (home) VendingColors.HomeFeatureCardBg else VendingColors.CardBackground)
        ) {
            // Menu order follows the declaration order of AppLocale.entries, and only the entry
            // equal to selected is drawn bold.
            AppLocale.entries.forEach { locale ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = locale.shortLabel,
                            color = if (home) VendingColors.HomeTextPrimary else VendingColors.Title,
                            fontWeight = if (selected == locale) FontWeight.Bold else FontWeight.Medium
                        )
                    },
                    onClick = {
                        onSelect(locale)
                        expanded = false
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Language,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (home) VendingColors.HomeIconBlue else VendingColors.Primary
                        )
                    }
                )
            }
        }
    }
}

@Composable
private fun LanguageChip(
    locale: AppLocale,
    active: Boolean,
    home: Boolean,
    onClick: () -> Unit
) {
    // The combined case has to come first. For example, active = true with home = true picks
    // HomeIconBlueBg, but if the plain active branch came first that home variant could never be
    // reached.
    val bg = when {
        active && home -> VendingColors.HomeIconBlueBg
        active -> VendingColors.Primary.copy(alpha = 0.12f)
        home -> VendingColors.HomeFeatureCardBg
        else -> VendingColors.CardBackground
    }
    val border = when {
        active && home -> VendingColors.HomeIconBlue
        active -> VendingColors.Primary
        home -> VendingColors.HomeFeatureCardBorder
        else -> VendingColors.CardBorder
    }
    val contentColor = when {
        active && home -> Color.White
        active -> VendingColors.Primary
        home -> VendingColors.HomeTextSecondary
        else -> VendingColors.Title
    }
    // A 999.dp radius is larger than half the chip's height, so the shape becomes a full pill.
    // Padding comes after clickable, which makes the padded area part of the tap target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null description leaves the adjacent Text as the chip's only label.
        Icon(
            imageVector = Icons.Outlined.Language,
            contentDescription = null,
            modifier = Modifier.padding(end = 1.dp),
            tint = contentColor
        )
        Text(
            text = locale.shortLabel,
            color = contentColor,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
        )
    }
}
