/*
 * Builds the Account tab as a Compose screen: a fixed header with the account name and email sits
 * above one scrolling column of rows. Every value shown is read from the AppUi snapshot passed in.
 * Every tap goes to AppActions, either directly by method reference or through a sheet opened with
 * sheets.show that is handed actions for its own buttons. Each row is followed by a Hairline, and
 * each group starts with one Hairline to draw its top edge. The screen itself remembers only its
 * scroll position.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ──────────────────────────────── ACCOUNT TAB ────────────────────────────────

/**
 * The user's bags, with the bag that is currently connected (or the active demo)
 * marked "Connected", followed by settings, permissions and account actions.
 */
@Composable
fun AccountScreen(ui: AppUi, actions: AppActions, bottomInset: Dp) {
    val palette = LocalPalette.current
    val account = ui.account
    val sheets = LocalSheets.current
    Column(Modifier.fillMaxSize().background(palette.bg)) {
        // With an empty name the header falls back to the title "Account". The email is passed as
        // the subtitle either way.
        TabHeader(if (account.name.isEmpty()) "Account" else account.name, account.email)

        // weight(1f) gives this column all the height left under the header, so only the rows
        // scroll while the header stays in place.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(32.dp))
            Eyebrow("Your bags")
            Spacer(Modifier.height(8.dp))
            Hairline()
            for (b in account.bags) {
                // key(b.id) ties each row's composition to its bag, so reordering or removing bags
                // does not shift remembered state onto a different row.
                key(b.id) {
                    // Demo bags count as connected whenever a demo is active. Real bags count as
                    // connected only when connectedBag equals their bagId, and otherwise read "Not
                    // nearby".
                    val isConnected = if (b.isDemo) ui.demoActive else ui.connectedBag == b.bagId
                    val status = if (isConnected) "Connected" else if (b.isDemo) "Demo" else "Not nearby"
                    val sub = if (b.isDemo) "Demo bag, no hardware" else bagDisplayName(b.bagId)
                    // Only a connected bag gets the good color for its status. Tapping any bag row
                    // opens that bag's sheet.
                    ListRow(
                        b.name,
                        sub,
                        Glyph.bag,
                        status,
                        if (isConnected) palette.good else null,
                        true,
                        a11yDescription = "${b.name}, ${status.lowercase()}",
                        onClick = { sheets.show { BagSheet(b, sheets, actions) } },
                    )
                    Hairline()
                }
            }
            ListRow("Pair a bag", null, Glyph.plus, onClick = actions::openPairing)
            Hairline()

            Spacer(Modifier.height(32.dp))
            Hairline()
            // Counts the notification kinds that are switched on. The labels below treat four as
            // the total, so three true values read "3 of 4 on".
            val notifOn = ui.notif.values.count { it }
            // When the OS has notifications off, that is shown (in red) instead of the
            // count of enabled kinds.
            ListRow(
                "Notifications",
                if (!ui.notifSystem) "Off in Android settings"
                else when (notifOn) {
                    0 -> "All off"
                    4 -> "All on"
                    else -> "$notifOn of 4 on"
                },
                Glyph.bell,
                onClick = actions::openNotifications,
                trailing = true,
                subColor = if (!ui.notifSystem) palette.bad else null,
            )
            Hairline()
            // A budget of zero or less reads "None set". Any positive value is formatted by money
            // and shown per trip.
            ListRow(
                "Budget",
                if (ui.shop.budget > 0) "${money(ui.shop.budget)} per trip" else "None set",
                Glyph.receipt,
                onClick = actions::openBudget,
                trailing = true,
            )
            Hairline()

            Spacer(Modifier.height(32.dp))
            Eyebrow("Permissions")
            Spacer(Modifier.height(8.dp))
            Hairline()
            // A tap opens the app's settings page.
            val permRow: @Composable (String, ImageVector, Boolean, String) -> Unit = { title, icon, ok, status ->
                ListRow(
                    title,
                    null,
                    icon,
                    status,
                    statusColor = if (ok) null else palette.bad,
                    trailing = true,
                    onClick = { permissionSettingsClick(actions) },
                    a11yDescription = "$title, $status. Opens settings.",
                )
                Hairline()
            }
            permRow("Nearby devices", Glyph.nearby, ui.perms.nearby, if (ui.perms.nearby) "Allowed" else "Off")
            // Location has four outcomes: precise with background reads "All the time", precise
            // alone reads "While using", approximate only reads "Approximate", and anything else
            // reads "Off". Because ok is perms.location, an approximate-only grant still shows in
            // red.
            permRow(
                "Location", Glyph.location, ui.perms.location,
                if (ui.perms.location) (if (ui.perms.background) "All the time" else "While using")
                else (if (ui.perms.approximate) "Approximate" else "Off"),
            )
            // ok is passed as true here, so this status keeps the default color whether it reads
            // Allowed or Off.
            permRow("Notifications", Glyph.bell, true, if (ui.perms.notifications) "Allowed" else "Off")

            Spacer(Modifier.height(32.dp))
            Hairline()
            // Sign out and Delete account open their own sheets instead of calling actions
            // directly; both sheets are handed actions.
            ListRow("Sign out", inset = false, onClick = { sheets.show { SignOutSheet(actions, sheets) } })
            Hairline()
            ListRow(
                "Delete account",
                valueColor = palette.bad,
                inset = false,
                onClick = { sheets.show { DeleteAccountSheet(actions, sheets) } },
            )
            Hairline()

            Spacer(Modifier.height(24.dp))
            Txt(
                "Bag It ${ui.version}", Type.caption, color = palette.faint,
                modifier = Modifier.pointerInput(Unit) {
                    // Only a long press on the version caption calls onDevTap, not a plain tap.
                    // Keying pointerInput on Unit keeps the same detector across recompositions.
                    detectTapGestures(onLongPress = { actions.onDevTap() })
                },
            )
            Spacer(Modifier.height(24.dp))

            // Pads the end of the list by bottomInset so the last rows can scroll up past the
            // inset area.
            Spacer(Modifier.height(bottomInset))
        }
    }
}
