/*
 * Draws the store header by choosing one branch from the model's current store state: locating,
 * location off, in a store, away, or offline. Each branch shows a small label through Caps, then a
 * larger headline, then optional detail. The header keeps no state of its own; what it shows comes
 * only from m.store. Taps go to the caller's onLocationSettings or to the model's refreshStore,
 * and a long press calls demoWalkOut.
 */
package space.mana.smartbag

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Store label on top, big store name below; long-press the name to walk out of the store (demo).
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StoreHeader(m: ShopModel, onLocationSettings: () -> Unit) {
    // Binding the state to s lets each is-branch read that state's own fields, such as name,
    // leaving or nearestName.
    when (val s = m.store) {
        StoreState.Locating -> {
            Caps("Finding your store")
            Spacer(Modifier.height(6.dp))
            Text("One moment…", color = Faint, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        }

        StoreState.NoLocation -> {
            Caps("Location is off", Bad)
            Spacer(Modifier.height(6.dp))
            Text(
                "Turn on location so we can find your store",
                color = Ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Opening settings is left to the caller through onLocationSettings; the model is not
            // touched here.
            Text(
                "Open settings",
                color = Accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(onClick = onLocationSettings),
            )
        }

        is StoreState.InStore -> {
            // The haptic handle is read here because composition locals can only be read in
            // composable scope, not inside the onLongClick lambda.
            val haptic = LocalHapticFeedback.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 7 dp dot and the label beside it switch colour together: Accent with
                // "Leaving" when s.leaving is true, otherwise Good.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (s.leaving) Accent else Good)
                )
                Spacer(Modifier.width(8.dp))
                Caps(if (s.leaving) "Leaving" else "You're shopping at", if (s.leaving) Accent else Good)
            }
            Spacer(Modifier.height(6.dp))
            // combinedClickable requires an onClick, so an empty one is passed and a tap does
            // nothing; only a long press gives haptic feedback and then calls demoWalkOut.
            Text(
                s.name,
                color = Ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 33.sp,
                modifier = Modifier.combinedClickable(
                    onClick = {},
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        m.demoWalkOut()
                    },
                ),
            )
            // A blank or whitespace-only address hides the row instead of leaving an empty line.
            if (s.address.isNotBlank()) {
                Text(s.address, color = Muted, fontSize = 14.sp)
            }
        }

        is StoreState.Away -> {
            Caps("Not in a SmartBag store")
            Spacer(Modifier.height(6.dp))
            Text(
                "Walk into a SmartBag store to start shopping",
                color = Ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp,
            )
            // The nearest line and its spacer appear only when both the name and the distance are
            // present; if either is null, neither is drawn.
            if (s.nearestName != null && s.nearestDistance != null) {
                Spacer(Modifier.height(6.dp))
                Text("Nearest: ${s.nearestName} · ${distance(s.nearestDistance)}", color = Muted, fontSize = 14.sp)
            }
        }

        is StoreState.Offline -> {
            Caps("Offline", Bad)
            Spacer(Modifier.height(6.dp))
            Text("Can't reach SmartBag", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(s.message, color = Muted, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            // Unlike "Open settings", retrying calls the model's refreshStore directly.
            Text(
                "Try again",
                color = Accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { m.refreshStore() },
            )
        }
    }
}

// No-op callback used by the store header.
private val StoreHeaderNoOp: () -> Unit = {}
