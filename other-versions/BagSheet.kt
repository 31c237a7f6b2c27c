/*
 * Shows a bag sheet that switches between a rename form and an unpair confirmation, chosen by
 * confirmingUnpair. Each action sets busy, clears error and hands its callback a result lambda. A
 * null result closes the sheet through onClose, and a message keeps the sheet open and shows that
 * message.
 */
package space.mana.smartbag

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/**
 * Sheet for renaming or unpairing a bag. The rename and unpair callbacks
 * report back with an error message, or null when the action succeeded.
 */
@Composable
fun BagSheet(
    b: BagInfo,
    onRename: (String, (String?) -> Unit) -> Unit,
    onUnpair: ((String?) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    val p = LocalPalette.current
    // The field starts from b.name. The remembered value then holds the user's typed text across
    // recompositions.
    var name by remember { mutableStateOf(b.name) }
    var confirmingUnpair by remember { mutableStateOf(false) }
    // Set before each callback and cleared only in its result lambda, so the field and buttons
    // stay disabled until the callback reports back.
    var busy by remember { mutableStateOf(false) }
    // Shared by both modes, so switching between the form and the confirmation keeps any message
    // that is showing.
    var error by remember { mutableStateOf<String?>(null) }

    Txt(b.name, Type.title, bold = true, modifier = Modifier.semantics { heading() })
    Txt(
        if (b.isDemo) "Demo bag, no hardware" else bagDisplayName(b.bagId),
        Type.caption, color = p.muted,
    )
    Spacer(Modifier.height(24.dp))

    if (!confirmingUnpair) {
        Field(
            "Name", name,
            // Bag names are capped at 30 characters.
            onValueChange = {
                name = it.take(30)
            },
            enabled = !busy,
            imeAction = ImeAction.Done,
            capitalization = KeyboardCapitalization.Sentences,
        )
        Spacer(Modifier.height(16.dp))
        ErrorLine(error)
        BusyPill("Save name", busy) {
            busy = true
            error = null
            // Trimming happens after the 30-character cap. For example, "  Gym bag " is sent as
            // "Gym bag".
            onRename(name.trim()) { e ->
                busy = false
                if (e == null) onClose() else error = e
            }
        }
        Spacer(Modifier.height(8.dp))
        TextAction(
            "Unpair this bag", Modifier.fillMaxWidth(), color = p.bad, enabled = !busy,
        ) { confirmingUnpair = true }
    } else {
        // Reached only through "Unpair this bag", so unpairing always takes a second, explicit
        // press.
        Txt("Unpair ${b.name}?", Type.body, bold = true)
        Spacer(Modifier.height(4.dp))
        Txt(
            "This phone stops listening to it. You can pair it again any time.",
            Type.body, color = p.muted,
        )
        Spacer(Modifier.height(24.dp))
        ErrorLine(error)
        BusyPill("Unpair", busy, destructive = true) {
            busy = true
            error = null
            onUnpair { e ->
                busy = false
                if (e == null) onClose() else error = e
            }
        }
        Spacer(Modifier.height(8.dp))
        // Cancel is disabled while an unpair call is pending. Returning to the form keeps the
        // edited name.
        TextAction("Cancel", Modifier.fillMaxWidth(), enabled = !busy) {
            confirmingUnpair = false
        }
    }
}
