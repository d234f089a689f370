/*
 * Shows a full-screen payment overlay for one catalog item, with its title, price, a QR code of
 * its pay URL and a status hint. The pay URL is built from the item's URL and a base, then encoded
 * into a QR bitmap; both results are cached until their inputs change. The hint depends on the
 * phase the caller passes in and on a seconds counter that starts when the dialog enters
 * composition. Once the dialog has been waiting for a scan for 25 seconds, the hint switches to a
 * fallback message. Pressing back or tapping the overlay calls onDismiss, and the hint's accent
 * colour animates whenever the hint changes.
 */
package com.brivivik.vendingcatalog.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.data.PayUrlBuilder
import com.brivivik.vendingcatalog.data.PriceFormat
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors
import kotlinx.coroutines.delay

/**
 * Maps each phase to a message, a sub-message and an accent colour. The softFallback flag is read
 * only in the WaitingScan branch; the other phases ignore it.
 */
private fun hintForPhase(
    strings: AppStrings,
    phase: PayFeedbackPhase,
    softFallback: Boolean,
): PayHintUi =
    when (phase) {
        PayFeedbackPhase.ReadyPickup ->
            PayHintUi(
                message = strings.payHintPickupMessage,
                subMessage = strings.payHintPickupSub,
                accent = VendingColors.Success,
            )
        // Uses the same fixed accent as the WaitingScan fallback branch below.
        PayFeedbackPhase.PaymentReceived ->
            PayHintUi(
                message = strings.payHintProcessingMessage,
                subMessage = strings.payHintProcessingSub,
                accent = Color(0xFFCA8A04),
            )
        PayFeedbackPhase.WaitingScan ->
            if (softFallback) {
                PayHintUi(
                    message = strings.payHintFallbackMessage,
                    subMessage = strings.payHintFallbackSub,
                    accent = Color(0xFFCA8A04),
                )
            } else {
                PayHintUi(
                    message = strings.payHintScanMessage,
                    subMessage = strings.payHintScanSub,
                    accent = VendingColors.Primary,
                )
            }
    }

@Composable
fun PayQrDialog(
    item: CatalogItem,
    payBase: String,
    feedbackPhase: PayFeedbackPhase,
    onDismiss: () -> Unit,
) {
    val strings = LocalAppStrings.current
    // Keyed on both the item URL and the base, so a new pay URL is built only when either one
    // changes, not on every recomposition.
    val payUrl =
        remember(item.payUrl, payBase) {
            PayUrlBuilder.withPayBase(item.payUrl, payBase)
        }
    // QR encoding runs again only when payUrl changes. The result may be null, and the layout
    // below shows an error text in that case instead of the image.
    val bitmap = remember(payUrl) { QrCodeGenerator.encodePayUrl(payUrl) }

    // While this dialog is composed, the system back gesture closes it through the same callback
    // as a tap.
    BackHandler(onBack = onDismiss)

    // Counts seconds since the dialog opened; drives the fallback hint while waiting for a scan.
    val secondsOpen = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once per entry into composition and is cancelled when the
    // dialog leaves. A change of phase does not restart it or reset the count.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            secondsOpen.intValue += 1
        }
    }
    // For example, after 25 one-second ticks in WaitingScan this becomes true. Because the counter
    // keeps running, a phase that later returns to WaitingScan after 25 seconds shows the fallback
    // hint at once.
    val softFallback =
        feedbackPhase == PayFeedbackPhase.WaitingScan && secondsOpen.intValue >= 25

    // Keyed on strings as well, so a language change rebuilds the hint text even when the phase
    // stays the same.
    val hint =
        remember(feedbackPhase, softFallback, strings) {
            hintForPhase(strings, feedbackPhase, softFallback)
        }
    // Animates from the previous hint's accent to the new one over 400 ms, so phase changes fade
    // the colour of the hint box rather than switching it at once.
    val accentColor by animateColorAsState(
        targetValue = hint.accent,
        animationSpec = tween(400),
        label = "payHintAccent",
    )

    // The zIndex of 10 draws the overlay above lower siblings. The clickable has no indication, so
    // a tap dismisses the dialog without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
            .background(VendingColors.PageBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
            // The card takes 85% of the width and sits centred by the Box's content alignment.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(VendingColors.CardBackground)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The title follows the phase alone. Unlike the hint, it has no fallback variant.
                Text(
                    when (feedbackPhase) {
                        PayFeedbackPhase.ReadyPickup ->
                            strings.payDialogSuccessTitle
                        PayFeedbackPhase.PaymentReceived ->
                            strings.payDialogProcessingTitle
                        PayFeedbackPhase.WaitingScan ->
                            strings.payDialogScanTitle
                    },
                    color = VendingColors.Title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )

                Text(
                    text = item.title,
                    color = VendingColors.Title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )

                Text(
                    text = PriceFormat.hkd(item.priceHkd),
                    color = VendingColors.Danger,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // A null bitmap means encoding gave no image for payUrl, so the error text takes
                // the QR code's place.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = strings.payDialogScanTitle,
                        modifier = Modifier.size(240.dp),
                    )
                } else {
                    Text(
                        strings.payQrError,
                        color = VendingColors.Danger,
                    )
                }

                // The background and border both derive from the animated accent, at alphas of
                // 0.12 and 0.35, so the whole box changes colour together with the message.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(accentColor.copy(alpha = 0.12f))
                        .border(
                            width = 1.dp,
                            color = accentColor.copy(alpha = 0.35f),
                            shape = RoundedCornerShape(14.dp),
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = hint.message,
                        color = accentColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = hint.subMessage,
                        color = VendingColors.Muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                }

                // This line only tells the user how to close the dialog. The closing is handled by
                // the clickable on the outer Box.
                Text(
                    strings.payTapToClose,
                    color = VendingColors.Muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
