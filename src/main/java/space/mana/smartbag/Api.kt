package space.mana.smartbag

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// SpacetimeDB client.
//
// Identity tokens come over HTTP; everything else goes over one long-lived
// binary WebSocket (subprotocol v2.bsatn.spacetimedb) to the database, reused.
// Each procedure returns the resulting CartState as BSATN. The server packs
// results in a compact positional format which we read without names, so the
// read order here MUST match the server's field order exactly.
//
// Every message begins with a tag byte; we speak only the subset we send or
// must answer:
//   client→server: 4 Procedure
//   server→client: 7 ProcedureResult (everything else is ignored)
// (The WebSocket ping/pong keepalive is handled by OkHttp at the frame layer.)
// ─────────────────────────────────────────────────────────────────────────────

object Api {
    private const val PROTOCOL = "v2.bsatn.spacetimedb"

    private val host = BuildConfig.STDB_HOST.trimEnd('/')
    private val db = BuildConfig.STDB_DB

    // OkHttp pings every 20s at the frame layer, so the connection is never idle.
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // messages are event-driven
        .build()

    private var prefs: SharedPreferences? = null
    @Volatile
    private var token: String? = null   // the long-lived identity
    @Volatile
    internal var socket: WebSocket? = null   // the one live connection

    private val connectLock = Mutex()       // built at most once at a time
    private val nextId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE)
        // Without init() prefs stays null and the identity lives only in memory for this process.
        token = prefs?.getString("stdb_token", null)
    }

    private fun post(path: String, auth: String?): Pair<Int, String> {
        val b = Request.Builder().url("$host$path")
            .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
        if (auth != null) b.header("Authorization", "Bearer $auth")
        http.newCall(b.build()).execute().use { r ->
            return r.code to (r.body?.string() ?: "")
        }
    }

    private fun identityToken(): String {
        token?.let { return it }
        val (c, raw) = post("/v1/identity", null)
        // A failed mint always throws a generic message and keeps no token.
        if (c !in 200..299) throw ApiException("SmartBag is unavailable right now.")
        val t = JSONObject(raw).getString("token")
        token = t
        // The token is cached in memory first, so it stays usable in this process even if prefs
        // was never set by init().
        prefs?.edit()?.putString("stdb_token", t)?.apply()
        return t
    }

    private fun socketToken(): String {
        var (c, raw) = post("/v1/identity/websocket-token", identityToken())
        // A 401 most likely means the stored identity was rejected, so it is cleared from memory
        // and prefs before a new one is minted; only one retry is made, so a second 401 reaches
        // the check below.
        if (c == 401) { // stale stored identity: mint a fresh one, retry once
            token = null
            prefs?.edit()?.remove("stdb_token")?.apply()
            val retry = post("/v1/identity/websocket-token", identityToken())
            c = retry.first; raw = retry.second
        }
        if (c !in 200..299) throw ApiException("SmartBag is unavailable right now ($c).")
        return JSONObject(raw).getString("token")
    }

    /**
     * Holding the mutex across the whole connect keeps concurrent callers from opening two
     * sockets; the second caller waits, then reuses the first one's socket.
     */
    private suspend fun connected(): WebSocket = connectLock.withLock {
        socket?.let { return it }
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$host/v1/database/$db/subscribe")
                .header("Sec-WebSocket-Protocol", PROTOCOL)
                .header("Authorization", "Bearer ${socketToken()}")
                .build()
            val ws = http.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                    onFrame(bytes.toByteArray())

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    lost(webSocket, "Connection lost.")

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    lost(webSocket, "Connection lost.")
            })
            socket = ws
            ws
        }
    }

    /** A socket died: drop it and fail every in-flight request; the next
     *  call() reconnects fresh. Called back by the listener on OkHttp's
     *  threads, hence internal. */
    internal fun lost(ws: WebSocket, why: String) {
        // A late callback from an old socket, whose requests were already failed, leaves a newer
        // live one and its pending requests alone.
        if (socket !== ws) return
        socket = null
        // A snapshot of the keys lets entries be removed while looping over them.
        for (id in pending.keys.toList()) {
            pending.remove(id)?.completeExceptionally(ApiException(why))
        }
    }

    /** Route one server frame: only ProcedureResult (tag 7) is an answer we
     *  asked for; every other message is ignored. Called from OkHttp's reader
     *  thread, hence internal. */
    internal fun onFrame(f: ByteArray) {
        // A frame whose first byte is not 0 is dropped before any parsing, as is anything shorter
        // than two bytes.
        if (f.size < 2 || f[0].toInt() != 0) return
        val r = Br(f, 1)
        if (r.u8() != 7) return
        val ok = r.u8() == 0
        val data = if (ok) r.bytes() else null
        val err = if (!ok) r.str() else null
        // These two i64 fields must still be consumed so the u32 request id that follows is read
        // at the right offset.
        r.i64(); r.i64() // two unused i64 fields
        val id = r.u32()
        // Removing the entry before completing makes each request settle once, so a late result
        // after a timeout or a lost() finds nothing and is ignored.
        pending.remove(id)?.let { p ->
            if (data != null) p.complete(data)
            else p.completeExceptionally(ApiException(err?.take(160) ?: "Request failed."))
        }
    }

    /** Invoke a procedure by name and await its ProcedureResult payload. */
    private suspend fun call(procedure: String, args: ByteArray): ByteArray {
        val ws = connected()
        // Ids start at 1 and are never reused within a process; the server echoes each one back in
        // its ProcedureResult.
        val id = nextId.getAndIncrement()
        val p = CompletableDeferred<ByteArray>()
        // The deferred is registered before sending so that a result arriving on the reader thread
        // straight after send() still finds it.
        pending[id] = p
        // Procedure { request_id:u32, flags:u8, procedure:str, args:bytes }
        val frame = Bw().u8(4).u32(id).u8(0).str(procedure).bytes(args).done()
        // send() returns false when the socket is closing or its queue is full; the socket is then
        // treated as dead so the next call reconnects.
        if (!ws.send(frame.toByteString())) {
            pending.remove(id)
            lost(ws, "Connection lost.")
            throw ApiException("Connection lost.")
        }
        try {
            // A hung request must surface rather than wait forever.
            return withTimeout(20_000) { p.await() }
        } finally {
            // Removing again after a timeout or cancellation keeps pending from growing with
            // abandoned ids.
            pending.remove(id) // success already removed this; a timeout didn't
        }
    }

    // ── CartState (BSATN, read order MUST equal the server's declaration order) ──

    private fun receipt(r: Br): Receipt? {
        // Every receipt field is read even when id is 0, because the receipt is read in
        // place from the shared reader and the read order must stay aligned.
        val id = r.i64() // 0 means no receipt
        val code = r.str(); val storeName = r.str()
        val total = r.u32(); val count = r.u32(); val unpriced = r.u32()
        val status = r.str(); val payment = r.str()
        // The value is in microseconds and is divided by 1000 for Receipt, so
        // 1,700,000,000,000,000 becomes 1,700,000,000,000 ms.
        val paidAtMicros = r.i64() // UTC micros
        val n = r.u32()
        val lines = ArrayList<ReceiptLine>(n)
        for (i in 0 until n) lines.add(ReceiptLine(r.str(), r.str(), r.u32(), r.u32()))
        return if (id == 0L) null
        else Receipt(id, code, storeName, total, count, unpriced,
            status, payment, paidAtMicros / 1000, lines)
    }

    private fun state(b: ByteArray): CartState {
        val r = Br(b)
        // Field order here must match the server's CartState exactly; one misread field shifts
        // every later one.
        val storeId = r.str(); val storeName = r.str(); val storeAddress = r.str(); val distanceM = r.u32()
        val nearestName = r.str(); val nearestM = r.u32(); val bag = r.str(); val payment = r.str()
        val leaving = r.bool(); val totalCents = r.u32(); val itemCount = r.u32()
        val n = r.u32()
        val lines = ArrayList<Line>(n)
        for (i in 0 until n) {
            lines.add(
                Line(
                    r.str(), r.str(), r.u32(), r.u32(),
                    r.u32(), r.bool(), r.i64(),
                )
            )
        }
        return CartState(
            storeId, storeName, storeAddress, distanceM, nearestName, nearestM, bag, payment,
            leaving, totalCents, itemCount, lines, receipt(r),
        )
    }

    // ── The procedures ────────────────────────────────────────────

    suspend fun current(): CartState = state(call("shop_state", ByteArray(0)))

    /** Reports a location fix. */
    suspend fun locate(lat: Double, lng: Double, acc: Float): CartState =
        state(
            call(
                "shop_locate",
                Bw().f64(lat).f64(lng).f64(acc.toDouble()).done(),
            )
        )

    /** Sends one scanned line. */
    suspend fun bagLine(line: String): CartState =
        state(call("shop_bag_line", Bw().str(line).done()))

    /** Drops a line by sku. */
    suspend fun removeItem(sku: String): CartState =
        state(call("shop_remove", Bw().str(sku).done()))

    /** Sets the bag by name. */
    suspend fun setBag(name: String): CartState =
        state(call("shop_set_bag", Bw().str(name).done()))

    /** Sets the payment. */
    suspend fun setPayment(payment: String): CartState =
        state(call("shop_set_payment", Bw().str(payment).done()))
}
