/*
 * Builds the card screens: a form for adding a card, the wallet list, a sheet for picking the
 * paying card, and a per-card sheet for making it default or removing it. Each screen keeps its
 * own form, busy and error state in remembered Compose state. It hands the work to a
 * caller-supplied callback that takes a completion lambda. That lambda gets null on success, which
 * closes or finishes the screen, or an error message, which is shown inline. While a request is
 * pending, inputs are disabled or taps are ignored, so the same action cannot start twice.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Calendar

/**
 * Used between the bullet dots and the last four digits so the masked number never wraps across
 * lines.
 */
const val NBSP = '\u00a0'
fun CardInfo.shown() = label.card()
/**
 * Joins brand, four bullet dots and the last four digits, e.g. "Visa •••• 4242", then passes the
 * result through card() like the shown label.
 */
fun CardInfo.title(): String = "$brand \u2022\u2022\u2022\u2022 $last4".card()
/**
 * With a nickname this gives "Expires <expiry> · Work"; with an empty nickname it is just "Expires
 * <expiry>".
 */
fun CardInfo.caption() = "Expires $expiry" + if (nickname.isNotEmpty()) " \u00b7 $nickname" else ""

// ---------- Add a card ----------------------------------------------------------

@Composable
fun AddCardScreen(
    first: Boolean,
    step: Int?,
    onBack: (() -> Unit)?,
    onLater: (() -> Unit)?,
    onSubmit: (NewCard, (String?) -> Unit) -> Unit,
    onDone: () -> Unit,
    preview: List<String>? = null,
    previewTried: Boolean = false,
    previewError: String? = null,
) {
    val s = LocalPalette.current
    val focus = LocalFocusManager.current
    // A preview list seeds the fields by position (number, expiry, code, nickname); a short or
    // null list leaves the missing fields empty. Because of remember, only the first composition's
    // preview is used.
    val number = remember { mutableStateOf(preview?.getOrNull(0) ?: "") }
    val expiry = remember { mutableStateOf(preview?.getOrNull(1) ?: "") }
    val cvc = remember { mutableStateOf(preview?.getOrNull(2) ?: "") }
    val nickname = remember { mutableStateOf(preview?.getOrNull(3) ?: "") }
    val makeDefault = remember { mutableStateOf(true) }
    // Field errors are computed only once tried is true, so an untouched form shows no errors
    // until the first submit attempt.
    val tried = remember { mutableStateOf(previewTried) }
    val busy = remember { mutableStateOf(false) }
    // Holds the message from the last failed onSubmit callback; it is cleared when a new submit
    // starts.
    val serverError = remember { mutableStateOf(previewError) }
    val brand = Cards.brand(number.value)
    // The calendar is captured once per screen. Calendar.MONTH is zero-based, so the +1 gives 1–12
    // for expiry checks.
    val today = remember { Calendar.getInstance() }
    val thisYear = today[Calendar.YEAR]
    val thisMonth = today[Calendar.MONTH] + 1
    val numberError = if (tried.value) Cards.numberError(number.value) else null
    val expiryError = if (tried.value) Cards.expiryError(expiry.value, thisYear, thisMonth) else null
    val cvcError = if (tried.value) Cards.cvcError(cvc.value, brand) else null
    val expiryFocus = remember { FocusRequester() }
    val cvcFocus = remember { FocusRequester() }
    val nicknameFocus = remember { FocusRequester() }

    SecureScreen()

    // Validation runs again here on the current values instead of using numberError and friends,
    // which are null in this composition if tried was still false. Setting tried first makes the
    // errors appear even when submit returns early.
    fun submit() {
        tried.value = true
        // Blocks a second request while the first one's callback hasn't come back yet.
        if (busy.value) return
        if (Cards.numberError(number.value) != null) return
        if (Cards.expiryError(expiry.value, thisYear, thisMonth) != null) return
        if (Cards.cvcError(cvc.value, brand) != null) return
        // Relies on expiry() returning a month/year pair whenever expiryError has just returned
        // null for the same text.
        val pair = Cards.expiry(expiry.value)!!
        // Only the brand, last four digits, expiry pair, trimmed nickname and default flag are
        // passed on. The very first card is always made default whatever the switch says.
        val card = NewCard(
            brand,
            number.value.takeLast(4),
            pair.first,
            pair.second,
            nickname.value.trim(),
            makeDefault.value || first,
        )
        // The full number and security code are wiped from state as soon as the card is built. If
        // the server then fails, the user has to type them again, while expiry and nickname stay
        // filled.
        number.value = ""
        cvc.value = ""
        // Reset so the now-empty number and code fields don't show "required" errors while waiting
        // or after a failure.
        tried.value = false
        focus.clearFocus()
        busy.value = true
        serverError.value = null
        // A null error means success and leads to onDone. Otherwise the message is shown above the
        // button and the fields are enabled again.
        onSubmit(card) { error ->
            busy.value = false
            serverError.value = error
            if (error == null) onDone()
        }
    }

    Column(Modifier.fillMaxSize().background(s.bg)) {
        // A non-null step means the screen is shown as an onboarding step with a progress bar.
        // Otherwise a top bar is shown whose back action is removed while a request is pending.
        if (step != null) {
            Spacer(Modifier.statusBarsPadding())
            StepBar(step)
            Spacer(Modifier.height(8.dp))
        } else {
            TopBar(back = if (busy.value) null else onBack)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(if (step != null) 16.dp else 8.dp))
            ScreenTitle(
                "Add a card",
                if (first) "Leaving the store pays with this card. No checkout." else null,
            )
            Spacer(Modifier.height(32.dp))
            Field(
                value = number.value,
                onValue = { number.value = Cards.digits(it).take(Cards.maxLength(Cards.brand(Cards.digits(it)))) },
                label = "Card number",
                error = numberError,
                enabled = !busy.value,
                keyboard = KeyboardType.NumberPassword,
                next = { expiryFocus.requestFocus() },
                preventLeak = true,
                visual = CardNumberTransformation,
                trailing = if (number.value.length < 2 || brand == "Card") null else {
                    { Txt(brand, Type.caption, s.muted, bold = true) }
                },
            )
            Spacer(Modifier.height(24.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Field(
                    value = expiry.value,
                    onValue = { expiry.value = Cards.digits(it).take(4) },
                    label = "Expiry",
                    error = expiryError,
                    enabled = !busy.value,
                    keyboard = KeyboardType.Number,
                    next = { cvcFocus.requestFocus() },
                    preventLeak = true,
                    visual = ExpiryTransformation,
                    hint = "MM/YY",
                    modifier = Modifier.weight(1f).focusRequester(expiryFocus),
                )
                Field(
                    value = cvc.value,
                    onValue = { cvc.value = Cards.digits(it).take(Cards.cvcLength(brand)) },
                    label = "Security code",
                    error = cvcError,
                    enabled = !busy.value,
                    keyboard = KeyboardType.NumberPassword,
                    next = { nicknameFocus.requestFocus() },
                    preventLeak = true,
                    visual = PasswordVisualTransformation(),
                    hint = if (brand == "Amex") "4 digits" else "3 digits",
                    modifier = Modifier.weight(1f).focusRequester(cvcFocus),
                )
            }
            Spacer(Modifier.height(24.dp))
            Field(
                value = nickname.value,
                onValue = { nickname.value = it.take(24) },
                label = "Nickname (optional)",
                enabled = !busy.value,
                capitalization = KeyboardCapitalization.Words,
                action = ImeAction.Done,
                next = { submit() },
                hint = "Personal, Work…",
                modifier = Modifier.focusRequester(nicknameFocus),
            )
            Spacer(Modifier.height(16.dp))
            // Hidden for the first card, since submit forces that card to be default anyway.
            if (!first) {
                InkSwitch(
                    checked = makeDefault.value,
                    label = "Pay with this card",
                    hint = "Use it when you walk out.",
                    enabled = !busy.value,
                    onChange = { makeDefault.value = it },
                )
            }
            Spacer(Modifier.height(16.dp))
            TextAction(
                "Use demo card",
                Modifier.offset(x = (-12).dp),
                enabled = !busy.value,
                onClick = {
                    number.value = "4242424242424242"
                    expiry.value = "1229"
                    cvc.value = "123"
                    nickname.value = "Demo"
                    tried.value = false
                },
            )
            Spacer(Modifier.height(8.dp))
            Txt(
                "Payments are simulated. Only the card type and last four digits are saved; the full number never leaves your phone.",
                Type.caption, s.faint,
            )
            Spacer(Modifier.height(24.dp))
        }
        // The server error sits directly above the button. "Add later" appears only when the
        // caller supplies onLater, and it is disabled during a request.
        BottomArea {
            ErrorLine(serverError.value)
            BusyPill("Add card", busy = busy.value, onClick = { submit() })
            if (onLater != null) {
                Spacer(Modifier.height(4.dp))
                TextAction("Add later", Modifier.fillMaxWidth(), color = s.muted, enabled = !busy.value, onClick = onLater)
            }
        }
    }
}

// ---------- Wallet ------------------------------------------------------------

@Composable
fun WalletScreen(
    acct: AccountState,
    bottomInset: Dp,
    onCard: (CardInfo) -> Unit,
    onAdd: () -> Unit,
) {
    val s = LocalPalette.current
    // The default card is taken from the account, and the rest are chosen by their own isDefault
    // flag. If no default is set but cards exist, only the "Other cards" group is shown.
    val default = acct.defaultCard
    val others = acct.cards.filter { !it.isDefault }
    Column(Modifier.fillMaxSize().background(s.bg)) {
        TabHeader("Wallet")
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        ) {
            // Empty state: an explanation and a single add button instead of the card groups.
            if (acct.cards.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Mark(48.dp, null, s.strong)
                    Spacer(Modifier.height(16.dp))
                    Txt("No cards yet", Type.body, bold = true, align = TextAlign.Center)
                    Spacer(Modifier.height(4.dp))
                    Txt("Add a card and leaving the store pays for you.", Type.caption, s.muted, balance = true, align = TextAlign.Center)
                }
                Pill("Add a card", Modifier.fillMaxWidth(), onClick = onAdd)
            } else {
                Spacer(Modifier.height(24.dp))
                if (default != null) {
                    Eyebrow("Pays when you walk out")
                    Spacer(Modifier.height(8.dp))
                    Hairline()
                    DefaultCardRow(default) { onCard(default) }
                    Hairline()
                    Spacer(Modifier.height(32.dp))
                }
                if (others.isNotEmpty()) {
                    Eyebrow("Other cards")
                    Spacer(Modifier.height(8.dp))
                    Hairline()
                    others.forEach { c ->
                        key(c.id) {
                            // details supplies the spoken description of the row: its label plus
                            // the expiry.
                            ListRow(c.title(), c.caption(), Glyph.card, onClick = { onCard(c) },
                                descending = true, details = "${c.label}, expires ${c.expiry}")
                            Hairline()
                        }
                    }
                    Spacer(Modifier.height(32.dp))
                }
                Pill("Add a card", Modifier.fillMaxWidth(), onClick = onAdd)
            }
            Spacer(Modifier.height(16.dp))
            Txt("Payments are simulated. No money moves.", Type.caption, s.faint)
            Spacer(Modifier.height(24.dp))
            // Extra space equal to the bottom inset so the last line can scroll clear of whatever
            // overlays the bottom of the screen.
            Spacer(Modifier.height(bottomInset))
        }
    }
}

/** The default card's row, shown above the other cards. */
@Composable
private fun DefaultCardRow(c: CardInfo, onClick: () -> Unit) {
    val s = LocalPalette.current
    // Taller than ordinary rows, at least 88dp, and it shows brand, masked number and caption on
    // three lines.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 88.dp)
            .clickableRow(onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = "${c.label}, expires ${c.expiry}. Pays when you walk out."
            }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphImage(Glyph.card, s.muted)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Txt(c.brand, Type.caption, s.muted, bold = true)
            Txt("\u2022\u2022\u2022\u2022$NBSP${c.last4}", Type.title, bold = true, tabular = true)
            Txt(c.caption(), Type.caption, s.muted, tabular = true)
        }
        GlyphImage(Glyph.chevron, s.faint, 20.dp)
    }
}

/**
 * Gives list rows button semantics so accessibility services report them as actionable.
 */
fun Modifier.clickableRow(onClick: () -> Unit): Modifier =
    clickable(role = Role.Button, onClick = onClick)

// ---------- Card management (one card: make default / remove) --------------------

/** Pick the card that pays; the check marks the current default, and picking it just closes the sheet. */
@Composable
fun CardPickerSheet(
    acct: AccountState,
    onPick: (CardInfo, (String?) -> Unit) -> Unit,
    onAdd: () -> Unit,
    onClose: () -> Unit = {},
) {
    val s = LocalPalette.current
    // Holds the id of the card whose save is in progress, or null when idle. It both blocks other
    // taps and decides which row shows the spinner.
    val busy = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    Txt("Pay with", Type.title, bold = true,
        modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(16.dp))
    ErrorLine(error.value)
    Hairline()
    acct.cards.forEach { c ->
        key(c.id) {
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickableRow {
                        // While any row is saving, taps on every row are ignored.
                        if (busy.value != null) return@clickableRow
                        // The current default needs no request, so tapping it only closes the
                        // sheet.
                        if (c.isDefault) { onClose(); return@clickableRow }
                        busy.value = c.id
                        error.value = null
                        onPick(c) { serverError ->
                            busy.value = null
                            // On success the sheet closes; on failure the sheet stays open, the
                            // message appears above the list, and every row becomes tappable
                            // again.
                            if (serverError == null) onClose() else error.value = serverError
                        }
                    }
                    .semantics(mergeDescendants = true) {
                        // Screen readers hear the card label, with ", selected" added for the
                        // current default.
                        contentDescription = c.label + if (c.isDefault) ", selected" else ""
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphImage(Glyph.card, s.muted)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Txt(c.title(), Type.body, bold = true)
                    Txt(c.caption(), Type.caption, s.muted, tabular = true)
                }
                // Progress stands in for the check while this row saves; both keep the trailing slot.
                when {
                    busy.value == c.id -> CircularProgressIndicator(
                        Modifier.size(20.dp), strokeWidth = 2.dp, color = s.ink,
                    )
                    c.isDefault -> GlyphImage(Glyph.check, s.ink, 20.dp)
                }
            }
            Hairline()
        }
    }
    ListRow("Add a card", trailing = Glyph.plus, onClick = onAdd)
}

/**
 * One card's actions: make it the card that pays, or remove it after a confirmation.
 */
@Composable
fun CardSheet(
    acct: AccountState,
    c: CardInfo,
    onDefault: (CardInfo, (String?) -> Unit) -> Unit,
    onRemove: (CardInfo, (String?) -> Unit) -> Unit,
    onClose: () -> Unit,
    initialConfirm: Boolean = false,
) {
    val s = LocalPalette.current
    // initialConfirm lets a caller open the sheet directly on the removal confirmation.
    val confirm = remember { mutableStateOf(initialConfirm) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Txt(c.title(), Type.title, bold = true,
        modifier = Modifier.semantics { heading() })
    // The caption adds a note to the default card saying it pays at exit.
    Txt(c.caption() + if (c.isDefault) " \u00b7 Pays when you walk out" else "", Type.caption, s.muted, tabular = true)
    Spacer(Modifier.height(16.dp))
    if (!confirm.value) {
        Hairline()
        // Offered only for non-default cards, since the default already pays.
        if (!c.isDefault) {
            ListRow("Pay with this card", trailing = Glyph.check, onClick = {
                // A tap while the request is pending starts no second one.
                if (busy.value) return@ListRow
                busy.value = true
                onDefault(c) { serverError ->
                    busy.value = false
                    if (serverError == null) onClose() else error.value = serverError
                }
            })
            Hairline()
        }
        // Tapping this only switches to the confirmation view; nothing is removed yet.
        ListRow("Remove card", trailing = Glyph.card, color = s.bad,
            onClick = { confirm.value = true })
        Hairline()
        Spacer(Modifier.height(8.dp))
        ErrorLine(error.value)
    } else {
        // The remaining card with the lowest id is named as the one that pays next.
        val next = acct.cards.filterNot { it.id == c.id }.minByOrNull { it.id }
        // The note depends on what removal changes: a non-default card simply goes away, a default
        // card hands over to the next one, and removing the last card leaves nothing to pay with.
        val note = if (!c.isDefault) "It won't be used again unless you add it back."
        else if (next != null) "${next.title()} will pay when you walk out."
        else "With no card, leaving the store won't pay. You'll pay at the store."
        Txt("Remove ${c.title()}?", Type.body, bold = true)
        Spacer(Modifier.height(4.dp))
        Txt(note, Type.body, s.muted)
        Spacer(Modifier.height(24.dp))
        ErrorLine(error.value)
        // On failure the confirmation view stays open with the error shown, so removal can be
        // retried.
        BusyPill("Remove card", busy.value, destructive = true, onClick = {
            busy.value = true
            error.value = null
            onRemove(c) { serverError ->
                busy.value = false
                if (serverError == null) onClose() else error.value = serverError
            }
        })
        Spacer(Modifier.height(8.dp))
        // Returns to the action list without removing anything. It is disabled while the removal
        // request is pending.
        TextAction("Cancel", Modifier.fillMaxWidth(), enabled = !busy.value,
            onClick = { confirm.value = false })
    }
}
