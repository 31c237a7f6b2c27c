/*
 * Builds the cart-side Compose pieces: the budget line and its editing sheet, a quantity strip for
 * a cart line, a sheet for swapping a misread item, suggestion and trip-summary blocks, and a
 * hardware test screen. Text typed for a budget goes through parseCents into whole cents, and
 * budgetText and summaryBudgetText turn cents back into a sentence plus an over-budget flag that
 * picks the colour. The two sheets hand their work to caller-supplied functions that report back
 * through a callback carrying a nullable error string: null means success and closes the sheet,
 * non-null is shown and leaves it open. Each sheet keeps a local busy state so a second tap is
 * ignored until that callback runs.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.Locale

/**
 * Reads a dollar amount as whole cents, or null when the text is not a valid amount. A leading
 * dollar sign and all commas are dropped first, so "$1,234.5" becomes "1234.5" and yields 123450.
 * Amounts below zero, with more than two decimal places, or above 100000 dollars are refused. The
 * cap keeps the result at most 10,000,000, well inside Int.
 */
internal fun parseCents(s: String): Int? {
    val t = s.trim().removePrefix("$").replace(",", "")
    // Blank input counts as zero rather than invalid, so saving an empty field has the same effect
    // as removing the budget.
    if (t.isEmpty()) return 0
    val value = t.toBigDecimalOrNull() ?: return null
    if (value.signum() < 0 || value.scale() > 2 || value > BigDecimal(100000)) return null
    return value.movePointRight(2).toInt()
}

/**
 * Returns null when no budget is set, otherwise the remaining or overspent sentence with true
 * meaning over budget. With a budget of 5000 and a total of 4250, delta is 750 and the text
 * reports money(750) left with false. With a total of 5300, delta is -300, and the text reports
 * money(300) over with true. A delta of exactly zero counts as left.
 */
internal fun budgetText(budgetCents: Int, totalCents: Int): Pair<String, Boolean>? {
    if (budgetCents <= 0) return null
    val delta = budgetCents - totalCents
    return if (delta >= 0) {
        "${money(delta)} left of your ${money(budgetCents)} budget" to false
    } else {
        "${money(-delta)} over your ${money(budgetCents)} budget" to true
    }
}

/**
 * Same rule as budgetText, but it uses the signed difference the summary already carries, negating
 * it before formatting when the trip went over. A difference of zero reads as under budget.
 */
internal fun summaryBudgetText(s: TripSummary): Pair<String, Boolean>? {
    if (s.budgetCents <= 0) return null
    return if (s.underBudgetCents >= 0) {
        "Under your ${money(s.budgetCents)} budget by ${money(s.underBudgetCents.toInt())}" to false
    } else {
        "Over your ${money(s.budgetCents)} budget by ${money((-s.underBudgetCents).toInt())}" to true
    }
}

/**
 * Clickable row that opens budget editing; the elvis return draws nothing at all when budgetText
 * finds no budget.
 */
@Composable
internal fun BudgetLine(budget: Int, total: Int, onClick: () -> Unit) {
    val p = LocalPalette.current
    val (text, over) = budgetText(budget, total) ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClickLabel = "Change budget", onClick = onClick)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-filling weight lets long text shrink or wrap while the chevron stays right after
        // it instead of being pushed off the row.
        Txt(
            text,
            Type.caption,
            if (over) p.bad else p.muted,
            tabular = true,
            modifier = Modifier.weight(1f, fill = false)
        )
        Spacer(Modifier.width(4.dp))
        GlyphImage(Glyph.chevron, tint = p.faint, size = 16.dp)
    }
}

/**
 * Sheet for setting or clearing the per-trip budget, starting from the current value in cents;
 * onSave receives the new cents and a completion callback.
 */
@Composable
internal fun BudgetSheet(
    current: Int,
    onSave: (Int, (String?) -> Unit) -> Unit,
    onClose: () -> Unit
) {
    val p = LocalPalette.current
    var input by remember {
        // Locale.US keeps a period as the decimal mark, because parseCents strips commas as
        // thousands separators; 2550 cents shows as "25.50". remember has no key, so this runs
        // only once and later changes to current do not reset the field.
        mutableStateOf(if (current > 0) "%.2f".format(Locale.US, current / 100.0) else "")
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Parsed again on every recomposition, so the hint and the submit action always match the text
    // as typed.
    val cents = parseCents(input)

    // The busy check ignores repeat taps while a save is pending; the completion clears busy,
    // shows any error, and closes the sheet only on success.
    fun save(nextCents: Int) {
        if (busy) return
        busy = true
        error = null
        onSave(nextCents) { err ->
            busy = false
            error = err
            if (err == null) onClose()
        }
    }

    Txt("Budget", Type.title, bold = true, modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(4.dp))
    Txt(
        "Bag It shows what's left as you shop and keeps suggestions within it. It stays set for your next trips.",
        Type.caption,
        color = p.muted
    )
    Spacer(Modifier.height(24.dp))
    // Does nothing while the input is invalid; the field's hint then explains the expected form.
    val submit = { if (cents != null) save(cents) }
    Field(
        label = "Budget per trip",
        value = input,
        onValue = { input = it.take(9) },
        hint = if (cents == null) "Enter an amount like 25 or 25.50." else null,
        enabled = !busy,
        keyboard = KeyboardType.Decimal,
        imeAction = ImeAction.Done,
        onSubmit = submit,
        singleLine = true,
        placeholder = "$0.00"
    )
    Spacer(Modifier.height(16.dp))
    ErrorLine(error)
    BusyPill("Save budget", busy, onTap = submit, modifier = Modifier.fillMaxWidth())
    // Removing is offered only when a budget exists, and it saves zero cents.
    if (current > 0) {
        Spacer(Modifier.height(8.dp))
        TextAction("Remove budget", onClick = { save(0) }, enabled = !busy, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Quantity controls under a cart line; each button passes the neighbouring quantity to onQty
 * without clamping, so the caller decides what zero or less means.
 */
@Composable
internal fun LineEditStrip(l: Line, onQty: (Int) -> Unit, onChange: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StepButton(text = "\u2212", description = "One fewer ${l.name}") { onQty(l.qty - 1) }
        Txt(
            "${l.qty}",
            Type.body,
            bold = true,
            tabular = true,
            modifier = Modifier
                .widthIn(min = 40.dp)
                .padding(horizontal = 8.dp)
                .semantics { contentDescription = "Quantity ${l.qty}" },
            align = TextAlign.Center
        )
        StepButton(text = "+", description = "One more ${l.name}") { onQty(l.qty + 1) }
        Spacer(Modifier.weight(1f))
        TextAction("Change item", color = p.ink, onClick = onChange)
    }
}

/**
 * Round 48dp button; clipping before clickable keeps the press ripple inside the circle, and the
 * description replaces the bare glyph for screen readers.
 */
@Composable
private fun StepButton(text: String, description: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(50))
            .border(1.dp, p.hair, RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        Txt(text, Type.body, bold = true)
    }
}

/**
 * Sheet that lets the shopper replace the item the cart recognised with one from the store's list.
 * The list comes from preview when given, otherwise from load. onPick receives the chosen item and
 * a completion callback.
 */
@Composable
internal fun ChangeItemSheet(
    from: Line,
    load: ((List<Recommendation>, String?) -> Unit) -> Unit,
    onPick: (Recommendation, (String?) -> Unit) -> Unit,
    onClose: () -> Unit,
    preview: List<Recommendation>? = null
) {
    val p = LocalPalette.current
    var items by remember { mutableStateOf(preview) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the SKU of the item whose pick is pending, so only that row shows a spinner and every
    // row ignores taps meanwhile.
    var busy by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once when the sheet enters composition. A failed load that returns
    // no list keeps whatever items already held.
    LaunchedEffect(Unit) {
        if (preview == null) {
            load { loaded, loadError ->
                if (loaded != null) items = loaded
                error = loadError
            }
        }
    }

    Txt("Change item", Type.title, bold = true, modifier = Modifier.semantics { heading() })
    Spacer(Modifier.height(4.dp))
    Txt(
        "Your cart saw ${if (from.sold) from.name else "an item it doesn't know"}. Pick what you actually put in; one is changed.",
        Type.caption,
        color = p.muted
    )
    Spacer(Modifier.height(16.dp))
    ErrorLine(error)

    val catalog = items
    // Returns early while nothing has loaded and no error has arrived. After an error with no
    // list, the rows below come out empty.
    if (catalog == null && error == null) {
        BusyLine("Loading this store's items\u2026")
        return
    }
    Hairline()
    (catalog ?: emptyList())
        .filter { it.sku != from.sku }
        .forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.Button, onClick = {
                        if (busy != null) return@clickable
                        busy = item.sku
                        error = null
                        onPick(item) { pickError ->
                            busy = null
                            error = pickError
                            if (pickError == null) onClose()
                        }
                    })
                    .semantics(mergeDescendants = true) {
                        // Merged semantics make each row read as one item, giving its name and
                        // price.
                        contentDescription = "${item.name}, ${money(item.priceCents)}"
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Txt(item.name, Type.body)
                    if (item.reason.isNotEmpty()) {
                        Txt("Cart label: ${item.reason}", Type.caption, color = p.faint)
                    }
                }
                if (busy == item.sku) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = p.ink, strokeWidth = 2.dp)
                } else {
                    Txt(money(item.priceCents), Type.body, tabular = true)
                }
            }
            Hairline()
        }
    // Shown only for a loaded but empty list, not after a failed load.
    if (catalog != null && catalog.isEmpty()) {
        Txt(
            "This store hasn't listed its items yet.",
            Type.caption,
            color = p.muted,
            modifier = Modifier.padding(vertical = 16.dp)
        )
    }
}

/**
 * Suggestion list; it returns before adding its top spacing, so an empty list leaves no gap. At
 * most the first three are shown.
 */
@Composable
internal fun RecsBlock(recs: List<Recommendation>) {
    if (recs.isEmpty()) return
    val p = LocalPalette.current
    Spacer(Modifier.height(32.dp))
    Column(Modifier.padding(horizontal = 24.dp)) {
        Eyebrow("You might also want")
        Spacer(Modifier.height(8.dp))
        Hairline()
        recs.take(3).forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(vertical = 12.dp)
                    .semantics(mergeDescendants = true) {
                        contentDescription = "${item.name}, ${money(item.priceCents)}. ${item.reason}"
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Txt(item.name, Type.body, color = p.muted)
                    if (item.reason.isNotEmpty()) {
                        Txt(item.reason, Type.caption, color = p.faint)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Txt(money(item.priceCents), Type.body, color = p.muted, tabular = true)
            }
            Hairline()
        }
    }
}

/**
 * The budget sentence appears only when the trip had a budget, and the free text only when it is
 * not blank.
 */
@Composable
internal fun TripSummaryBlock(s: TripSummary) {
    val p = LocalPalette.current
    Eyebrow("This trip")
    Spacer(Modifier.height(8.dp))
    summaryBudgetText(s)?.let { (text, over) ->
        Txt(text, Type.body, color = if (over) p.bad else p.ink, tabular = true)
        Spacer(Modifier.height(4.dp))
    }
    if (s.text.isNotBlank()) {
        Txt(s.text, Type.body, color = p.muted)
    }
}

/**
 * Diagnostic screen that shows link and session fields from h and sends commands through a. The
 * outer column's weight lets the top bar stay fixed while the rest scrolls.
 */
@Composable
internal fun HardwareTestScreen(h: HwUi, a: HwActions, onBack: () -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxSize().background(p.bg)) {
        TopBar(onBack = onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            ScreenTitle("Hardware test", "The SmartCart link and its session, as the phone sees them.")
            Spacer(Modifier.height(24.dp))
            Hairline()
            // Label and value pairs, each with a placeholder when the value is null, so every row
            // always has text to show.
            listOf(
                "Cart" to h.bag,
                "STATUS" to (h.status ?: "\u2013"),
                "Session" to (h.session ?: "none"),
                "Confirmed" to (h.confirmed ?: "no"),
                "Queue" to "${h.queued} waiting for the backend",
                "Backend" to (h.backend ?: "\u2013"),
                "Last result" to (h.last ?: "\u2013")
            ).forEach { (k, v) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Txt(k, Type.caption, color = p.muted, modifier = Modifier.width(96.dp))
                    Txt(v, Type.caption, selectable = true)
                }
                Hairline()
            }
            Spacer(Modifier.height(16.dp))
            // Turning simulation on or off goes straight to a.simulateCart.
            InkSwitch(
                on = h.simulated,
                onChange = a::simulateCart,
                title = "Simulated cart",
                hint = "Answers like the Jetson (contract v1.1), through the same phone code. Turning it on stops and disconnects a real cart."
            )
            // Warning shown only while simulation is on.
            if (h.simulated) {
                Txt(
                    "In a store, simulated items go into your real trip and are charged when you walk out.",
                    Type.caption,
                    color = p.bad,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            Hairline()
            Spacer(Modifier.height(16.dp))
            Eyebrow("Send")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallPill("START", description = "Send START for the current session") { a.hwStart() }
                SmallPill("STOP", description = "Send STOP") { a.hwStop() }
                SmallPill("SYNC", description = "Ask the cart for STATUS") { a.hwSync() }
            }
            // Crossing buttons exist only in simulated mode. Each passes a code and an item name
            // to a.simulate, with "A" used for items going in and "R" for items coming out.
            if (h.simulated) {
                Spacer(Modifier.height(16.dp))
                Eyebrow("Simulate a crossing")
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallPill("+ apple", description = "Apple goes in") { a.simulate("A", "apple") }
                    SmallPill("\u2212 apple", description = "Apple comes out") { a.simulate("R", "apple") }
                    SmallPill("+ banana", description = "Banana goes in") { a.simulate("A", "banana") }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SmallPill("+ bottle", description = "Bottle goes in") { a.simulate("A", "bottle") }
                    SmallPill("+ carrot", description = "Carrot goes in") { a.simulate("A", "carrot") }
                    SmallPill("\u2212 orange", description = "Orange comes out (none in the bag)") {
                        a.simulate("R", "orange")
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Eyebrow("Log")
            Spacer(Modifier.height(8.dp))
            // Keeps the last 80 entries and reverses them so the newest line appears at the top.
            h.log.takeLast(80).reversed().forEach { line ->
                Txt(line, Type.caption, color = p.muted, selectable = true)
            }
            Spacer(Modifier.height(24.dp))
            // Pads the end of the scroll content by the navigation bar height so the last log
            // lines are not hidden under the system bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}
