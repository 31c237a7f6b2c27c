/*
 * Renders the app's first screen: a vertically centred column with a logo tile, a headline, a
 * description, two permission-reason rows built by Need, and a full-width Pill button. The screen
 * holds no state; its only output is calling onStart when the button is tapped, so the caller
 * decides what happens next.
 */
package space.mana.smartbag

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Welcome(onStart: () -> Unit) {
    // Background is applied before systemBarsPadding, so the colour fills behind the system bars
    // while the content is inset from them and then by a further 28 dp horizontally and 24 dp
    // vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .systemBarsPadding()
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(Ink),
            contentAlignment = Alignment.Center
        ) {
            // Modifier.size respects incoming constraints, so the 96 dp request is bounded by the
            // 64 dp box; the null contentDescription marks the logo as decorative.
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )
        }

        Spacer(Modifier.height(28.dp))
        Text("Skip the checkout line", color = Ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
        Spacer(Modifier.height(12.dp))
        Text("Drop groceries in your SmartBag and just walk out. Your card is charged the moment you leave the store.", color = Muted, fontSize = 16.sp, lineHeight = 23.sp)

        Spacer(Modifier.height(32.dp))
        // These rows only explain why Bluetooth and location are needed; no permission is
        // requested here.
        Need("Bluetooth", "so your bag can tell us what's inside")
        Spacer(Modifier.height(14.dp))
        Need("Location", "so we know which store you're in, and when you've left")

        Spacer(Modifier.height(40.dp))
        // fillMaxWidth spans the column's width inside the 28 dp side padding.
        Pill(text = "Get started", modifier = Modifier.fillMaxWidth(), onClick = onStart)
    }
}

@Composable
fun Need(title: String, why: String) {
    Row(verticalAlignment = Alignment.Top) {
        // With Top alignment, the 7 dp top padding moves the 6 dp dot down beside the title line
        // instead of its top edge.
        Box(Modifier.padding(top = 7.dp).size(6.dp).clip(CircleShape).background(Accent))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(why, color = Muted, fontSize = 14.sp)
        }
    }
}
