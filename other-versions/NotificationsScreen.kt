/*
 * Builds the notification settings screen from an AppUi snapshot and sends every change through
 * AppActions. Switch values, permission rows and the server-push text are all read from ui, and
 * nothing is written back locally. The only local state is the busy flag and the test-send result,
 * which the sendTest callback updates.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * previewResult only seeds the result state on first composition, because remember ignores later
 * changes to the argument.
 */
@Composable
fun NotificationsScreen(ui: AppUi, a: AppActions, onBack: () -> Unit, previewResult: String? = null) {
    val p = localPalette.current
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf(previewResult) }
    val push = ui.push
    // Every condition must hold, so a build without push, a missing push object or an unregistered
    // device leaves pushOn false. It only changes the Account security subtitle.
    val pushOn = ui.pushBuild && push != null && push.serverPush && push.registered
    Column(Modifier.fillMaxSize().background(p.bg)) {
        TopBar(onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(8.dp))
            ScreenTitle("Notifications", "When a trip is charged, when you walk into a store, and if your bag drops off.")
            // When system notifications are off, this warning appears and the switches below are
            // disabled through enabled = ui.notifSystem, but they still show their stored values.
            if (!ui.notifSystem) {
                Spacer(Modifier.height(24.dp))
                Txt("Notifications are off for Bag It in Android settings, so none of these can show.", Type.body, p.bad)
                Spacer(Modifier.height(12.dp))
                Pill("Turn on notifications", Modifier.fillMaxWidth(), onClick = a::allowNotifications)
            }
            Spacer(Modifier.height(32.dp)); Eyebrow("Notify me about"); Spacer(Modifier.height(8.dp)); Hairline()
            val row: @Composable (NotifKind, String, String) -> Unit = { kind, title, sub ->
                InkSwitch(ui.notif[kind] ?: true, title, sub, enabled = ui.notifSystem) { a.setNotification(kind, it) }
                Hairline()
            }
            row(NotifKind.Trips, "Trips and receipts", "When a trip is charged, or payment is due.")
            row(NotifKind.Store, "Store arrivals", "When you walk into a Bag It store.")
            row(NotifKind.Bag, "Bag alerts", "If your bag disconnects while you shop.")
            row(NotifKind.Security, "Account security", if (pushOn) "New sign-ins and cards added on another phone." else "New sign-ins and cards added on another phone. Needs server notifications.")
            Spacer(Modifier.height(32.dp)); Eyebrow("While Bag It is closed"); Spacer(Modifier.height(8.dp)); Hairline()
            // Background permission wins over foreground: location granted without background
            // gives "While using", and neither gives "Off".
            val bgState = when { ui.perms.background -> "Allowed"; ui.perms.location -> "While using"; else -> "Off" }
            // The order matters. Missing background permission is checked first, so the geofence
            // message only appears once background is allowed. Only an explicit false shows it,
            // and null counts as fine.
            ListRow("Location all the time", when {
                !ui.perms.background -> "Without it, keep Bag It open while you leave a store."
                ui.geofencesOk == false -> "Bag It couldn't set this up yet. Check that location is on, then open Bag It near a store."
                else -> "Bag It can notice you walk into or out of a store while it's closed."
            }, Glyph.location, bgState, if (ui.perms.background) null else p.bad, !ui.perms.background,
                contentDesc = "Location all the time, $bgState",
                onClick = if (!ui.perms.background) a::allowBackground else null)
            Hairline()
            Spacer(Modifier.height(12.dp)); Txt("Android can delay this, and after you force-stop Bag It nothing runs until you open it again.", Type.caption, p.faint)
            Spacer(Modifier.height(32.dp)); Eyebrow("From your other phones"); Spacer(Modifier.height(8.dp))
            Txt(pushLine(ui.pushBuild, ui.push), Type.body, p.muted)
            Spacer(Modifier.height(32.dp)); ErrorLine(null)
            BusyPill("Send a test notification", busy) {
                // Clearing result before the call hides the previous outcome. The callback then
                // ends busy and stores the new message.
                busy = true; result = null
                a.sendTest { r -> busy = false; result = r }
            }
            if (result != null) {
                Spacer(Modifier.height(8.dp))
                // The message is also set as the content description, so screen readers announce
                // it.
                Txt(result!!, Type.caption, p.muted, modifier = Modifier.semantics { contentDescription = result!! })
            }
            // The final spacer keeps the last content clear of the navigation bar.
            Spacer(Modifier.height(24.dp)); Spacer(Modifier.navigationBarsPadding())
        }
    }
}
