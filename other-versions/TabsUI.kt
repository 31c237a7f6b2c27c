/*
 * Supplies the app-wide UI composition local and the four-tab bar layout, and lists the one-time
 * setup steps still pending for an account.
 */
package space.mana.smartbag

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * Reads with no provider above them get a new default instance.
 */
val LocalAppUi: androidx.compose.runtime.ProvidableCompositionLocal<AppUi> =
    compositionLocalOf { LocalAppUiDefault() }

private val TABS = listOf(
    Tab("Shop", Glyph.bag),
    Tab("Trips", Glyph.receipt),
    Tab("Wallet", Glyph.card),
    Tab("Account", Glyph.person),
)

private val TabBarHeight = 64.dp

/**
 * Pending one-time setup steps, in fixed order: permissions, bag pairing, card.
 * [signUp] adds the pair and card steps even when bags or cards already exist.
 */
fun setupSteps(a: AccountState, perms: Perms, signUp: Boolean): List<Step> = buildList {
    if (!perms.ready) add(Step.Perms)
    // Example: a returning user with permissions ready, one bag and no cards gets just [Card].
    if (signUp || a.bags.isEmpty()) add(Step.Pair)
    if (signUp || a.cards.isEmpty()) add(Step.Card)
}
