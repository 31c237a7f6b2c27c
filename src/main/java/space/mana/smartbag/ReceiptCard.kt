/*
 * Draws the shopping bag as a white, rounded receipt card. It shows an empty-state message when
 * there are no lines. Otherwise each line becomes a LineRow, followed by a dashed rule and a
 * footer with the caller's item count and total. The model and the optional store are handed
 * unchanged to each row.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The bag's contents as a receipt card: an empty state, or the lines
// followed by a dashed rule and the item count with the total.
@Composable
fun Receipt(m: ShopModel, lines: List<Line>, store: StoreState.InStore?, total: Int, count: Int) {
    // Clipping comes before the background so the white fill keeps the rounded corners, and the
    // border reuses the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(1.dp, Hair, RoundedCornerShape(20.dp)),
    ) {
        // Only an empty line list picks this branch, so count and total go unused here.
        if (lines.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BagMark(44)
                Spacer(Modifier.height(14.dp))
                Text("Your bag is empty", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Drop groceries in. They show up here with this store's prices, and you pay by walking out.",
                    color = Muted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }
        } else {
            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                for (line in lines) {
                    // Keying by sku ties each row's composition state to its item, so removing or
                    // reordering lines does not pass state to another row.
                    key(line.sku) {
                        LineRow(m, line, store)
                    }
                }
            }
            // The horizontal padding insets the dashed rule from the card edges.
            Box(modifier = Modifier.padding(horizontal = 20.dp)) {
                Dashed()
            }
            // Bottom alignment lines the smaller caption up with the bottom of the larger total.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The count is taken from the caller, not from lines.size: 1 gives "1 item", while
                // 0 or 3 gives "0 items" or "3 items".
                Caps("$count item${if (count == 1) "" else "s"}")
                // This weighted spacer pushes the total to the right edge.
                Spacer(Modifier.weight(1f))
                Text(money(total), color = Ink, fontSize = 24.sp, fontFamily = Mono)
            }
        }
    }
}
