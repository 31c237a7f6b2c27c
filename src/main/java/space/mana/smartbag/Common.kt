/*
 * Colours here feed the composables below: Pill picks Accent, Hair and Ink from its filled and
 * enabled flags, and Caps defaults to Muted. Both formatters take whole integers and format with
 * Locale.US, so the decimal separator is always a dot whatever the device locale.
 */
package space.mana.smartbag

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Shared colour and font values, number and distance formatting helpers, and the small
// composables for the bag mark, capitalised captions, pill buttons and a dashed divider.

val Bg = Color(0xFFFAFAF9)
val Ink = Color(0xFF18181B)
val Muted = Color(0xFF71717A)
val Faint = Color(0xFFA1A1AA)
val Hair = Color(0xFFE4E4E7)
val Accent = Color(0xFFE8654A)
val Good = Color(0xFF1F9D63)
val Bad = Color(0xFFD64545)

val Mono = FontFamily.Monospace

/**
 * The value is in cents, divided by 100.0: 1999 gives "$19.99", and -500 gives "$-5.00" because
 * the sign follows the dollar sign.
 */
fun money(c: Int) = "$" + "%.2f".format(Locale.US, c / 100.0)
/**
 * The unit is metres and the branches give three precisions: 850 gives "850 m", 2500 gives "2.5
 * km", and 12600 gives "13 km" because the last branch rounds to whole kilometres.
 */
fun distance(m: Int) = when {
    m < 1000 -> "$m m"
    m < 10_000 -> "%.1f km".format(Locale.US, m / 1000.0)
    else -> "%.0f km".format(Locale.US, m / 1000.0)
}

@Composable
fun BagMark(size: Int = 28) {
    Image(
        painter = painterResource(R.drawable.bag_mark),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
    )
}

@Composable
fun Caps(text: String, color: Color = Muted) {
    Text(
        text.uppercase(), color = color, fontSize = 11.sp,
        fontWeight = FontWeight.Medium, letterSpacing = 1.8.sp,
    )
}

@Composable
fun Pill(
    text: String, enabled: Boolean = true, filled: Boolean = true,
    modifier: Modifier = Modifier, busy: Boolean = false, onClick: () -> Unit,
) {
    // Only filled pills dim when disabled, to 35% alpha; an unfilled pill stays white and gets its
    // Hair outline from the border step below.
    val bg = when {
        filled && enabled -> Accent
        filled -> Accent.copy(alpha = 0.35f)
        else -> Color.White
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .then(if (filled) Modifier else Modifier.border(1.dp, Hair, RoundedCornerShape(50)))
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, the spinner replaces the label and the click handler is off.
        if (busy) CircularProgressIndicator(
            modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
        ) else Text(
            text, color = if (filled) Color.White else Ink,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun Dashed() {
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        // The dash pattern is 6 px on and 6 px off, in raw pixels rather than dp.
        drawLine(
            Color(0xFFCFC6BA), Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
        )
    }
}
