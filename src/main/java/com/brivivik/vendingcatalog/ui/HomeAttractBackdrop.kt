/*
 * Draws an animated full-screen backdrop of three soft coloured glows that drift on sine and
 * cosine paths, plus a faint white band that slides across at a tilt. One infinite transition
 * drives three independent floats: a 48-second phase angle for the drift, a 3.2-second pulsing
 * glow that scales every alpha, and a 9-second sweep position for the band. The Canvas reads all
 * three on each frame. Positions are fractions of the canvas size, so the layout scales to any
 * screen.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate

import com.brivivik.vendingcatalog.ui.theme.VendingColors

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Slow drifting light pools and a diagonal sweep filling the whole screen. */
@Composable
fun HomeAttractBackdrop(modifier: Modifier = Modifier) {
    // A single transition keeps all three animations running for as long as this composable stays
    // in composition.
    val transition = rememberInfiniteTransition(label = "homeAttract")
    // Runs linearly from 0 to 2π over 48 s, then restarts. The orbs use it as a drift angle, some
    // scaled by factors such as 0.9 or 1.3 so that each moves at its own rate.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec =
            infiniteRepeatable(
                animation = tween(48_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "phase",
    )
    // Eases between 0.35 and 0.75 every 3.2 s and then reverses, so every alpha below pulses. For
    // example, the first orb's alpha swings from 0.22 × 0.35 ≈ 0.077 to 0.22 × 0.75 = 0.165.
    val glow by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.75f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(3200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "glow",
    )
    // This is a fraction of the width that starts below 0 and ends above 1, so the band's centre
    // begins and ends outside the screen's width before the rotation is applied.
    val streakX by transition.animateFloat(
        initialValue = -0.35f,
        targetValue = 1.35f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(9000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "sweep",
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Converted to Double because the sin and cos calls below take Double; their results are
        // turned back into Float.
        val p = phase.toDouble()

        // Draws a circle filled with a radial gradient that fades from the colour at the given
        // alpha in the centre to transparent at the rim. Because the gradient and the circle share
        // a centre and radius, the circle has no visible edge.
        fun orb(
            xFrac: Float,
            yFrac: Float,
            radius: Float,
            color: Color,
            alpha: Float,
        ) {
            // Turns fractions into pixels. For example, xFrac 0.22 on a 1080-wide canvas gives cx
            // = 237.6.
            val cx = w * xFrac
            val cy = h * yFrac
            drawCircle(
                brush =
                    Brush.radialGradient(
                        colors =
                            listOf(
                                color.copy(alpha = alpha),
                                Color.Transparent,
                            ),
                        center = Offset(cx, cy),
                        radius = radius,
                    ),
                radius = radius,
                center = Offset(cx, cy),
            )
        }

        // Soft drifting orbs (subtle, no hard edges)
        orb(
            xFrac = 0.22f + sin(p).toFloat() * 0.08f,
            yFrac = 0.28f + cos(p * 0.9).toFloat() * 0.06f,
            radius = w * 0.42f,
            color = VendingColors.HomeCtaBlue,
            alpha = 0.22f * glow,
        )
        // Uses cos for x and sin for y, the reverse of the first orb, so the two paths stay out of
        // step. All radii scale with width only; for example, 0.38 × 1080 ≈ 410 px.
        orb(
            xFrac = 0.78f + cos(p * 1.1).toFloat() * 0.07f,
            yFrac = 0.22f + sin(p * 0.8).toFloat() * 0.08f,
            radius = w * 0.38f,
            color = VendingColors.HomeOpenGreen,
            alpha = 0.16f * glow,
        )
        // The +1.2 rad offset keeps this orb's sine from lining up with the first orb's sin(p).
        orb(
            xFrac = 0.55f + sin(p * 0.7 + 1.2).toFloat() * 0.1f,
            yFrac = 0.72f + cos(p * 1.3).toFloat() * 0.05f,
            radius = w * 0.48f,
            color = VendingColors.HomeIconBlue,
            alpha = 0.18f * glow,
        )

        // Diagonal light streak sweep
        val streakW = w * 0.28f
        // The rectangle spans sx ± streakW while the gradient spans only sx ± streakW/2. Past its
        // ends the gradient clamps to transparent, so the visible band is 0.28 of the width.
        val sx = w * streakX
        // Rotating 22° about the canvas centre tilts the band. Its height of 1.4h, starting at
        // -0.2h, reaches 20% of the height past the top and bottom edges.
        rotate(22f, pivot = center) {
            drawRect(
                brush =
                    Brush.horizontalGradient(
                        colors =
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.06f * glow),
                                Color.Transparent,
                            ),
                        startX = sx - streakW / 2,
                        endX = sx + streakW / 2,
                    ),
                topLeft = Offset(sx - streakW, -h * 0.2f),
                size = Size(streakW * 2f, h * 1.4f),
            )
        }
    }
}
