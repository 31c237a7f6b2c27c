/*
 * Draws the app's header: a mark and title on the left, and a rounded status pill on the right
 * whose dot colour and label come from the model's current bag state. Tapping the pill calls
 * onConnect only when the bag is neither connected, connecting nor searching. A long press plays
 * haptic feedback and runs the model's demo drop. While the bag is in a problem state, its message
 * appears right-aligned under the row.
 */
package space.mana.smartbag

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TopRow(m: ShopModel, onConnect: () -> Unit) {
    val hapticFeedback = LocalHapticFeedback.current
    // Reading the state once into a local val lets Kotlin smart-cast it, so bag.name and
    // bag.message compile in the Connected and Problem branches.
    val bag = m.bag
    // The when covers all five states, so it needs no else branch; Problem and Off show the same
    // "Connect bag" label and differ only in dot colour, Bad versus Faint.
    val (dotColor, label) = when (bag) {
        is BagState.Connected  -> Good to bag.name
        is BagState.Connecting -> Accent to "Connecting…"
        BagState.Searching     -> Accent to "Looking for your bag…"
        is BagState.Problem    -> Bad to "Connect bag"
        BagState.Off           -> Faint to "Connect bag"
    }
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BagMark(24)
            Spacer(Modifier.width(8.dp))
            Text("SmartBag", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes all leftover width, which pushes the pill to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Clip comes before background and the click handler, so the white fill and the press
            // ripple stay inside the pill shape. Padding comes last, so the padded area is part of
            // the touch target. RoundedCornerShape(50) means 50 percent corners, which gives fully
            // round ends.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .border(1.dp, Hair, RoundedCornerShape(50))
                    .background(Color.White)
                    .combinedClickable(
                        onClick = { if (bag !is BagState.Connected && bag !is BagState.Connecting && bag != BagState.Searching) onConnect() },
                        // Long press triggers the demo drop
                        onLongClick = { hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress); m.demoDrop() },
                    )
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
                Spacer(Modifier.width(8.dp))
                // The label stays on one line and is capped at 170dp, so a long bag name ends in
                // an ellipsis.
                Text(
                    text = label, color = Ink, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.widthIn(max = 170.dp),
                )
            }
        }
        // Problem message shown under the pill
        if (bag is BagState.Problem) {
            Spacer(Modifier.height(8.dp))
            // Alignment.End here is the Column's horizontal alignment, which places the message
            // under the pill.
            Text(
                text = bag.message,
                color = Bad,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.End),
            )
        }
    }
}
