/*
 * Shows the receipt after the shopper has left the store, drawn as one scrolling column. At the
 * top is a check mark in green or red that traces itself in. Below it come the total, the date and
 * the exit pass. The exit pass is a QR image built from the receipt's code, id and total, with the
 * code in large type. The column ends with a list of the bought items and a Done button that hands
 * control back through onDone.
 */
package space.mana.smartbag

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.DateFormat
import java.util.Date

/** The receipt shown after leaving the store. The exit pass is what staff scan. */
@Composable
fun ReceiptScreen(r: Receipt, onDone: () -> Unit) {
    // Remembered with r.id as the key, so the QR image is only rebuilt when a receipt with a
    // different id is shown. The payload joins the code, id and total with colons.
    val pass =
        remember(r.id) { qr("SMARTBAG-EXIT:${r.code}:${r.id}:${r.total}") }
    // Success mark traces itself in.
    val check = remember { Animatable(0f) }
    // Any status other than exactly "paid" counts as unpaid, including an empty or unknown status,
    // and switches the colours and the headline.
    val unpaid = r.status != "paid"
    // Keyed on r.id, so the 650 ms trace runs once per receipt and does not restart on
    // recomposition.
    LaunchedEffect(r.id) { check.animateTo(1f, tween(650)) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tint is the status colour at 12% alpha, a pale disc behind the mark.
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background((if (unpaid) Bad else Good).copy(0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(26.dp)) {
                // The three points are fractions of the canvas size, so the tick scales with the
                // 26 dp box.
                val p = Path()
                p.moveTo(size.width * 0.18f, size.height * 0.52f)
                p.lineTo(size.width * 0.40f, size.height * 0.72f)
                p.lineTo(size.width * 0.82f, size.height * 0.30f)
                // Passing false for forceClosed keeps the path open, so its length is just the two
                // strokes.
                val m = PathMeasure().also { it.setPath(p, false) }
                val part = Path()
                // Draws the first check.value share of the tick's length. At 0.5 only the first
                // half of its total length is drawn. The read sits inside the draw block, so each
                // animation frame redraws without recomposing.
                m.getSegment(0f, m.length * check.value, part, true)
                // The stroke width of 5 is in pixels, not dp.
                drawPath(
                    part,
                    if (unpaid) Bad else Good,
                    style = Stroke(5f, cap = StrokeCap.Round),
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            if (unpaid) "You left ${r.storeName}. Payment due" else "Paid as you left ${r.storeName}",
            fontSize = 15.sp,
            color = Muted,
        )
        Text(money(r.total), fontSize = 40.sp, fontFamily = Mono, color = Ink)
        // The date and time are formatted in the device locale, with a medium date and a short
        // time. r.paidAt goes to Date, which takes milliseconds since the epoch. The payment label
        // and its separator are added only when the label is non-empty.
        Text(
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            ).format(Date(r.paidAt)) +
                (if (r.payment.isNotEmpty()) " · ${r.payment}" else ""),
            fontSize = 13.sp,
            color = Faint,
        )
        // Shown only when some items went unpriced; 1 gives "1 item", 3 gives "3 items".
        if (r.unpriced > 0) {
            Text(
                "${r.unpriced} item${if (r.unpriced == 1) "" else "s"} not sold there, not charged",
                fontSize = 13.sp,
                color = Faint,
            )
        }

        Spacer(Modifier.height(24.dp))
        // The exit pass for staff to scan.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .border(1.dp, Hair, RoundedCornerShape(20.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Caps("Receipt code")
            Spacer(Modifier.height(14.dp))
            // The code is part of the content description, so screen readers announce which pass
            // is shown.
            Image(
                pass,
                "Exit pass ${r.code}",
                Modifier.size(200.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                r.code,
                fontSize = 26.sp,
                fontFamily = Mono,
                letterSpacing = 7.sp,
                color = Ink
            )
            Text(
                "Staff can scan this to check your bag.",
                fontSize = 13.sp,
                color = Muted
            )
        }

        Spacer(Modifier.height(16.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .border(1.dp, Hair, RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // A hairline goes before every row except the first, so n items get n - 1 dividers.
            r.items.forEachIndexed { i, it ->
                if (i > 0) Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Hair)
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 11.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The "qty ×" prefix appears only when qty is above 1. weight(1f) gives the
                    // name the leftover width and ellipsizes it, so the price column is never
                    // pushed off.
                    Text(
                        (if (it.qty > 1) "${it.qty} × " else "") + it.name,
                        fontSize = 14.sp,
                        fontFamily = Mono,
                        color = Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The line total is unit price times qty, for example price 2 with qty 3 shows
                    // money(6).
                    Text(
                        money(it.price * it.qty),
                        fontSize = 14.sp,
                        fontFamily = Mono,
                        color = Ink
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Done only calls onDone; leaving the screen is up to the caller.
        Pill("Done", filled = true, onClick = onDone, modifier = Modifier.fillMaxWidth())
    }
}
