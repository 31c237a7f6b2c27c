package space.mana.smartbag

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/// The SmartBag shopper's state. Bag lines go to the server as they are;
/// `OK +<sku> <price>` / `ERR <sku> unknown` go back to the bag.
class ShopModel(private val app: Application) {

    /**
     * Main.immediate keeps every state write on the main thread, which the Compose state here is
     * read from.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = app.getSharedPreferences("smartbag", Context.MODE_PRIVATE)

    // ---- state -----------------------------------------------------------

    var bag: BagState by mutableStateOf(BagState.Off)
        private set
    var store: StoreState by mutableStateOf(StoreState.Locating)
        private set
    /// Payment method on the cart.
    var payment: String by mutableStateOf("")
        private set
    var total: Int by mutableStateOf(0); private set // cents — the server's number, not ours
    var count: Int by mutableStateOf(0); private set
    var paid: Receipt? by mutableStateOf(null)
        private set
    /// Sticky "just scanned" flash.
    /// (sku, sequence) so repeats of the *same* item re-trigger the flash.
    var flash: Pair<String, Int>? by mutableStateOf(null)
        private set
    private var flashN = 0
    /// Message of the last failed op; the next successful one clears it.
    var syncError: String? by mutableStateOf(null)
        private set
    val lines = mutableStateListOf<Line>()

    // ---- ops -------------------------------------------------------------
    //
    // Ops run one at a time in arrival order so server round-trips never
    // race each other.
    private val ops = Channel<suspend () -> Unit>(capacity = Channel.UNLIMITED)

    init {
        Api.init(app)
    }

    /**
     * Property initializers and init blocks run top to bottom, so Api.init has already run before
     * BagLink and PhoneLocation can deliver callbacks.
     */
    val link = BagLink(app, ::onLine) { onBag(it) }
    val location = PhoneLocation(app) { onFix(it) }

    /**
     * This runs after link is built, because the first queued op may reach apply, which calls
     * link.send.
     */
    init {
        // Drain the channel for the model's whole life.
        scope.launch {
            for (op in ops) {
                try {
                    op()
                    // Any successful op clears the error, including ones unrelated to the op that
                    // failed.
                    syncError = null // a successful round-trip clears it
                } catch (e: Exception) {
                    syncError = e.message ?: "Couldn't reach SmartBag."
                    // Before we've heard from the server at all, "Locating…"
                    // has to resolve to something, or first launch is a
                    // perpetual spinner whenever the backend is down.
                    if (store is StoreState.Locating) {
                        store = StoreState.Offline(syncError!!)
                    }
                }
            }
        }
        // Load the current cart first; give it a demo payment method if it has none.
        ops.trySend {
            val s = Api.current()
            apply(if (s.payment.isEmpty()) Api.setPayment("Demo Visa •••• 4242") else s, fromLocation = false)
        }
    }

    // ---- location --------------------------------------------------------

    private var fix: Location? = null
    private var sentAt: Location? = null
    private var sentTime = 0L
    private var locating = false
    /// Real fixes are ignored until this time after a demo walk-out.
    private var ignoreFixesUntil = 0L

    private val inStoreRefreshMs = 8_000L

    private fun onFix(loc: Location) {
        if (System.currentTimeMillis() < ignoreFixesUntil) return // demo walk-out still running
        fix = loc
        if (store is StoreState.NoLocation) store = StoreState.Locating
        // Ask the server again on the first fix, after moving more than 10 m,
        // or when the last ask is too old (sooner while inside a store).
        val lastSent = sentAt
        val quietTooLong = System.currentTimeMillis() - sentTime >
            // An in-store ask goes stale after 8 s, otherwise after 20 s.
            if (store is StoreState.InStore) inStoreRefreshMs else 20_000L
        if (lastSent == null || loc.distanceTo(lastSent) > 10f || quietTooLong) {
            refreshStore()
        }
    }

    fun refreshStore() {
        val loc = fix ?: return
        // Only one locate request is queued at a time; fixes that arrive meanwhile are dropped,
        // and sentAt/sentTime record this ask.
        if (locating) return
        locating = true
        sentAt = loc
        sentTime = System.currentTimeMillis()
        ops.trySend {
            try {
                apply(Api.locate(loc.latitude, loc.longitude, loc.accuracy), fromLocation = true)
            } finally {
                // In finally, so a failed locate still lets later fixes ask again instead of
                // blocking locating forever.
                locating = false
            }
        }
    }

    fun locationUnavailable() {
        // An in-store state is kept when location drops out, so a shopper inside is not shown as
        // having no location.
        if (store !is StoreState.InStore) store = StoreState.NoLocation
    }

    // ---- bag -------------------------------------------------------------

    private fun onBag(s: BagState) {
        val wasConnected = bag is BagState.Connected
        bag = s
        val name = (s as? BagState.Connected)?.name
        // Only a change between connected and not connected reaches the server; a disconnect sends
        // an empty name.
        if (s is BagState.Connected != wasConnected) ops.trySend { apply(Api.setBag(name ?: ""), fromLocation = false) }
    }

    private fun onLine(raw: String) {
        val event = Protocol.parse(raw)
        ops.trySend {
            // The bag line goes over the wire exactly as the bag framed it;
            // this phone adds and removes nothing.
            apply(Api.bagLine(raw), fromLocation = false)
            // The reply to the bag depends on what the server made of that line.
            if (event != null) {
                // Read after bagLine has been applied, so the price and sold flag are the server's
                // view that includes this line.
                val line = lines.firstOrNull { it.sku == event.sku }
                if (event.op == "add") {
                    // The counter makes each flash value distinct, so the same sku twice in a row
                    // still changes state.
                    flash = event.sku to ++flashN
                    // Locale.US keeps a dot as the separator whatever the phone's locale; 1999
                    // cents is sent as "19.99".
                    if (line != null && line.sold) link.send("OK +${event.sku} " + "%.2f".format(Locale.US, line.priceCents / 100.0))
                    else link.send("ERR ${event.sku} unknown")
                } else {
                    link.send("OK -${event.sku}")
                }
            }
        }
    }

    // ---- cart edits ------------------------------------------------------

    /// Removes an item from the cart on the server.
    fun dismissLine(sku: String) {
        ops.trySend { apply(Api.removeItem(sku), fromLocation = false) }
    }

    // ---- cash & chrome ---------------------------------------------------

    fun demoDrop() = onLine("+${(1001..1016).random()}@DEMO" + (1000..9999).random())

    /// Demo: moves the cart about 300 m north of the last fix, in two steps,
    /// and ignores real fixes for a minute.
    fun demoWalkOut() {
        val loc = fix ?: return
        // The walk-out positions would otherwise be overwritten by the next real fix.
        ignoreFixesUntil = System.currentTimeMillis() + 60_000
        val lat = loc.latitude + 0.0026949335249730508
        // Two separate ops, so the server sees the cart move in two steps, in this order.
        ops.trySend {
            apply(Api.locate(lat, loc.longitude, 8f), fromLocation = true)
        }
        ops.trySend {
            apply(Api.locate(lat + 0.0002, loc.longitude, 8f), fromLocation = true)
        }
    }

    fun finishReceipt() { paid = null }

    /// Reconcile what's on screen with what came back. The receipt is what
    /// decides "you just paid" — never anything the bag merely said.
    private fun apply(s: CartState, fromLocation: Boolean) {
        payment = s.payment
        // Only a location answer may turn a still-locating store into Away.
        store = when {
            s.storeId.isNotEmpty() -> StoreState.InStore(s.storeId, s.storeName, s.storeAddress, s.leaving)
            // A cart sync without a store keeps Locating, so a first cart load does not show Away
            // before any location answer.
            !fromLocation && store is StoreState.Locating -> store
            else -> StoreState.Away(
                s.nearestName.ifEmpty { null },
                if (s.nearestName.isNotEmpty()) s.nearestM else null)
        }
        // Oldest addition first.
        lines.clear()
        // The list is replaced whole from the server reply, so local edits never survive a sync.
        lines += s.lines.sortedBy { it.addedMicros }
        total = s.totalCents
        count = s.itemCount

        val r = s.lastReceipt
        val seenReceipt = prefs.getLong("seen_order", -1L)
        // A negative stored id means this install has never synced, so an existing receipt is only
        // remembered, not announced, and no walk-out line goes to the bag.
        if (r != null && seenReceipt >= 0 && r.id > seenReceipt) {
            paid = r
            link.send(walkOutSignal(r))
            Notify.paid(app, r)
        }
        // On the first ever sync only remember the latest receipt: don't replay history.
        if (r != null && r.id > seenReceipt || seenReceipt < 0) {
            prefs.edit().putLong("seen_order", r?.id ?: 0L).apply()
        }
        Notify.status(app, statusLine())
    }

    fun statusLine(): String = when (val s = store) {
        is StoreState.InStore -> when {
            s.leaving -> "Leaving ${s.name}…"
            count <= 0 -> "Shopping at ${s.name}"
            else -> "${s.name} · ${money(total)} in your bag · just walk out"
        }
        is StoreState.Away -> "Not in a SmartBag store"
        else -> "Watching your bag"
    }
}
