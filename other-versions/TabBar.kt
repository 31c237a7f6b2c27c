/*
 * Draws a four-tab bottom bar and formats timestamps as day and time labels. The caller owns
 * selection: TabBar highlights the index it is given and reports a tapped index through onSelect
 * without storing anything. The bar is a hairline stacked above a row of equal-width cells, with
 * colours taken from LocalPalette. dayLabel and timeOnly read the device's default time zone and
 * locale on every call.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * List order defines each tab's index, which is what onSelect reports and what selected is
 * compared against.
 */
private val TABS = listOf(
    Tab("Shop", Glyph.Bag),
    Tab("Trips", Glyph.Receipt),
    Tab("Wallet", Glyph.Card),
    Tab("Account", Glyph.Person),
)
/**
 * Total bar height, including the 1dp hairline that the row subtracts from its own height.
 */
private val TabBarHeight = 64.dp

// --- Tab bar ----------------------------------------------------------------
// Each cell takes an equal share of the bar: icon + label, centred together. The
// bar is padded above the navigation-bars inset so the labels never sit under the system.

@Composable
fun TabBar(selected: Int, onSelect: (Int) -> Unit) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    // Caps the effective scale at 1.5 by dividing out the system scale. At fontScale 2.0 this
    // gives 13 × 1.5 / 2 = 9.75sp, which renders like 19.5sp; at 1.2 it stays 13sp.
    val labelSize = (13f * min(density.fontScale, 1.5f) / density.fontScale).sp
    Column(Modifier.fillMaxWidth().background(p.surface)) {
        Hairline()
        // The inset padding is applied before height, so the row keeps its full 63dp of content
        // above the navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(TabBarHeight - 1.dp),
        ) {
            // A selected value outside 0..3 leaves every tab unhighlighted.
            TABS.forEachIndexed { idx, tab ->
                val sel = idx == selected
                val tint = if (sel) p.ink else p.faint
                // Role.Tab with selectable reports each cell's selected state to accessibility
                // services.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(sel, role = Role.Tab, onClick = { onSelect(idx) }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GlyphImage(tab.icon, tint)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tab.label,
                        color = tint,
                        fontSize = labelSize,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        lineHeight = labelSize * 1.3f,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// --- Formatting ---------------------------------------------------------------

private fun dayLabel(ms: Long): String {
    // Today is taken at call time, so a label can change after midnight without ms changing.
    val today = Calendar.getInstance()
    val todayYear = today.get(Calendar.YEAR)
    val todayDay = today.get(Calendar.DAY_OF_YEAR)
    // Computed as a date so that "yesterday" also works across a year boundary.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    val day = Calendar.getInstance().apply { timeInMillis = ms }
    // Today is checked first, then yesterday. Any other date shows the weekday if it falls in the
    // current year, and the year otherwise.
    return when {
        day.get(Calendar.YEAR) == todayYear && day.get(Calendar.DAY_OF_YEAR) == todayDay -> "Today"
        day.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR) -> "Yesterday"
        else -> SimpleDateFormat(
            if (day.get(Calendar.YEAR) == todayYear) "EEEE, MMM d" else "MMM d, yyyy",
            Locale.getDefault(),
        ).format(Date(ms))
    }
}

/**
 * Maps both ordinary spaces and narrow no-break spaces to U+00A0.
 */
private fun timeOnly(ms: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        .replace(' ', '\u00a0').replace('\u202f', '\u00a0') // no-break spaces: keep "3:45 PM" on one line
