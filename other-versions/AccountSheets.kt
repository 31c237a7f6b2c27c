/*
 * Compose sheets for signing out and deleting the account, plus a status line about whether other
 * phones can reach this one. Each sheet keeps its own busy and error state and calls an AppActions
 * method whose callback gets an error message or null. Only a null result closes the sheet. Cancel
 * is disabled while a request is running.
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun SignOutSheet(actions: AppActions, onClose: () -> Unit) {
    val p = localPalette.current
    // busy is set before the request and cleared in the callback whatever the outcome, so Cancel
    // and the pill return to normal after a failure.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Txt("Sign out of Bag It?", Type.title, bold = true, modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(8.dp))
    Txt("Your cards and bags stay with your account. This phone stops paying when you walk out.",
        style = Type.body, color = p.muted)
    Spacer(Modifier.height(24.dp))
    ErrorLine(error)
    BusyPill("Sign out", busy, onClick = {
        busy = true; error = null
        actions.signOut {
            // A non-null message stays on screen through ErrorLine, and the sheet stays open so
            // the user can retry.
            busy = false; error = it
            if (it == null) onClose()
        }
    })
    Spacer(Modifier.height(8.dp))
    TextAction("Cancel", enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = onClose)
}

/**
 * Account removal: asks for the password to confirm, clears it after each
 * attempt and closes the sheet once the account is deleted.
 */
@Composable
fun DeleteSheet(actions: AppActions, onClose: () -> Unit) {
    val p = localPalette.current
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun go() {
        // Drops Done presses and taps while a request is running or the field is empty, so only
        // one delete call runs at a time.
        if (busy || password.isEmpty()) return
        busy = true; error = null
        actions.deleteAccount(password) {
            busy = false; error = it
            // Cleared on success and failure alike, so a retry after an error means typing the
            // password again.
            password = ""
            if (it == null) onClose()
        }
    }
    SecureScreen()
    Txt("Delete your account?", Type.title, bold = true, modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(8.dp))
    Txt("Your saved cards, paired bags and account are removed. Receipts stay with the stores you shopped at.",
        style = Type.body, color = p.muted)
    Spacer(Modifier.height(24.dp))
    // Input is cut to 128 characters; a 200-character paste keeps only the first 128.
    Field("Password", password, { password = it.take(128) }, hint = "To confirm it's you",
        enabled = !busy,
        keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
        onDone = { go() }, visualTransformation = PasswordVisualTransformation())
    Spacer(Modifier.height(16.dp))
    ErrorLine(error)
    BusyPill("Delete account", busy, null, false, destructive = true, onClick = { go() })
    Spacer(Modifier.height(8.dp))
    TextAction("Cancel", enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = onClose)
}

// MARK: - 🔔 PUSH

/**
 * One line telling whether trips and sign-ins from other phones can reach
 * this phone, based on the build and the current push state.
 */
fun pushLine(build: Boolean, push: PushState?): String = when {
    // Cases are checked in order, so a false build wins even while push is null. For example, with
    // build true, serverPush false and registered true, the result is the "aren't turned on" line,
    // because serverPush is tested before registered.
    !build ->
        "Trips charged on your other phones and new sign-ins can't reach this phone yet. " +
        "This version of Bag It shows what this phone sees."
    push == null -> "Checking…"
    !push.serverPush ->
        "Server notifications aren't turned on yet, so trips on your other phones won't show here."
    push.registered ->
        "On. Trips on your other phones and new sign-ins can reach this phone."
    else -> "This phone isn't registered yet. Bag It tries again when it starts."
}
