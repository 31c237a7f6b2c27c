/*
 * Shows the Trips tab: a header over a scrolling column that holds an error with a retry button, a
 * loading line, receipts grouped by day, or an empty-state message, chosen from ui.trips and
 * ui.tripsError. Loading starts when the screen enters composition, and retry calls the same
 * loadTrips action.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TripsScreen(ui: AppUi, actions: AppActions, bottomInset: Dp, onOpen: (Receipt) -> Unit) {
    val pal = LocalPalette.current
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { actions.loadTrips() }
    Column(modifier = Modifier.fillMaxSize().background(pal.bg)) {
        TabHeader("Trips")
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        ) {
            val trips = ui.trips
            // The full error view appears only when no list has loaded yet; if a list exists, the
            // error shows as a caption above it instead.
            if (trips == null && ui.tripsError != null) {
                Spacer(Modifier.height(24.dp))
                Txt(ui.tripsError, type = Type.body, color = pal.bad)
                Spacer(Modifier.height(16.dp))
                Pill("Try again", Modifier.fillMaxWidth(), false, onClick = actions::loadTrips)
            } else if (trips == null) {
                Spacer(Modifier.height(24.dp))
                BusyLine("Loading your trips…")
            } else if (trips.isNotEmpty()) {
                ui.tripsError?.let {
                    Spacer(Modifier.height(16.dp))
                    Txt(it, type = Type.caption, color = pal.bad)
                }
                // groupBy keeps the order in which each day label first appears, and the list
                // order within each group, so labels A, B, A become two sections: A with two
                // receipts, then B.
                val grouped = trips.groupBy { dayLabel(it.paidAt) }
                grouped.forEach { (day, items) ->
                    Spacer(Modifier.height(24.dp))
                    Eyebrow(day)
                    Spacer(Modifier.height(8.dp))
                    Hairline()
                    items.forEach { r ->
                        key(r.id) {
                            TripRow(r) { onOpen(r) }
                            Hairline()
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Mark(48.dp, null, pal.strong)
                    Spacer(Modifier.height(16.dp))
                    Txt("No trips yet", type = Type.body, emphasize = true, align = TextAlign.Center)
                    Spacer(Modifier.height(4.dp))
                    Txt(
                        "Your receipts show up here after you walk out.",
                        type = Type.caption, color = pal.muted, relaxed = true, align = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // Adds bottomInset after the fixed 24dp gap so the last row can scroll clear of the
            // inset.
            Spacer(Modifier.height(bottomInset))
        }
    }
}
