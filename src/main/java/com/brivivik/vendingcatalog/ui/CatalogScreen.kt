/*
 * Draws a product catalog screen: a header with a title, a status badge, a refresh button and a
 * language switcher, two summary pills, an optional error banner, and a fixed-column product grid.
 * CatalogScreen reads everything from the view model's uiState flow and passes pieces of it to the
 * private composables below. Its only local state is the selected item. Selecting an item starts a
 * pay session and shows a QR dialog, and the session is cleared when the dialog closes or the
 * selection leaves composition. Every pointer event on the screen is also reported through
 * onUserInteraction.
 */
package com.brivivik.vendingcatalog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivivik.vendingcatalog.data.CatalogItem
import com.brivivik.vendingcatalog.data.CatalogSnapshot
import com.brivivik.vendingcatalog.ui.components.LanguageSwitcher
import com.brivivik.vendingcatalog.ui.components.ProductCard
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.LocalAppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors

@Composable
fun CatalogScreen(
    viewModel: CatalogViewModel,
    appLocale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
    onUserInteraction: () -> Unit = {},
) {
    // collectAsState recomposes this screen each time the view model emits a new state, so every
    // branch below reads one consistent state value.
    val uiState by viewModel.uiState.collectAsState()
    val strings = LocalAppStrings.current
    // A non-null selectedItem is what shows the pay dialog. It uses plain remember, so the
    // selection is lost if this composable leaves composition.
    var selectedItem by remember { mutableStateOf<CatalogItem?>(null) }
    val snapshot = uiState.snapshot

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(onUserInteraction) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent()
                        onUserInteraction()
                    }
                }
            }
            .background(VendingColors.PageBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The full-screen spinner appears only on the first load. Once a snapshot exists, later
        // loads keep the old content visible and show progress through the header's refresh button
        // instead.
        if (uiState.loading && uiState.snapshot == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = VendingColors.Primary)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The header is drawn even when there is no snapshot, for example after a failed
                // first load. In that case its counts fall back to zero.
                CatalogHeader(
                    snapshot = snapshot,
                    locale = appLocale,
                    onLocaleChange = onLocaleChange,
                    networkAvailable = uiState.networkAvailable,
                    refreshing = uiState.refreshing,
                    onRefresh = { viewModel.refresh(false) },
                )

                if (uiState.errorMessage != null) {
                    ErrorBanner(uiState.errorMessage ?: strings.loadFailed)
                }

                if (snapshot != null) {
                    // weight(1f) gives the grid whatever height is left after the header and
                    // banner. That bounded height is the maxHeight that BoxWithConstraints
                    // measures in CatalogProductGrid.
                    CatalogProductGrid(
                        snapshot = snapshot,
                        onItemClick = { selectedItem = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        selectedItem?.let { item ->
            LaunchedEffect(item.cabinetNo, item.channel) {
                viewModel.startPaySession(item)
            }
            // onDispose runs when the keys change or when selectedItem becomes null and this block
            // leaves composition. This clears the session on every way out, not only through the
            // dialog's close callback.
            DisposableEffect(item.cabinetNo, item.channel) {
                onDispose {
                    viewModel.clearPaySession()
                }
            }
            // Until the view model has published a session, the dialog shows the WaitingScan
            // phase.
            val feedbackPhase = uiState.paySession?.phase ?: PayFeedbackPhase.WaitingScan
            PayQrDialog(
                item,
                viewModel.effectivePayBase(),
                feedbackPhase,
                {
                    selectedItem = null
                    viewModel.clearPaySession()
                },
            )
        }
    }
}

@Composable
private fun CatalogProductGrid(
    snapshot: CatalogSnapshot,
    onItemClick: (CatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag only controls whether the fade-and-hint overlay is drawn. The grid itself scrolls
    // regardless of item count.
    val scrollable = snapshot.items.size >= CatalogLayout.SCROLL_HINT_MIN_ITEMS
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Tiles are sized so that a little more than two rows are visible, hinting that the grid scrolls.
        val itemHeight = (maxHeight - CatalogLayout.GRID_ROW_SPACING) / CatalogLayout.VISIBLE_ROW_FRACTION
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The same spacing constant is used for both the row and column gaps.
            LazyVerticalGrid(
                columns = GridCells.Fixed(CatalogLayout.GRID_COLUMNS),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = CatalogLayout.GRID_HORIZONTAL_PADDING,
                    vertical = CatalogLayout.GRID_VERTICAL_PADDING,
                ),
                verticalArrangement = Arrangement.spacedBy(CatalogLayout.GRID_ROW_SPACING),
                horizontalArrangement = Arrangement.spacedBy(CatalogLayout.GRID_ROW_SPACING),
            ) {
                items(
                    snapshot.items,
                    key = { it.cabinetNo to it.channel },
                ) { item ->
                    ProductCard(
                        item = item,
                        onPayClick = onItemClick,
                        modifier = Modifier.height(itemHeight),
                    )
                }
            }
            // The overlay is declared after the grid inside the Box, so it draws on top of the
            // bottom edge of the grid.
            if (scrollable) {
                ScrollPeekOverlay(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(CatalogLayout.SCROLL_FADE_HEIGHT),
                )
            }
        }
    }
}

@Composable
private fun ScrollPeekOverlay(modifier: Modifier = Modifier) {
    val strings = LocalAppStrings.current
    Box(modifier = modifier) {
        // The gradient runs from transparent to the solid page colour, so the last visible tiles
        // fade into the background instead of being cut off.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            VendingColors.PageBackground.copy(alpha = 0.72f),
                            VendingColors.PageBackground,
                        ),
                    ),
                ),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so its contentDescription is null and accessibility services
            // read only the hint text.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowUp,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = VendingColors.Muted,
            )
            Text(
                text = strings.catalogScrollHint,
                color = VendingColors.Muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun CatalogHeader(
    snapshot: CatalogSnapshot?,
    locale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
    networkAvailable: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    val strings = LocalAppStrings.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VendingColors.PageBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title absorb the remaining width. The badge, refresh button and
            // language switcher keep their natural sizes.
            Text(
                text = strings.catalogTitle,
                modifier = Modifier.weight(1f),
                color = VendingColors.Title,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            HeaderOnlineBadge(
                snapshot = snapshot,
                networkAvailable = networkAvailable,
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The button is disabled while refreshing, and a spinner replaces the icon, so
            // repeated taps cannot start another refresh until the state clears the refreshing
            // flag.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.size(40.dp),
                enabled = !refreshing,
            ) {
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = VendingColors.Primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = strings.catalogRefresh,
                        tint = VendingColors.Primary,
                    )
                }
            }
            LanguageSwitcher(
                locale,
                onLocaleChange,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both pills show 0 while there is no snapshot, matching the zero defaults used by the
            // badge.
            SummaryPill(
                text = strings.inStockSummary(snapshot?.summary?.inStockCount ?: 0),
                positive = true,
            )
            SummaryPill(
                text = strings.unavailableSummary(snapshot?.summary?.unavailableCount ?: 0),
                positive = false,
            )
        }
    }
}

@Composable
private fun HeaderOnlineBadge(
    snapshot: CatalogSnapshot?,
    networkAvailable: Boolean,
) {
    val strings = LocalAppStrings.current
    // This is true only when a snapshot exists and reports itself offline. With no snapshot,
    // online depends only on networkAvailable. For example: network up with no snapshot gives
    // online; network up with a snapshot whose online flag is false gives offline.
    val snapshotOffline = snapshot?.online == false
    val online = networkAvailable && !snapshotOffline
    // When there is no snapshot, the label receives a total of 0, version 0L and fromMock false.
    val label =
        strings.catalogHeaderSummary(
            snapshot?.summary?.totalCount ?: 0,
            online,
            snapshot?.catalogVersion ?: 0L,
            snapshot?.fromMock == true,
        )
    val bg = if (online) VendingColors.PillGreenBg else VendingColors.PillGrayBg
    val fg = if (online) VendingColors.PillGreenText else VendingColors.PillGrayText
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Uses the same green or gray colour pair as the online badge, chosen by the positive flag instead
 * of by connectivity.
 */
@Composable
private fun SummaryPill(text: String, positive: Boolean) {
    val bg = if (positive) VendingColors.PillGreenBg else VendingColors.PillGrayBg
    val fg = if (positive) VendingColors.PillGreenText else VendingColors.PillGrayText
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = fg,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun ErrorBanner(text: String) {
    // The first padding is applied before clip and background, so it acts as an outer margin. The
    // second padding spaces the text inside the rounded background.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(VendingColors.PillGrayBg)
            .padding(10.dp),
        color = VendingColors.Danger,
        fontSize = 13.sp,
    )
}
