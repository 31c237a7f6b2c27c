/*
 * Chooses which top-level screen to show from the app state and a saveable navigation state, and
 * draws one shared sheet layer above it. Effects keyed on sign-in, payment id and opened receipt
 * clear the overlay and sheets when those values change. A when chain then picks the first screen
 * that matches, in priority order: signed out, pending setup, permissions, overlays, then the main
 * tabs.
 */
package space.mana.smartbag

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Composition local holding the current app state for the screens below AppRoot.
private val LocalAppUi = compositionLocalOf<AppUi> { error("AppUi not provided") }

@Composable
fun AppRoot(ui: AppUi, actions: AppActions, nav: Nav = rememberSaveable(saver = Nav.Saver) { Nav() }) {
    // Sheets is held only by remember, so it survives recomposition but not saved-state restore.
    val sheets = remember { Sheets() }
    val signedIn = ui.account.signedIn
    // Runs at first composition and on every sign-in change; only a signed-out value resets
    // navigation and hides sheets.
    LaunchedEffect(signedIn) {
        if (!signedIn) {
            nav.reset(); sheets.hide()
        }
    }
    // A payment closes any open overlay and sheet.
    LaunchedEffect(ui.shop.paid?.id) {
        // Keyed on the payment id, so a new payment with a different id reruns this, while the
        // same id does not.
        if (ui.shop.paid != null) { nav.overlay = null; sheets.hide() }
    }
    // An opened receipt closes any open overlay and sheet while signed in.
    LaunchedEffect(ui.openReceipt) {
        if (ui.openReceipt != null && signedIn) { nav.overlay = null; sheets.hide() }
    }
    // Actions bound to this nav and sheet host, rebuilt only when actions or nav change.
    val a = remember(actions, nav) { actions.withNav(nav, sheets) }

    CompositionLocalProvider(LocalSheets provides sheets, LocalAppUi provides ui) {
    Box(Modifier.fillMaxSize().background(LocalPalette.current.bg), contentAlignment = Alignment.TopStart) {
        // An unknown overlay name falls through to MainTabs.
        when {
            !signedIn -> SignedOut(nav, a, ui)
            // Setup steps still pending, unless a payment has already come in.
            nav.setup.isNotEmpty() && ui.shop.paid == null -> SetupStep(nav, ui, a)
            // Both callbacks run onPermissionsDone, so either outcome leaves this screen.
            !ui.perms.ready -> PermissionsScreen(ui.perms, { a.onPermissionsDone() }, { a.onPermissionsDone() })
            nav.overlay == "pair" -> PairFlow(ui, a, false, { nav.overlay = null })
            // While ui.hw is null this branch is skipped and MainTabs shows, even though the
            // overlay stays set.
            nav.overlay == "hardware" && ui.hw != null -> { BackHandler { nav.overlay = null }
                HardwareTestScreen(ui.hw, a, onDone = { nav.overlay = null }) }
            nav.overlay == "notifications" -> { BackHandler { nav.overlay = null }
                NotificationsScreen(ui, a, onBack = { nav.overlay = null }) }
            // first is true when no card is saved yet; the first and last callbacks both clear the
            // overlay.
            nav.overlay == "card" -> { val first = ui.account.cards.isEmpty(); BackHandler { nav.overlay = null }
                AddCardScreen(first, null, { nav.overlay = null },
                    null, a::onSaveCard, { nav.overlay = null }) }
            else -> MainTabs(ui, a)
        }
        // One shared layer for all bottom sheets, drawn above the current screen.
        SheetLayer(sheets)
    }
    }
}
