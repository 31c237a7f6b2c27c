/*
 * Renders a white bottom bar whose status dot, headline and detail line are each picked from the
 * same cases: leaving a store, inside a store with or without items, or outside any store. Whether
 * the bag has items is judged by m.count being above zero, which also decides whether the total is
 * shown. A sync error line is added at the end when one is set.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bottom bar telling the shopper what happens when they walk out of the current store. */
@Composable
fun WalkOutBar(m: ShopModel, store: StoreState.InStore?, lines: List<Line>) {
    // leaving can be true only when store is non-null, so the store!! in the leaving headline
    // below cannot meet null.
    val leaving = store != null && store.leaving
    // Quantity of bagged items the current store doesn't sell.
    val unsold = if (store != null) lines.filter { !it.sold }.sumOf { it.qty } else 0
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, Hair)
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot's colour follows the same order as the text: Accent when leaving, Good
            // inside a store, Faint outside.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (leaving) Accent else if (store != null) Good else Faint)
            )
            Spacer(Modifier.width(10.dp))
            // leaving is tested first, so a store being left shows the leaving text even when the
            // bag is empty.
            Text(
                if (leaving) "Leaving ${store!!.name}\u2026"
                else if (store != null && m.count > 0) "Just walk out"
                else if (store != null) "Fill your bag, then just walk out"
                else "Walk into a SmartBag store to shop",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The total is hidden whenever the bag is empty, in every store state.
            if (m.count > 0) {
                Text(money(m.total), color = Ink, fontSize = 20.sp, fontFamily = Mono)
            }
        }
        Spacer(Modifier.height(6.dp))
        // An empty payment string falls back to the generic "your card" wording.
        val card = m.payment.ifEmpty { "your card" }
        // For example, inside a store with count 3 and unsold 2, the not-charged note is appended;
        // with unsold 0, nothing is added.
        Text(
            if (leaving) "Charging ${money(m.total)} to $card as you leave."
            else if (store != null && m.count > 0)
                "We'll charge $card when you leave ${store.name}." +
                    (if (unsold > 0) " Items this store doesn't sell aren't charged." else "")
            else if (store != null) "Paying with $card. No checkout, no scanning."
            else "Items in your bag are priced by the store you're in.",
            color = Muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The spacer and error text appear only when syncError is non-null.
        m.syncError?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Bad, fontSize = 13.sp)
        }
    }
}
