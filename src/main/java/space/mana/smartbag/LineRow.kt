/*
 * LineRow reads the model's flash pair and the line's sold flag, together with whether a store is
 * known, and picks one of three displays: a priced line, a line not sold at this store, or a line
 * still waiting for prices. When the flash names this line's sku, a glow value tints the row
 * background and then fades. Tapping Remove hands the sku back to the model through dismissLine.
 * The qr function has ZXing build a bit matrix, then copies it into ARGB pixels row by row.
 */
package space.mana.smartbag

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

// A composable that draws one bag line with its flash animation and price text, and a helper
// that renders text as a QR code bitmap.

@Composable
fun LineRow(m: ShopModel, l: Line, store: StoreState.InStore?) {
    // Kept across recompositions; multiplied by 0.16 below, so the tint alpha runs from 0.16 down
    // to 0.
    val glow = remember { Animatable(0f) }
    val flash = m.flash
    // A non-negative key restarts the highlight animation for this line.
    val flashKey = if (flash != null && flash.first == l.sku) flash.second else -1
    // Restarts only when flashKey changes, so a second flash that carries the same key value does
    // not replay.
    LaunchedEffect(flashKey) {
        if (flashKey < 0) return@LaunchedEffect
        // Jumps straight to full glow before fading, so a flash that arrives mid-fade starts over
        // from full brightness.
        glow.snapTo(1f)
        glow.animateTo(0f, tween(1300))
    }
    // With a null store, an unsold line is not missing; it shows the waiting text instead.
    val missing = store != null && !l.sold
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(Accent.copy(alpha = glow.value * 0.16f))
            .padding(horizontal = 10.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the text column take the leftover width, which keeps the right-hand price
        // or action pinned to the edge.
        Column(Modifier.weight(1f)) {
            Text(
                if (l.sold) l.name else "Item ${l.sku}",
                color = if (missing) Faint else Ink, fontSize = 15.sp, fontFamily = Mono,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                when {
                    l.sold -> "${l.qty} \u00d7 ${money(l.priceCents)}"
                    missing -> "Not sold here \u00b7 won't be charged"
                    else -> "${l.qty} in bag \u00b7 waiting for store prices"
                },
                color = if (missing) Bad else Faint, fontSize = 12.sp, fontFamily = Mono
            )
        }
        Spacer(Modifier.width(12.dp))
        // Only sold and missing lines get a trailing element; a line still waiting for prices
        // shows none.
        when {
            l.sold -> Text(money(l.lineCents), color = Ink, fontSize = 15.sp, fontFamily = Mono)
            missing -> Text("Remove",
                color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { m.dismissLine(l.sku) })
        }
    }
}

// Renders text as a QR code bitmap.
fun qr(text: String, size: Int = 512): ImageBitmap {
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
    )
    // Row-major order: i = y * size + x, so with size 512, i = 1030 gives x = 6 and y = 2.
    val pixels = IntArray(size * size) { i ->
        val x = i % size
        val y = i / size
        if (matrix[x, y]) Ink.toArgb() else Color.White.toArgb()
    }
    val bmp = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    return bmp.asImageBitmap()
}
