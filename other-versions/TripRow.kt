/*
 * Renders one receipt as a tappable list row that opens it, exposing a single merged spoken
 * summary to accessibility services.
 */
package space.mana.smartbag

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun TripRow(receipt: Receipt, onOpen: () -> Unit) {
    val palette = localPalette.current
    // Any status other than exactly "paid", including an empty or differently cased one, counts as
    // due and adds the warning.
    val due = receipt.status != "paid"
    // When big, the total and the due note stack under the details; otherwise they sit
    // in a trailing column.
    val big = space.mana.smartbag.big
    // The 64dp minimum height keeps the row a comfortable tap target even when its text is short.
    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(
        onClickLabel = "Open receipt", role = Role.Button, onClick = onOpen
    ).semantics(mergeDescendants = true) {
        // With descendants merged, screen readers announce this one string instead of each text,
        // so its due suffix must mirror the visible note.
        contentDescription = "${receipt.storeName}, ${timeOnly(receipt.paidAt)}, " +
            "${items(receipt.count)}, ${money(receipt.total)}" +
            if (due) ", payment due" else ""
    }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the details all remaining width, pushing the trailing column to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Txt(receipt.storeName, Type.body, bold = true)
            Txt("${timeOnly(receipt.paidAt)} · ${items(receipt.count)}", Type.caption, palette.muted, tabular = true)
            if (big) {
                Txt(money(receipt.total), Type.body, tabular = true)
                if (due) Txt("Payment due", Type.caption, palette.bad, bold = true)
            }
        }
        if (!big) {
            // The 16dp gap stops a long store name from touching the total.
            Spacer(Modifier.width(16.dp))
            Column(horizontalAlignment = Alignment.End) {
                Txt(money(receipt.total), Type.body, tabular = true)
                if (due) Txt("Payment due", Type.caption, palette.bad, bold = true)
            }
        }
    }
}
