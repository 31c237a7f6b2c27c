/*
 * Compose screens that walk the user through pairing a bag: a scan list, a check step where the
 * bag blinks, a naming step and a success screen. PairFlow holds the current stage in a string and
 * picks which screen to draw. Pairing starts when the flow enters composition and stops when it
 * leaves. A one-second tick supplies the clock the scan screen uses to age out bags. The callbacks
 * must run in this order: onPick probes the chosen bag, confirmProbe moves to naming, and a
 * successful pair or demo moves to done.
 */
package space.mana.smartbag

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import kotlinx.coroutines.delay

/**
 * Maps signal strength in dBm to a phrase using inclusive thresholds: -55 gives "Right here", -60
 * gives "Nearby", and -80 gives "Farther away".
 */
fun signalWords(rssi: Int): String =
    if (rssi >= -55) "Right here" else if (rssi >= -75) "Nearby" else "Farther away"

@Composable
fun PairScanScreen(
    pairing: PairUi,
    yours: Set<String>,
    step: Int?,
    onBack: (() -> Unit)?,
    onPick: (FoundBag) -> Unit,
    onRescan: () -> Unit,
    onBluetooth: () -> Unit,
    onSettings: () -> Unit,
    onDemo: () -> Unit,
    demoBusy: Boolean = false,
    demoError: String? = null,
    onLater: (() -> Unit)?,
    // Current time, used to drop stale bags.
    now: Long = System.currentTimeMillis(),
) {
    var p = localPalette.current
    // Only bags seen in the last 10 seconds, strongest first.
    val shown = pairing.found.filter { now - it.seenAt < 10_000L }.sortedByDescending { it.rssi }
    // Only the exact state "scanning" shows the bag list; every other value hides it.
    val searching = pairing.scan == "scanning"
    // Nothing found after 15 seconds of scanning.
    val dry = searching && shown.isEmpty() && now - pairing.startedAt > 15_000L
    Column(Modifier.fillMaxSize().background(p.bg)) {
        // A non-null step means setup is running, so a step bar replaces the top bar; the same
        // pattern repeats on every pairing screen.
        if (step != null) { Spacer(Modifier.statusBarsPadding()); StepBar(step); Spacer(Modifier.height(8.dp)) }
        else { TopBar(onBack) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(if (step != null) 16.dp else 8.dp))
            when {
                // Any scan value other than "off", "scanning" or "denied" is treated as an error
                // message and shown as the subtitle in the bad colour.
                pairing.scan == "off" -> ScreenTitle("Bluetooth is off", "Turn it on to find your bag.")
                pairing.scan == "scanning" -> ScreenTitle("Pair your bag", "Turn your bag on and hold it near your phone.")
                pairing.scan == "denied" -> ScreenTitle("Nearby devices is off", "Bag It needs it to find your bag. Turn it on in Settings.")
                else -> ScreenTitle("Pair your bag", pairing.scan, color = p.bad)
            }
            if (searching) {
                Spacer(Modifier.height(32.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Eyebrow("Bags nearby")
                    Spacer(Modifier.weight(1f))
                    // The busy indicator is hidden once the scan is dry, so it never sits beside
                    // "No bags found".
                    if (!dry) BusyLine("Looking…")
                }
                Spacer(Modifier.height(8.dp)); Hairline()
                if (dry) {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Mark(48.dp, fill = null, ring = p.strong)
                        Spacer(Modifier.height(16.dp))
                        Txt("No bags found", Type.body, bold = true, align = TextAlign.Center)
                        Spacer(Modifier.height(4.dp))
                        Txt("Make sure it's switched on and close to your phone.", Type.caption, p.muted, false, false, false, true, align = TextAlign.Center)
                    }
                } else if (shown.isEmpty()) {
                    // Shown during the first 15 seconds while no fresh bag is listed.
                    Txt("Looking…", Type.caption, color = p.muted, modifier = Modifier.padding(vertical = 20.dp).semantics(mergeDescendants = false) {})
                } else {
                    shown.forEach { bag ->
                        key(bag.address) {
                            // The BLE name is checked against the set of account bagIds built in
                            // PairFlow; a match marks the row "Yours".
                            val mine = bag.bleName in yours
                            val nm = bagDisplayName(bag.bleName)
                            val prose = signalWords(bag.rssi)
                            val word = prose
                            // The row's spoken text joins the name and the signal phrase and adds
                            // "already yours" for owned bags.
                            ListRow(
                                nm, word, Glyph.bag,
                                onClick = { onPick(bag) },
                                trailing = if (mine) "Yours" else null,
                                chevron = true,
                                semanticsText = nm + ", " + prose + (if (mine) ", already yours" else ""),
                            )
                            Hairline()
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        BottomArea {
            // Main action for the current scan state.
            if (pairing.scan == "off") {
                Pill("Turn on Bluetooth", Modifier.fillMaxWidth()) { onBluetooth() }
                Spacer(Modifier.height(8.dp))
            } else if (pairing.scan == "denied") {
                Pill("Open Settings", Modifier.fillMaxWidth()) { onSettings() }
                Spacer(Modifier.height(8.dp))
            } else if (dry || pairing.scan != "scanning") {
                // Reached when the scan is dry or the state holds an error string. While a scan is
                // running and not yet dry, no main button is shown.
                Pill("Scan again", Modifier.fillMaxWidth()) { onRescan() }
                Spacer(Modifier.height(8.dp))
            }
            ErrorLine(demoError)
            // While a demo setup is running, the action is disabled and its label changes, so
            // repeated taps are ignored until pairDemo calls back.
            TextAction(if (demoBusy) "Setting up a demo bag…" else "No bag with you? Use a demo bag", Modifier.fillMaxWidth(), enabled = !demoBusy) { onDemo() }
            // Shown only when a callback is given; PairFlow passes one only during setup.
            onLater?.let { TextAction("Set up later", Modifier.fillMaxWidth(), color = p.muted) { it() } }
        }
    }
}

/** Blinks the mark three times when the beat changes; steady, or reduced motion, keeps it lit. */
@Composable
private fun BlinkingMark(beat: Int, steady: Boolean, size: Dp = 96.dp) {
    val p = localPalette.current; val rm = localReduceMotion.current
    // The starting value is lit when motion is reduced and beat is positive, so the mark shows lit
    // on the first frame before the effect runs.
    val on = remember { mutableStateOf(steady || (rm && beat > 0)) }
    // A change in beat cancels any running blink and starts a new one. Each run lasts 3 × 360 ms,
    // about 1.1 s, and leaves the mark unlit.
    LaunchedEffect(beat, steady, rm) {
        if (steady) { on.value = true; return@LaunchedEffect }
        val n = beat
        // Zero or a negative beat means the bag is not ready to blink, so the mark stays unlit.
        if (n <= 0) { on.value = false; return@LaunchedEffect }
        if (rm) { on.value = true; return@LaunchedEffect }
        repeat(3) {
            on.value = true; delay(180L)
            on.value = false; delay(180L)
        }
    }
    // Unlit is drawn as the background fill inside the ink ring, so only the ring is visible.
    Mark(size, fill = if (on.value) p.coral else p.bg, ring = p.ink)
}

/**
 * Shows one probe's state. An error wins over connection state, and cart names ask for a label
 * check instead of a blink.
 */
@Composable
fun PairCheckScreen(probe: Probe, step: Int?, onYes: () -> Unit, onNo: () -> Unit, onBack: () -> Unit) {
    var p = localPalette.current
    val nm = bagDisplayName(probe.bleName)
    Column(Modifier.fillMaxSize().background(p.bg)) {
        if (step != null) { Spacer(Modifier.statusBarsPadding()); StepBar(step); Spacer(Modifier.height(8.dp)) }
        else { TopBar(onBack) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(if (step != null) 16.dp else 8.dp))
            when {
                probe.error != null -> ScreenTitle("Couldn't reach $nm", probe.error, color = p.bad)
                !probe.connected -> { ScreenTitle("Connecting to $nm"); Spacer(Modifier.height(16.dp)); BusyLine("Connecting…") }
                // Until a hello arrives, carts show "Reading…". For bags, after more than two
                // hello counts with no hello text, the subtitle adds a hint that older bags don't
                // blink.
                CartProtocol.isCartName(probe.bleName) -> ScreenTitle("Is this your cart?", probe.hello?.let { "This phone reached $nm. It calls itself $it: check the label on your cart." } ?: "Reading $nm's name…")
                else -> ScreenTitle("Is the light on your bag blinking?", "$nm should be blinking now, three times in a row." + (if (probe.hello == null && probe.helloCount > 2) " Older bags don't blink: if it's the one in your hand, it's yours." else ""))
            }
            Spacer(Modifier.height(48.dp))
            Box(
                Modifier.fillMaxWidth()
                    .semantics(mergeDescendants = false) {},
                contentAlignment = Alignment.Center,
            ) {
                // The beat is max(helloCount, 1) only for a connected bag with no error that is
                // not a cart. helloCount 0 gives 1 and starts a blink at once, and each later
                // change above 1 restarts the three blinks.
                BlinkingMark(if (probe.connected && probe.error == null && !CartProtocol.isCartName(probe.bleName)) kotlin.math.max(probe.helloCount, 1) else 0, false)
            }
            Spacer(Modifier.height(24.dp))
        }
        BottomArea {
            // On error the only choice is another bag, which runs the same onNo path as rejecting.
            if (probe.error != null) {
                Pill("Try another", Modifier.fillMaxWidth()) { onNo() }
            } else {
                // Confirming is offered only once connected; before that, the user can only pick
                // another bag.
                if (probe.connected) { Pill(if (CartProtocol.isCartName(probe.bleName)) "Yes, that's my cart" else "Yes, that's my bag", Modifier.fillMaxWidth()) { onYes() }; Spacer(Modifier.height(8.dp)) }
                Pill(if (probe.connected) "No, try another" else "Try another bag", Modifier.fillMaxWidth()) { onNo() }
            }
        }
    }
}

@Composable
fun PairNameScreen(bleName: String, initial: String, step: Int?, onPair: (String, (String?) -> Unit) -> Unit, onBack: () -> Unit, previewBusy: Boolean = false, previewError: String? = null) {
    var p = localPalette.current
    // remember has no key, so a later change to initial does not replace what the user typed.
    val name = remember { mutableStateOf(initial) }
    // The preview parameters only seed the first state; after that, go and its callback own busy
    // and err.
    val busy = remember { mutableStateOf(previewBusy) }
    val err = remember { mutableStateOf<String?>(previewError) }
    fun go() {
        // Blocks a second submit from the IME action or the button while a pair is running.
        if (busy.value) return
        busy.value = true; err.value = null
        // A blank or whitespace-only name falls back to initial. The callback clears busy and
        // shows its error; PairFlow calls it only on failure, so on success busy stays set while
        // the stage moves to done.
        val nm = name.value.trim(); onPair(if (nm.isNotEmpty()) nm else initial) { e ->
            busy.value = false; err.value = e
        }
    }
    Column(Modifier.fillMaxSize().background(p.bg)) {
        if (step != null) { Spacer(Modifier.statusBarsPadding()); StepBar(step); Spacer(Modifier.height(8.dp)) }
        else { TopBar(if (busy.value) null else onBack) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(if (step != null) 16.dp else 8.dp))
            ScreenTitle(
                if (CartProtocol.isCartName(bleName)) "Name your cart" else "Name your bag",
                "So you can tell them apart. You can change it later.",
            )
            Spacer(Modifier.height(32.dp))
            // Typed text is cut to 30 characters, and Done on the keyboard submits like the
            // button.
            Field("Name", name.value, { name.value = it.take(30) }, enabled = !busy.value, placeholder = bagDisplayName(bleName), keyboard = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done, onImeAction = ::go)
            Spacer(Modifier.height(24.dp))
        }
        BottomArea {
            ErrorLine(err.value)
            BusyPill(if (CartProtocol.isCartName(bleName)) "Pair cart" else "Pair bag", busy.value) { go() }
        }
    }
}

@Composable
fun PairDoneScreen(name: String, demo: Boolean, step: Int?, cta: String, onDone: () -> Unit) {
    var p = localPalette.current
    // Success earns a small buzz.
    val view = LocalView.current
    // Runs once per entry, using CONFIRM on API 30 and above and LONG_PRESS on older devices.
    LaunchedEffect(Unit) { view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) android.view.HapticFeedbackConstants.CONFIRM else android.view.HapticFeedbackConstants.LONG_PRESS) }
    // Back acts like the done button.
    BackHandler { onDone() }
    Column(Modifier.fillMaxSize().background(p.bg)) {
        // Without a step bar, an empty status-bar-padded 56 dp gap takes the top bar's place, so
        // the screen has no back arrow.
        if (step != null) { Spacer(Modifier.statusBarsPadding()); StepBar(step); Spacer(Modifier.height(8.dp)) } else Spacer(Modifier.statusBarsPadding().height(56.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(if (step != null) 16.dp else 8.dp))
            ScreenTitle(
                "Bag paired",
                if (demo) "Your demo bag is ready. Press and hold Bag connected at the top of Shop to drop in a random item." else "Your bag is ready. Drop something in and it shows up here.",
            )
            Spacer(Modifier.height(48.dp))
            // Read out as the bag's name with its light on.
            Box(
                Modifier.fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // The label uses the name passed in, which PairFlow sets to the typed name or
                    // "Demo bag".
                    contentDescription = "$name, light on"
                },
                contentAlignment = Alignment.Center,
            ) { Mark(96.dp, fill = p.coral, ring = p.ink) }
            Spacer(Modifier.height(16.dp))
            Txt(name, Type.body, color = p.muted, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(24.dp))
        }
        BottomArea {
            Pill(cta, Modifier.fillMaxWidth()) { onDone() }
        }
    }
}

/** Pairing steps: scan, check, name, done. */
@Composable
fun PairFlow(ui: AppUi, a: AppActions, setup: Boolean, onFinish: () -> Unit) {
    // Any value other than scan, check or name falls through to the done screen.
    val stage = remember { mutableStateOf("scan") } // scan | check | name | done
    val chosen = remember { mutableStateOf<FoundBag?>(null) }
    // Name shown on the done screen; set only on a successful pair or demo.
    val pairedName = remember { mutableStateOf("") }
    val demo = remember { mutableStateOf(false) }
    val demoBusy = remember { mutableStateOf(false) }
    val demoErr = remember { mutableStateOf<String?>(null) }
    // Keep the wall clock current.
    val tick = remember { mutableStateOf(System.currentTimeMillis()) }
    // Scan while the flow is shown.
    DisposableEffect(Unit) {
        // Scanning runs for as long as the flow stays in composition, and stopPairing runs when it
        // leaves, whatever the stage.
        a.startPairing()
        onDispose { a.stopPairing() }
    }
    // Ticker independent of device arrival.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.value = System.currentTimeMillis() } }
    fun progress(): Int? = if (setup) 2 else null
    // When there is no pairing state yet, a scanning state with no bags is used, so the scan
    // screen shows "Looking…".
    val pairing = ui.pairing ?: PairUi("scanning", emptyList(), tick.value)
    // Account bag IDs; the scan screen compares them with each bag's BLE name.
    val yours = ui.account.bags.map { it.bagId }.toSet()
    when (stage.value) {
        "check" -> {
            // Back drops the probe and returns to the scan.
            BackHandler { a.rejectProbe(); stage.value = "scan" }
            // If the probe is not in the UI state yet, one is built from the chosen bag's address
            // and name, so the check screen can show "Connecting". Every way out of this stage
            // except Yes rejects the probe first.
            PairCheckScreen(pairing.probe ?: Probe(chosen.value?.address ?: "", chosen.value?.bleName ?: "SmartBag"), progress(), onYes = { a.confirmProbe(); stage.value = "name" }, onNo = { a.rejectProbe(); stage.value = "scan" }, onBack = { a.rejectProbe(); stage.value = "scan" })
        }
        "scan" -> {
            // Outside setup, back leaves pairing.
            if (!setup) BackHandler { onFinish() }
            // onPick stores the bag before probing it, so the check and name stages can read it.
            // The demo path sets pairedName and demo before switching to done, and keeps the error
            // on the scan screen if it fails.
            PairScanScreen(pairing, yours, progress(), onBack = onFinish,
                onPick = { b -> chosen.value = b; a.probe(b); stage.value = "check" },
                onRescan = { a.startPairing() }, onBluetooth = { a.bluetoothOn() }, onSettings = { a.appSettings() },
                onDemo = { demoBusy.value = true; demoErr.value = null; a.pairDemo { e -> demoBusy.value = false; if (e == null) { pairedName.value = "Demo bag"; demo.value = true; stage.value = "done" } else demoErr.value = e } },
                demoBusy = demoBusy.value, demoError = demoErr.value,
                onLater = if (setup) onFinish else null,
                now = tick.value)
        }
        "name" -> {
            val b = chosen.value
            // Back from naming also rejects the probe, so leaving here never keeps the
            // half-confirmed bag.
            BackHandler { a.rejectProbe(); stage.value = "scan" }
            val f = ui.account.firstName
            // The default name uses the account's first name when it is set, for example "Sam's
            // bag", and "My bag" otherwise. The name given to pair is the trimmed text or that
            // default, and it becomes the name on the done screen.
            PairNameScreen(b?.bleName ?: "", if (!f.isEmpty()) "$f's bag" else "My bag", progress(),
                onPair = { nm, fail -> a.pair(b?.bleName ?: "", nm) { e ->
                    if (e == null) { pairedName.value = nm; stage.value = "done" } else fail(e)
                }},
                onBack = { a.rejectProbe(); stage.value = "scan" })
        }
        else -> PairDoneScreen(pairedName.value, demo.value, progress(), cta = if (setup) "Continue" else "Done", onDone = onFinish)
    }
}
