/*
 * Draws the idle home screen of a vending kiosk, where a tap anywhere starts shopping and ten
 * quick taps on the store icon ask for the settings screen. HomeScreen owns one infinite
 * transition whose four animated values drive a slow drift of the whole content column, a floating
 * and breathing hero image, a pulsing call-to-action and a fading hint. HomeTopBar and
 * HomeFeatureCard are stateless pieces that only render what HomeScreen passes in. While
 * passwordGateOpen is true, every tap handler on the screen is disabled and the tap counter is
 * cleared once the gate closes again.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.R
import com.brivivik.vendingcatalog.ui.components.LanguageSwitcher
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlin.math.cos
import kotlin.math.sin

/**
 * Number of store-icon taps that triggers onRequestSettings.
 */
private const val SECRET_TAP_COUNT = 10
/**
 * Largest gap in milliseconds allowed between two consecutive taps; a longer pause restarts the
 * count from zero.
 */
private const val SECRET_TAP_RESET_MS = 3_000L

/**
 * Holds the tap counter across recompositions with remember, so the count is lost if HomeScreen
 * leaves the composition. All callbacks are passed in and invoked without arguments, except
 * onLocaleChange, which goes straight to the language switcher.
 */
@Composable
fun HomeScreen(
    deviceLabel: String,
    passwordGateOpen: Boolean = false,
    appLocale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
    onStartShopping: () -> Unit,
    onRequestSettings: () -> Unit,
) {
    val strings = LocalAppStrings.current
    var secretTapCount by remember { mutableIntStateOf(0) }
    var lastSecretTapMs by remember { mutableLongStateOf(0L) }
    // One shared infinite transition runs all four animations, so they start together and stop
    // when the screen leaves composition.
    val transition = rememberInfiniteTransition(label = "homeMotion")
    // Runs linearly from 0 to 2π radians in 36 s and then jumps back to 0; since sin and cos are
    // periodic, the restart causes no visible jump.
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 36_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "drift",
    )
    // Scales from 0.97 to 1.04 and back, one full cycle taking 2.8 s; it is used at full strength
    // on the button and damped on the hero image.
    val ctaPulse by transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ctaPulse",
    )
    // Goes from 0.45 to 1 and back over 3.6 s, giving the hint text a slow blink.
    val hintAlpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "hintAlpha",
    )
    // Vertical hero offset in dp, moving between 6 dp up and 8 dp down.
    val heroFloat by transition.animateFloat(
        initialValue = -6f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "heroFloat",
    )
    // Together these trace an ellipse of ±10 dp horizontally and ±8 dp vertically; for example at
    // 9 s drift is π/2, giving offsetX = 10 and offsetY ≈ 0.
    val offsetX = (sin(drift.toDouble()) * 10.0).toFloat()
    val offsetY = (cos(drift.toDouble()) * 8.0).toFloat()

    // Runs on first composition and whenever passwordGateOpen changes. When the gate is closed it
    // clears any partial tap run, so taps made before the gate opened do not count toward the next
    // attempt.
    LaunchedEffect(passwordGateOpen) {
        if (!passwordGateOpen) {
            secretTapCount = 0
            lastSecretTapMs = 0L
        }
    }

    // Tapping the store icon SECRET_TAP_COUNT times in quick succession requests the settings screen.
    val onSecretIconTap = {
        if (!passwordGateOpen) {
            // Uses wall-clock time, so a system clock change between taps can reset or extend a
            // run.
            val now = System.currentTimeMillis()
            // The gap is measured from the previous tap, not the first one, so ten taps each 2.9 s
            // apart still trigger. A gap of exactly 3000 ms keeps the count because the comparison
            // is strict. The first tap always resets, because lastSecretTapMs starts at 0.
            if (now - lastSecretTapMs > SECRET_TAP_RESET_MS) {
                secretTapCount = 0
            }
            lastSecretTapMs = now
            secretTapCount++
            if (secretTapCount >= SECRET_TAP_COUNT) {
                // Cleared before the callback, so further taps start a new run of ten.
                secretTapCount = 0
                onRequestSettings()
            }
        }
    }

    // The whole screen is one tap target for onStartShopping, with no ripple. The store icon and
    // the button have their own clickables inside it, so their taps go to their own handlers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !passwordGateOpen,
                onClick = onStartShopping,
            )
            .background(
                Brush.verticalGradient(
                    listOf(
                        VendingColors.HomeBackgroundTop,
                        VendingColors.HomeBackgroundBottom,
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the Column, so it sits behind all content.
        HomeAttractBackdrop()
        // offset moves the drawn column without changing its layout, so the drift does not reflow
        // any child.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .offset(x = offsetX.dp, y = offsetY.dp)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HomeTopBar(
                deviceLabel = deviceLabel,
                passwordGateOpen = passwordGateOpen,
                appLocale = appLocale,
                onLocaleChange = onLocaleChange,
                onClick = onSecretIconTap,
            )

            Spacer(Modifier.height(12.dp))

            Image(
                painter = painterResource(R.drawable.home_vending_hero),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(230.dp)
                    .offset(y = heroFloat.dp)
                    .graphicsLayer {
                        // Damps the pulse to 15 %, so the hero scales only between 1 + (−0.03 ×
                        // 0.15) = 0.9955 and 1 + 0.04 × 0.15 = 1.006.
                        scaleX = 1f + (ctaPulse - 1f) * 0.15f
                        scaleY = 1f + (ctaPulse - 1f) * 0.15f
                    },
                contentScale = ContentScale.Fit,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = strings.homeTagline1,
                modifier = Modifier.fillMaxWidth(),
                color = VendingColors.HomeTextPrimary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = strings.homeTagline2,
                modifier = Modifier.fillMaxWidth(),
                color = VendingColors.HomeTextPrimary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(10.dp))

            Text(
                text = strings.homeSubtitle,
                modifier = Modifier.fillMaxWidth(),
                color = VendingColors.HomeTextSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )

            // Takes all leftover height, pushing the feature cards, button and hint to the bottom
            // of the screen.
            Spacer(modifier = Modifier.weight(1f))

            // With three weight(1f) cards and 12 dp spacing, each card gets a third of the width
            // minus the 24 dp of gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HomeFeatureCard(
                    icon = Icons.Outlined.ShoppingBag,
                    label = strings.homeFeaturePick,
                    iconColor = VendingColors.HomeCtaBlue,
                    modifier = Modifier.weight(1f),
                )
                HomeFeatureCard(
                    icon = Icons.Outlined.QrCodeScanner,
                    label = strings.homeFeatureScan,
                    iconColor = VendingColors.HomeCtaBlue,
                    modifier = Modifier.weight(1f),
                )
                HomeFeatureCard(
                    icon = Icons.Outlined.CheckCircle,
                    label = strings.homeFeaturePickup,
                    iconColor = VendingColors.HomeOpenGreen,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(20.dp))

            // Modifier order matters here. Scaling in graphicsLayer changes only drawing, not
            // layout size, so the pulse never moves neighbours. Clip comes before background and
            // clickable, so the fill and the touch feedback are rounded. Padding comes last, so
            // the padded area is part of the tap target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        scaleX = ctaPulse
                        scaleY = ctaPulse
                    }
                    .clip(RoundedCornerShape(16.dp))
                    .background(VendingColors.HomeCtaBlue)
                    .clickable(enabled = !passwordGateOpen, onClick = onStartShopping)
                    .padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.QrCodeScanner,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = strings.homeStartShopping,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = strings.homeAttractHint,
                modifier = Modifier.fillMaxWidth(),
                color = VendingColors.HomeTextSecondary.copy(alpha = hintAlpha),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Lays out the store icon and device label on the left and the language switcher on the right.
 */
@Composable
private fun HomeTopBar(
    deviceLabel: String,
    passwordGateOpen: Boolean,
    appLocale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
    onClick: () -> Unit,
) {
    // SpaceBetween pins the two groups to opposite edges whatever the label length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon box is the only target for the tap-count gesture. It uses no indication, so
            // those taps give no visible feedback, and it is disabled while the password gate is
            // open.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(VendingColors.HomeIconBlueBg)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !passwordGateOpen,
                        onClick = onClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Storefront,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = VendingColors.HomeIconBlue,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = deviceLabel,
                color = VendingColors.HomeTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Only receives the current locale and forwards selections to onLocaleChange; this row
        // keeps no locale state of its own.
        LanguageSwitcher(
            selected = appLocale,
            onSelect = onLocaleChange,
            home = true,
        )
    }
}

/**
 * Shows an icon above a centred label on a rounded tile; the tile has no click handling.
 */
@Composable
private fun HomeFeatureCard(
    icon: ImageVector,
    label: String,
    iconColor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a weight passed from the Row applies before the clip,
    // background and padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(VendingColors.HomeFeatureCardBg)
            .padding(horizontal = 8.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = iconColor,
        )
        Text(
            text = label,
            color = VendingColors.HomeTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
