/*
 * STAND-IN: a small working replacement of the shop backend (a SpacetimeDB database holding the
 * shop's module), which no registry serves. It speaks exactly what Api.kt speaks, over okhttp's
 * MockWebServer on loopback: POST /v1/identity, POST /v1/identity/websocket-token, and the
 * WebSocket at /v1/database/<db>/subscribe (subprotocol v2.bsatn.spacetimedb) carrying Procedure
 * frames in and ProcedureResult frames out. The six shop procedures keep one cart per identity,
 * with the stores and catalog of stubs/shop-data.json. Used by the tests and the start.
 */
package space.mana.smartbag.stubs

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.nio.BufferUnderflowException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import space.mana.smartbag.BagEvent
import space.mana.smartbag.BuildConfig
import space.mana.smartbag.Br
import space.mana.smartbag.Bw
import space.mana.smartbag.Protocol

class ShopBackend(data: File = File("stubs/shop-data.json")) : Dispatcher() {

    class Store(
        val id: String, val name: String, val address: String,
        val lat: Double, val lng: Double, val radiusM: Int, val prices: Map<String, Int>,
    )

    class Item(val sku: String, var qty: Int, val addedMicros: Long, val uids: MutableSet<String> = mutableSetOf())

    class ReceiptRecord(
        val id: Long, val code: String, val storeName: String, val total: Int, val count: Int,
        val unpriced: Int, val status: String, val payment: String, val atMicros: Long,
        val items: List<Triple<String, Int, Int>>, // sku, price, qty
    )

    class Cart {
        var store: Store? = null
        var distanceM = 0
        var nearest: Store? = null
        var nearestM = 0
        var bag = ""
        var payment = ""
        var leaving = false
        val items = LinkedHashMap<String, Item>()
        var lastReceipt: ReceiptRecord? = null
    }

    val catalog: Map<String, String>
    val stores: List<Store>

    init {
        val o = JSONObject(data.readText())
        val c = o.getJSONObject("catalog")
        catalog = c.keys().asSequence().associateWith { c.getString(it) }
        val arr = o.getJSONArray("stores")
        stores = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val p = s.getJSONObject("prices")
            Store(s.getString("id"), s.getString("name"), s.getString("address"), s.getDouble("lat"),
                s.getDouble("lng"), s.getInt("radius"), p.keys().asSequence().associateWith { p.getInt(it) })
        }
    }

    /** Carts by identity token; socket tokens map to identities. */
    val carts = ConcurrentHashMap<String, Cart>()
    private val socketTokens = ConcurrentHashMap<String, String>()
    private var receiptIds = 0L
    /** Procedure names in the order they arrived, for tests that check what the app called. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** While true, procedures are read but not answered (a hung backend). */
    @Volatile var silent = false

    private var server = MockWebServer()

    /** Listens on the loopback port that BuildConfig.STDB_HOST names. */
    fun start(): ShopBackend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.STDB_HOST).port)
        return this
    }

    fun stop() = server.shutdown()

    /** Drops every open connection, as a network outage does, and listens again. */
    fun dropConnections() {
        stop()
        server = MockWebServer()
        start()
    }

    /** A new identity with its cart, as POST /v1/identity makes one. */
    fun newIdentity(): String = UUID.randomUUID().toString().also { carts[it] = Cart() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val path = request.path ?: ""
        return when {
            request.method == "POST" && path == "/v1/identity" ->
                json(JSONObject().put("token", newIdentity()))
            request.method == "POST" && path == "/v1/identity/websocket-token" ->
                if (bearer == null || !carts.containsKey(bearer)) MockResponse().setResponseCode(401)
                else json(JSONObject().put("token", UUID.randomUUID().toString().also { socketTokens[it] = bearer }))
            request.method == "GET" && path == "/v1/database/${BuildConfig.STDB_DB}/subscribe" -> {
                val identity = bearer?.let { socketTokens[it] } ?: return MockResponse().setResponseCode(401)
                MockResponse().setHeader("Sec-WebSocket-Protocol", "v2.bsatn.spacetimedb")
                    .withWebSocketUpgrade(session(identity))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(o: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun session(identity: String) = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val r = Br(bytes.toByteArray())
            if (r.u8() != 4) return // only Procedure frames are spoken here
            val id = r.u32(); r.u8()
            val procedure = r.str()
            val args = r.bytes()
            calls += procedure
            if (silent) return
            val reply = Bw().u8(0).u8(7)
            try {
                val state = synchronized(this@ShopBackend) { run(carts.getValue(identity), procedure, Br(args)) }
                reply.u8(0).bytes(state)
            } catch (e: Exception) {
                reply.u8(1).str(e.message ?: "Procedure failed.")
            }
            webSocket.send(reply.i64(0).i64(0).u32(id).done().toByteString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    // ── The shop module ───────────────────────────────────────────────────────

    private fun run(cart: Cart, procedure: String, args: Br): ByteArray {
        try {
            when (procedure) {
                "shop_state" -> {}
                "shop_locate" -> locate(cart, args.f64(), args.f64().also { args.f64() })
                "shop_bag_line" -> bagLine(cart, args.str())
                "shop_remove" -> cart.items.remove(args.str())
                "shop_set_bag" -> cart.bag = args.str()
                "shop_set_payment" -> cart.payment = args.str()
                else -> throw IllegalArgumentException("No such procedure: $procedure")
            }
        } catch (e: BufferUnderflowException) {
            throw IllegalArgumentException("Bad arguments for $procedure")
        }
        return state(cart)
    }

    private fun locate(cart: Cart, lat: Double, lng: Double) {
        val byDistance = stores.map { it to metres(lat, lng, it.lat, it.lng) }.sortedBy { it.second }
        val (nearest, nearestM) = byDistance.first()
        cart.nearest = nearest; cart.nearestM = nearestM
        val inside = byDistance.firstOrNull { (s, d) -> d <= s.radiusM }
        val here = cart.store
        when {
            inside != null -> {
                cart.store = inside.first; cart.distanceM = inside.second; cart.leaving = false
            }
            here == null || cart.items.isEmpty() -> cart.store = null
            !cart.leaving -> cart.leaving = true // first fix outside: the walk-out bar says Leaving
            else -> checkout(cart, here) // second fix outside: the trip ends
        }
    }

    private fun checkout(cart: Cart, store: Store) {
        val priced = cart.items.values.filter { it.sku in store.prices }
        cart.lastReceipt = ReceiptRecord(
            id = ++receiptIds,
            code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""),
            storeName = store.name,
            total = priced.sumOf { store.prices.getValue(it.sku) * it.qty },
            count = priced.sumOf { it.qty },
            unpriced = cart.items.values.filter { it.sku !in store.prices }.sumOf { it.qty },
            status = if (cart.payment.isNotEmpty()) "paid" else "due",
            payment = cart.payment,
            atMicros = System.currentTimeMillis() * 1000,
            items = priced.map { Triple(it.sku, store.prices.getValue(it.sku), it.qty) },
        )
        cart.items.clear()
        cart.store = null
        cart.leaving = false
    }

    private fun bagLine(cart: Cart, line: String) {
        val e: BagEvent = Protocol.parse(line) ?: throw IllegalArgumentException("Unreadable bag line: $line")
        val item = cart.items[e.sku]
        if (e.op == "add") {
            if (item != null && e.uid != null && e.uid in item.uids) return // that item counts once
            val it = item ?: Item(e.sku, 0, System.currentTimeMillis() * 1000).also { cart.items[e.sku] = it }
            it.qty += e.qty
            e.uid?.let { u -> it.uids += u }
        } else if (item != null) {
            item.qty -= e.qty
            e.uid?.let { u -> item.uids -= u }
            if (item.qty <= 0) cart.items.remove(e.sku)
        }
    }

    /** CartState in the order Api.state and Api.receipt read it. */
    private fun state(cart: Cart): ByteArray {
        val s = cart.store
        val w = Bw().str(s?.id ?: "").str(s?.name ?: "").str(s?.address ?: "").u32(if (s != null) cart.distanceM else 0)
            .str(cart.nearest?.name ?: "").u32(cart.nearestM).str(cart.bag).str(cart.payment).u8(if (cart.leaving) 1 else 0)
        val lines = cart.items.values.map { it to s?.prices?.get(it.sku) }
        w.u32(lines.sumOf { (it, price) -> (price ?: 0) * it.qty }).u32(cart.items.values.sumOf { it.qty }).u32(lines.size)
        for ((it, price) in lines) {
            w.str(it.sku).str(catalog[it.sku] ?: it.sku).u32(it.qty).u32(price ?: 0).u32((price ?: 0) * it.qty)
                .u8(if (price != null) 1 else 0).i64(it.addedMicros)
        }
        val r = cart.lastReceipt
        w.i64(r?.id ?: 0).str(r?.code ?: "").str(r?.storeName ?: "").u32(r?.total ?: 0).u32(r?.count ?: 0)
            .u32(r?.unpriced ?: 0).str(r?.status ?: "").str(r?.payment ?: "").i64(r?.atMicros ?: 0)
            .u32(r?.items?.size ?: 0)
        r?.items?.forEach { (sku, price, qty) -> w.str(sku).str(catalog[sku] ?: sku).u32(price).u32(qty) }
        return w.done()
    }

    private fun Br.f64(): Double = java.lang.Double.longBitsToDouble(i64())
    private fun Bw.i64(v: Long): Bw = u32(v.toInt()).u32((v ushr 32).toInt())

    companion object {
        /** Great-circle distance in whole metres. */
        fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return (6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))).roundToInt()
        }
    }
}
