/*
 * Hosts the app's main tabbed screen. It keeps the selected tab, which is saved across recreation,
 * along with a full-screen flag for the shop and an optional receipt overlay, and it passes the
 * app state and actions into one of four tab screens. Two effects react to state changes: a
 * payment resets the screen to the shop, and a pending receipt code is matched against the loaded
 * trips, reloading them at most once. The tab bar and the receipt overlay are stacked over the tab
 * content in one Box.
 */
package space.mana.smartbag

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** The tabbed main screen: shop, trips, wallet and account, with a bottom tab bar. */
@Composable
fun MainTabs(ui: AppUi, actions: AppActions, initialTab: Int = 0, initialReview: Receipt? = null) {
    val p = LocalPalette.current
    val sheets = LocalSheets.current
    // Only the tab index is saveable; shopFull and review use plain remember, so they reset if the
    // screen is recreated.
    val tab = rememberSaveable { mutableStateOf(initialTab) }
    // Set by the shop when it goes full screen; hides the tab bar.
    val shopFull = remember { mutableStateOf(false) }
    // Receipt shown over the current tab, or null.
    val review = remember { mutableStateOf(initialReview) }
    // Once the cart is paid, go back to the shop and close any open receipt or sheet.
    LaunchedEffect(ui.shop.paid?.id) {
        if (ui.shop.paid != null) { tab.value = 0; review.value = null; sheets.hide() }
    }
    // A receipt code to open: the paid cart goes to the shop tab; a known
    // receipt opens on the trips tab; otherwise the trips are loaded once
    // more before giving up.
    val reloaded = remember(ui.openReceipt) { mutableStateOf(false) }
    // Trips and tripsLoading are keys so the lookup reruns after each load finishes.
    LaunchedEffect(ui.openReceipt, ui.trips, ui.tripsLoading) {
        val code = ui.openReceipt ?: return@LaunchedEffect
        when {
            // The effect runs again once loading settles.
            ui.tripsLoading -> Unit
            ui.shop.paid?.code == code -> {
                tab.value = 0
                actions.consumeOpenReceipt()
            }
            else -> {
                val r = ui.trips?.firstOrNull { it.code == code }
                    ?: ui.shop.lastTrip?.takeIf { it.code == code }
                when {
                    r != null -> { tab.value = 1; review.value = r; actions.consumeOpenReceipt() }
                    // Trips never loaded yet: this load does not use up the one reload.
                    ui.trips == null -> { tab.value = 1; actions.loadTrips() }
                    // Example: code X is missing from the loaded trips, so the flag is set and
                    // trips reload. The effect then idles while loading, reruns afterwards, and if
                    // X is still missing the else branch consumes the code without opening a
                    // receipt.
                    !reloaded.value -> {
                        reloaded.value = true
                        tab.value = 1
                        actions.loadTrips()
                    }
                    else -> { tab.value = 1; actions.consumeOpenReceipt() }
                }
            }
        }
    }
    val density = LocalDensity.current
    // The navigation bar's bottom inset comes in pixels and is converted to dp with the current
    // density.
    val navBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Every tab pads its content by the tab bar height plus the navigation bar inset.
    val contentInset = TabBarHeight + navBottom
    val hideTabs = (tab.value == 0 && shopFull.value) || review.value != null
    val rm = LocalReduceMotion.current
    Box(modifier = Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.TopStart) {
        when (tab.value) {
            // The shop is given false for LocalNavPad; the other tabs see whatever value is
            // provided above this screen.
            0 -> CompositionLocalProvider(LocalNavPad provides false) {
                ShopScreen(ui.shop, actions, pad = contentInset, setFullScreen = { shopFull.value = it })
            }
            1 -> TripsScreen(ui, actions, contentInset, onOpenReceipt = { review.value = it })
            // Tab indices: 0 shop, 1 trips, 2 wallet, anything else account.
            2 -> WalletScreen(ui.account, contentInset, { conn -> sheets.show { CardSheet(ui, conn, sheets, actions) } }, actions::openAddCard)
            else -> AccountScreen(ui, actions, contentInset)
        }
        // The tab bar fades out while the shop is full screen or a receipt is open.
        AnimatedVisibility(
            visible = !hideTabs,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(tween(if (rm) 0 else 200)),
            exit = fadeOut(tween(if (rm) 0 else 160)),
        ) { TabBar(tab.value) { tab.value = it } }
        // Drawn last in the Box, so the receipt sits above the tab content and the bar. Back is
        // intercepted only while a receipt is open, and it closes the receipt.
        review.value?.let { paid ->
            BackHandler { review.value = null }
            ReceiptScreen(paid, false, onBack = { review.value = null })
        }
    }
}

/**
 * Feeds contentInset, so changing it shifts the bottom padding of every tab.
 */
private val TabBarHeight = 64.dp
