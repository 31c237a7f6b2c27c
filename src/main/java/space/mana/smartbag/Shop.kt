/*
 * Shows the shop screen driven by a ShopModel. While the model holds a paid receipt, only that
 * receipt is composed, and both back and Done call finishReceipt. Otherwise a scrolling column
 * stacks the top row, store header and running tally, with a walk-out bar beneath it.
 */
package space.mana.smartbag

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Shop(m: ShopModel, onConnect: () -> Unit, onLocationSettings: () -> Unit) {
    // A paid receipt is full-screen and takes over.
    m.paid?.let { receipt ->
        BackHandler { m.finishReceipt() }
        ReceiptScreen(receipt) { m.finishReceipt() } // Done -> back into the shop
        // Returning here means none of the shop layout below is composed while a receipt is shown.
        return
    }
    // Null unless the model is InStore, so later checks treat any other store state as no store.
    val store = m.store as? StoreState.InStore
    // The same list goes to Receipt and WalkOutBar, so both draw from one copy.
    val lines = m.lines.toList() // snapshot copy of the lines for this composition
    Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
        // Pin the walk-out pill to the bottom and let the tally fill what's left, scrolling
        // inside itself.
        Column(
            Modifier.fillMaxSize().systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopRow(m, onConnect)
                Spacer(Modifier.height(26.dp))
                StoreHeader(m, onLocationSettings)
                Spacer(Modifier.height(22.dp))
                Receipt(m, lines, store, m.total, m.count)
                Spacer(Modifier.height(24.dp))
            }
            // The bar is left out only when the tally is empty and no store is known.
            if (lines.isNotEmpty() || store != null) {
                WalkOutBar(m, store, lines)
            }
        }
    }
}
