/*
 * Renders one catalog entry as a rounded card split into an image area and an info area, with a
 * pay button at the bottom. ProductCard reads the localized strings once, derives a status label
 * and a pay flag from the item, and passes plain values down to the private helpers ProductImage,
 * StatusBadge and StatCell. The pay flag drives three things together: the stock value color, the
 * button's enabled state and the button label. Clicking the enabled button hands the same item
 * back through onPayClick, so the card holds no state of its own.
 */
package com.brivivik.vendingcatalog.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.brivivik.vendingcatalog.R
import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.data.PriceFormat
import com.brivivik.vendingcatalog.data.canPay
import com.brivivik.vendingcatalog.data.isSoldOut
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

/**
 * The image Box and the info Column both use weight(1f), so each half gets an equal share of
 * whatever height the caller's modifier or parent gives the card.
 */
@Composable
fun ProductCard(
    item: CatalogItem,
    onPayClick: (CatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = LocalAppStrings.current
    // shelfStatus returns a pair that is destructured into the badge text and whether the badge
    // uses the highlighted blue style.
    val (statusLabel, statusHighlighted) = strings.shelfStatus(item.isSoldOut, item.inStock)
    // Computed once, so the stock color, the button's enabled state and the button label cannot
    // disagree within one composition.
    val payAllowed = item.canPay()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VendingColors.CardBackground)
            .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(VendingColors.StatValueBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image is declared first, so the badge declared after it is drawn on top of it
            // within the Box.
            ProductImage(
                imageUrl = item.imageUrl,
                contentDescription = item.title,
            )
            StatusBadge(
                text = statusLabel,
                highlighted = statusHighlighted,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The block is fixed at 52dp: the 36dp title (two 18sp lines) plus 2dp spacing plus
            // the 14dp subtitle. This keeps cards with short or missing text aligned with cards
            // that have long text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A non-breaking space keeps the line height when the text is blank.
                Text(
                    text = item.title.ifBlank { "\u00A0" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                    color = VendingColors.Title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle still takes up its 14dp row, but it is drawn in transparent
                // color so nothing is visible.
                Text(
                    text = item.subtitle.ifBlank { "\u00A0" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(14.dp),
                    color = if (item.subtitle.isBlank()) Color.Transparent else VendingColors.Muted,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The three cells split the row width equally through weight(1f), each getting a
                // third of the width left after the two 6dp gaps.
                StatCell(
                    label = strings.statPrice,
                    value = PriceFormat.hkd(item.priceHkd),
                    valueColor = VendingColors.Danger,
                    modifier = Modifier.weight(1f),
                )
                // The stock text turns muted whenever payment is not allowed, which matches the
                // disabled button below.
                StatCell(
                    label = strings.statStock,
                    value = formatStock(item),
                    valueColor = if (payAllowed) VendingColors.Success else VendingColors.Muted,
                    modifier = Modifier.weight(1f),
                )
                // The channel is shown through toString, so any formatting comes from its type.
                StatCell(
                    label = strings.statChannel,
                    value = item.channel.toString(),
                    valueColor = VendingColors.Title,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(6.dp))

            // When payAllowed is false, the button is disabled, so onPayClick is never invoked and
            // the container uses the gray pill color instead of the primary color.
            Button(
                onClick = { onPayClick(item) },
                enabled = payAllowed,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                shape = RoundedCornerShape(10.dp),
                contentPadding = ButtonDefaults.ContentPadding,
                colors = ButtonDefaults.buttonColors(
                    containerColor = VendingColors.Primary,
                    disabledContainerColor = VendingColors.PillGrayBg,
                ),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Payments,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                // The two leading spaces separate the label from the icon, because the button
                // content places no spacer between them.
                Text(
                    text = "  ${if (payAllowed) strings.payButton else strings.stopSaleButton}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A blank URL loads the placeholder drawable directly instead of fetching a URL. The same drawable
 * is shown while loading and on failure, so the image area is never left empty. Crop with
 * fillMaxSize fills the parent Box and trims the edges that don't match its aspect ratio.
 */
@Composable
private fun ProductImage(
    imageUrl: String,
    contentDescription: String,
) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(if (imageUrl.isBlank()) R.drawable.product_placeholder else imageUrl)
            .crossfade(true)
            .placeholder(R.drawable.product_placeholder)
            .error(R.drawable.product_placeholder)
            .build(),
        contentDescription = contentDescription,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * The 999dp corner radius is larger than half of any badge height, so the shape clamps into a full
 * pill. The highlighted flag picks the blue background and text pair; otherwise the gray pill pair
 * is used.
 */
@Composable
private fun StatusBadge(
    text: String,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (highlighted) VendingColors.BadgeBlueBg else VendingColors.PillGrayBg,
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (highlighted) VendingColors.BadgeBlueText else VendingColors.PillGrayText,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Stacks a small label above a bold value, centered. The value stays on one line with an ellipsis,
 * so a long price or stock count does not make the cell taller. The label also stays on one line
 * and is simply clipped when too long.
 */
@Composable
private fun StatCell(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(VendingColors.StatValueBg)
            .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = VendingColors.StatLabel,
            fontSize = 10.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Unlimited stock shows the infinity sign, and item.stock is ignored for those items. Otherwise
 * the stored count is printed, so stock 12 with stockUnlimited false shows "12".
 */
private fun formatStock(item: CatalogItem): String =
    if (item.stockUnlimited) "\u221E" else item.stock.toString()
