package space.mana.smartbag

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Palette + type primitives ────────────────────────────────

private val Ink      = Color(0xFF18181B)   // cool near-black, primary text
private val Muted    = Color(0xFF71717A)   // secondary text
private val Hair     = Color(0xFFE4E4E7)   // hairlines
private val Mono     = FontFamily.Monospace

// The bag's contents as a receipt card: an empty state, or the lines
// followed by a dashed rule and the item count with the total.
@Composable
fun Receipt(m: ShopModel, lines: List<Line>, store: StoreState.InStore?, total: Int, count: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .border(1.dp, Hair, RoundedCornerShape(20.dp)),
    ) {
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
                    // Rows are keyed by sku, so removing or reordering a line keeps each row's
                    // composition state with its own item and not with whatever now sits at that
                    // position.
                    key(line.sku) {
                        LineRow(m, line, store)
                    }
                }
            }
            Box(modifier = Modifier.padding(horizontal = 20.dp)) {
                Dashed()
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // count is passed in rather than taken from lines.size, so a line with qty 2 can
                // count twice. Only exactly 1 is singular, so 0 reads "0 items".
                Caps("$count item${if (count == 1) "" else "s"}")
                Spacer(Modifier.weight(1f))
                // total is shown as given and is not re-summed from the rows.
                Text(money(total), color = Ink, fontSize = 24.sp, fontFamily = Mono)
            }
        }
    }
}

@Composable
fun LineRow(m: ShopModel, line: Line, store: StoreState.InStore?) {
    // With no store, or a sku missing from its products, p is null: the row shows the prettified
    // sku in muted text and no price.
    val p = store?.products?.get(line.sku)
    val name = p?.name ?: prettifySku(line.sku)
    val hasPrice = p != null
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (hasPrice) Ink else Muted,
            fontSize = 15.sp,
            maxLines = 2,
        )
        // The fixed width keeps the price column aligned across rows; the name takes the remaining
        // space.
        Column(
            modifier = Modifier.width(116.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // This is the line total, unit price times qty; e.g. price 250 and qty 3 give
            // money(750). hasPrice is true only when p is non-null, so p!! cannot throw.
            Text(
                if (hasPrice) money(p!!.price * line.qty) else "— no match",
                color = if (hasPrice) Ink else Muted,
                fontFamily = Mono,
                fontSize = 14.sp,
                maxLines = 1,
            )
            // The unit-price breakdown appears only for qty above 1, since for qty 1 it would
            // repeat the total.
            if (hasPrice && line.qty > 1) {
                Text("× ${line.qty}  ·  ${money(p!!.price)}", color = Muted, fontFamily = Mono, fontSize = 11.sp, maxLines = 1)
            }
            if (!hasPrice) {
                Text("not in this store", color = Muted, fontSize = 11.sp, maxLines = 1)
            }
        }
        IconButton(onClick = { m.setQty(line.sku, 0) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Remove", tint = Muted)
        }
    }
}

@Composable
fun Dashed() {
    Canvas(modifier = Modifier.fillMaxWidth().height(1.dp)) {
        // Dash and gap lengths are in pixels, not dp: 8 drawn, 8 blank.
        drawLine(
            Hair,
            Offset(0f, 0f),
            Offset(size.width, 0f),
            strokeWidth = 2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f),
        )
    }
}

@Composable
fun Caps(text: String, tone: Color = Muted) {
    Text(text.uppercase(), color = tone, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
}
