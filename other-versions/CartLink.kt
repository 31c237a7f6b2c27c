/*
 * Maintains a BLE GATT link to a cart and relays its text messages up to the caller. A scan picks
 * a device that advertises the cart service and whose name is in allowed, then open starts GATT.
 * After connecting, a delayed MTU step, service discovery and two notification subscriptions run
 * through the GattQueue: exec starts each op and the GATT callbacks settle it through opDone.
 * Every callback hops to the main looper and drops results for any BluetoothGatt other than the
 * current one, so all state is touched on one thread. Failures go to fail, which closes the link
 * and schedules a backoff retry unless userStopped is set.
 */
package space.mana.smartbag

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.util.UUID

/**
 * Keeps the cart's BLE link up. Finds a cart whose name is allowed, connects to it, and
 * reconnects with backoff whenever the link drops.
 *
 * Deliberately dumb about *what* the messages mean; it ferries text up, and GATT ops go
 * through a [GattQueue] so calls made in quick succession don't trample each other.
 *
 * Shortly after connecting, an MTU Android already reported (64 or more) is trusted;
 * otherwise one is requested.
 */
class CartLink(
    private val ctx: Context,
    private val onState: (BagState) -> Unit,
    private val onReady: () -> Unit,
    private val onStatus: (String) -> Unit,
    private val onEvent: (String) -> Unit,
    private val onDown: () -> Unit,
    private val log: (String) -> Unit,
) {
    companion object {
        /**
         * Used as the scan filter for both scans and checked again after discovery to confirm the
         * device really has it.
         */
        val SERVICE = UUID.fromString("7ccd0001-d416-4afc-a97d-f7c98e1afca9")
        /**
         * The characteristic that write sends command text to.
         */
        val CONTROL = UUID.fromString("7ccd0002-d416-4afc-a97d-f7c98e1afca9")
        /**
         * Subscribed last; its descriptor-write callback is what marks the link ready.
         */
        val EVENTS = UUID.fromString("7ccd0003-d416-4afc-a97d-f7c98e1afca9")
        val STATUS = UUID.fromString("7ccd0004-d416-4afc-a97d-f7c98e1afca9")
        /**
         * The descriptor written with ENABLE_NOTIFICATION_VALUE to turn on notifications for
         * STATUS and EVENTS.
         */
        val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Every callback and timer is posted here, so the mutable fields below are only read and
     * written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null on a phone without Bluetooth; connect reports that case and open quietly does nothing.
     */
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private var gatt: BluetoothGatt? = null
    private var address: String? = null
    /**
     * Set from the chosen scan result or from connectTo, and shown in the Connecting and Connected
     * states.
     */
    var name = "Your cart"
        private set

    private var scanning = false
    private var pairScanning = false
    /**
     * Starts true, so no retry or reconnect happens until connect or connectTo clears it; every
     * path that stops for good sets it again.
     */
    private var userStopped = true
    /**
     * Drives the backoff in scheduleRetry and picks the plain or retrying Connecting state; it
     * resets when a link becomes ready or a new target is chosen.
     */
    private var attempts = 0
    /**
     * Set once discovery succeeds, so a late MTU answer does not queue a second discovery.
     */
    private var discovered = false

    /**
     * Keyed by address, so repeated advertisements from one cart update its entry in place, while
     * the map keeps carts in first-seen order.
     */
    private val found = LinkedHashMap<String, FoundBag>()
    private var onFound: ((List<FoundBag>) -> Unit)? = null

    /** Names of the carts we may connect to. Volatile, and only ever replaced whole. */
    @Volatile
    var allowed: Set<String> = emptySet()

    /** At most one GATT op (a descriptor write, a read) in flight at a time. */
    private val ops = GattQueue(::exec, log)

    /** Whether the negotiated MTU is believed (see [afterMtu]). */
    var mtuTrusted = false
        private set
    /**
     * Allows one deferred MTU request per connection, made after discovery; reset on each new
     * connection.
     */
    private var mtuRetried = false
    /**
     * The largest MTU Android has reported with success on this connection, including reports
     * nobody asked for.
     */
    private var observedMtu = 0
    /**
     * Not reset by fail, so it counts cut-short messages across reconnects; only a recognised
     * message, connect or connectTo clears it.
     */
    private var truncations = 0

    /**
     * True only between the EVENTS subscription succeeding and close; write and readStatus refuse
     * to queue anything otherwise.
     */
    var ready = false
        private set

    private fun emit(s: BagState) {
        // Posted even when already on the main thread, so onState always runs later but in the
        // order the states were emitted.
        main.post { onState(s) }
    }

    // Give up on a scan after 15 s and try again later.
    private val scanTimeout = Runnable {
        // A scan that already found a cart has cleared scanning, so a late timeout does nothing.
        if (scanning) {
            stopScan()
            emit(BagState.Problem("Your cart isn't nearby. Make sure it's switched on."))
            scheduleRetry()
        }
    }

    // An op with no answer within 5 s times out.
    private val opTimeout = Runnable {
        // The MTU request has a polite failure path; anything else timing out is a full fail.
        if (ops.current == GattOp.Mtu) mtuNoAnswer("timed out") else fail("GATT ${ops.current} timed out")
    }

    // Runs shortly after connecting: trust an MTU Android already reported, otherwise ask for one.
    private val startMtu = Runnable {
        // Skips if the link was closed, is already up, or an op such as an earlier MTU request is
        // still in flight.
        if (gatt == null || ready || ops.current != null) return@Runnable
        // For example, Android reporting 247 before this runs skips the request and goes straight
        // to discovery; a report of 23 or no report at all leads to an explicit request.
        if (observedMtu >= 64) {
            mtuTrusted = true
            log("MTU $observedMtu (from Android)")
            ops.add(GattOp.Discover)
        } else {
            ops.add(GattOp.Mtu)
        }
    }

    // Precedence: scan result, then the BLE local-name field, then a tidied MAC.
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            main.post {
                // Results can still arrive after stopScan; this drops them so only the first
                // matching cart is used.
                if (!scanning) return@post
                // Never try an address that was rejected.
                if (result.device.address in ignored) return@post
                val nm = result.device.name ?: result.scanRecord?.deviceName ?: ""
                val n = nm.ifEmpty { guessName(result.device.address) }
                // Only names in allowed are connected to; any other cart in range is passed over
                // without stopping the scan.
                if (n !in allowed) return@post
                // Stopping first also cancels scanTimeout, so the timeout cannot report "not
                // nearby" while the connection is being opened.
                stopScan()
                address = result.device.address
                name = n
                // A newly found cart starts its backoff from the shortest wait.
                attempts = 0
                open()
            }
        }

        override fun onScanFailed(errorCode: Int) {
            main.post {
                // Cleared directly, since a failed scan has nothing to stop; the pending
                // scanTimeout then finds scanning false and does nothing.
                scanning = false
                emit(BagState.Problem("Couldn't search for your cart."))
                scheduleRetry()
            }
        }
    }

    // Pairing view: list every cart in range
    private val pairCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            main.post {
                if (!pairScanning) return@post
                val nm = result.device.name ?: result.scanRecord?.deviceName ?: ""
                val n = nm.ifEmpty { guessName(result.device.address) }
                // Lists every cart carrying the service, whether or not its name is in allowed,
                // along with its signal strength and when it was last seen.
                found[result.device.address] = FoundBag(result.device.address, n, result.rssi, System.currentTimeMillis())
                // Each result sends the caller a fresh full snapshot of the list rather than just
                // the change.
                onFound?.invoke(found.values.toList())
            }
        }
    }

    /** Start a pairing scan.
     * @return "denied" if the scan permission is missing (so the caller can show how to
     * enable it), otherwise null. */
    @SuppressLint("MissingPermission")
    fun scanForPairing(onUpdate: (List<FoundBag>) -> Unit): String? {
        // Returns null both when there is no scanner and when the scan starts, so callers see only
        // "denied" as a distinct outcome.
        val scanner = adapter?.bluetoothLeScanner ?: return null
        // Restarting drops the old listener and the old results before the new scan begins.
        stopPairScan()
        found.clear()
        onFound = onUpdate
        pairScanning = true
        // The scanner can vanish under us the instant the user revokes permission/Bluetooth,
        // so a throw here must never crash the setup screen.
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                pairCb
            )
            return null
        } catch (e: SecurityException) {
            pairScanning = false
            return "denied"
        } catch (e: Exception) {
            pairScanning = false
            return null
        }
    }

    /**
     * Clearing onFound here means results posted after stopping are dropped by the pairScanning
     * check and reach no caller.
     */
    @SuppressLint("MissingPermission")
    fun stopPairScan() {
        if (!pairScanning) return
        pairScanning = false
        onFound = null
        try { adapter?.bluetoothLeScanner?.stopScan(pairCb) } catch (_: Exception) {}
    }

    /** Start a connection to the cart the user just chose. */
    fun connectTo(addr: String, bleName: String) {
        // Every scan and any existing link are torn down first, so open does not return early
        // because gatt is still set.
        stopPairScan()
        stopScan()
        close()
        userStopped = false
        attempts = 0
        truncations = 0
        address = addr
        name = bleName
        open()
    }

    /** Start the connect loop. */
    fun connect() {
        // These two checks report a reason to the caller; an empty allowed set returns silently
        // and leaves userStopped as it was.
        if (adapter == null) { emit(BagState.Problem("This phone has no Bluetooth.")); return }
        if (!adapter.isEnabled) { emit(BagState.Problem("Turn on Bluetooth to connect your cart.")); return }
        if (allowed.isEmpty()) return // nothing to search for
        userStopped = false
        truncations = 0
        // An existing link is left alone, but retries are re-enabled for when it drops.
        if (gatt != null) return
        // Cancels any pending backoff so it cannot start a second scan or open alongside this one.
        main.removeCallbacks(retry)
        startScan()
    }

    /** Look for a cart that's one of ours, then connect to it. */
    @SuppressLint("MissingPermission")
    private fun startScan() {
        val scanner = adapter?.bluetoothLeScanner ?: return
        // Guards against a second startScan call registering scanCb twice.
        if (scanning) return
        scanning = true
        emit(BagState.Searching)
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb
            )
            // The timeout is armed only once the scan has started, so a throw never leaves a stray
            // timeout behind.
            main.postDelayed(scanTimeout, 15_000)
        } catch (e: Exception) {
            // SecurityException when BLUETOOTH_SCAN was revoked, or the scanner died mid-scan.
            // Without this the loop wedges: scanning stays true and connect() can never retry.
            scanning = false
            emit(BagState.Problem("Couldn't search for your cart."))
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // The timeout is cancelled even when no scan is running, so no stale timeout can fire
        // later.
        main.removeCallbacks(scanTimeout)
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    /** Stop retrying, and drop the link after a short delay unless connecting again. */
    fun disconnectSoon() {
        userStopped = true
        main.removeCallbacks(retry)
        // A connect or connectTo within 1.5 s clears userStopped, and then this delayed disconnect
        // does nothing.
        main.postDelayed({ if (userStopped) disconnect() }, 1500)
    }

    /** Addresses rejected as not one of your carts; the scan skips them. */
    private val ignored = mutableSetOf<String>()

    /** The connected cart isn't one of yours: skip it for the rest of the session and look again. */
    fun reject() {
        // Because address is cleared afterwards, the next retry runs a fresh scan, and the scan
        // skips this address.
        address?.let { ignored.add(it) }
        log("not one of your carts: skipping it")
        close()
        address = null
        // Rejecting keeps the connect loop going unless the user had stopped it.
        if (!userStopped) scheduleRetry()
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        userStopped = true
        main.removeCallbacks(retry)
        stopScan()
        stopPairScan()
        close()
        emit(BagState.Off)
    }

    /**
     * Reopens the known cart when there is one, otherwise searches again; reject and scan failures
     * clear or never set address, so they lead to a scan.
     */
    private val retry = Runnable {
        if (userStopped) return@Runnable
        if (address != null) open() else startScan()
    }

    // Exponential backoff capped at 30 s, keyed by attempts.
    private fun scheduleRetry() {
        if (userStopped) return
        // attempts is read and then incremented: 0 gives 1 s, 3 gives 8 s, and 5 or more gives
        // 1000 shl 5 = 32 s, capped to 30 s.
        val wait = minOf(30_000L, 1000L shl minOf(attempts++, 5))
        log("reconnecting in ${wait / 1000} s")
        emit(BagState.Connecting(name, retrying = true))
        // Replaces any pending retry, so repeated failures keep a single timer rather than
        // stacking them.
        main.removeCallbacks(retry)
        main.postDelayed(retry, wait)
    }

    @SuppressLint("MissingPermission")
    private fun open() {
        // One connection at a time; callers that want a new target close the old link first.
        if (gatt != null) return
        if (adapter == null) return
        // With no address to open, this falls back to scanning instead.
        val a = address ?: return startScan()
        emit(if (attempts == 0) BagState.Connecting(name) else BagState.Connecting(name, retrying = true))
        try {
            // autoConnect is false, so this is a direct attempt; success or drop then arrives in
            // gattCb.onConnectionStateChange.
            gatt = adapter.getRemoteDevice(a).connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            log("connect failed: ${e.message}")
            // A throwing connectGatt leaves gatt null, so the retry can call open again.
            scheduleRetry()
        }
    }

    // Derive the expected local name from a MAC when no name was advertised.
    private fun guessName(addr: String) = "SmartCart-" + addr.replace(":", "").takeLast(4).uppercase()

    @SuppressLint("MissingPermission")
    private fun close() {
        main.removeCallbacks(opTimeout)
        main.removeCallbacks(startMtu)
        ops.clear()
        // gatt is cleared before the handle is torn down, so callbacks from the old handle fail
        // the g != gatt checks and are ignored.
        val g = gatt; gatt = null; val wasReady = ready; ready = false
        try { g?.disconnect(); g?.close() } catch (_: Exception) {}
        // onDown fires only for a link that had reached ready, and close clears ready, so it fires
        // once per ready link.
        if (wasReady) onDown()
    }

    /** Queue one command line for the cart. */
    @SuppressLint("MissingPermission")
    fun write(text: String) {
        val bytes = text.toByteArray()
        // The limit is on UTF-8 bytes, not characters, so text with accented letters is rejected
        // sooner than its length suggests.
        if (bytes.size > 60) { log("message too long, not sent: $text"); return }
        if (gatt == null || !ready) { log("not connected, not sent: $text"); return }
        ops.add(GattOp.Write(text))
    }

    /** Read the device-state snapshot (STATUS characteristic). */
    @SuppressLint("MissingPermission")
    fun readStatus() {
        if (gatt == null || !ready) return
        // This is the same UUID as STATUS, written as text because GattOp.Read takes a string.
        ops.add(GattOp.Read("7ccd0004-d416-4afc-a97d-f7c98e1afca9"))
    }

    @SuppressLint("MissingPermission")
    private fun characteristic(g: BluetoothGatt, uuid: String) =
        g.getService(SERVICE)?.getCharacteristic(UUID.fromString(uuid))

    /**
     * The queue's executor. Returns true when the op is now in flight and a GATT callback
     * (or [opTimeout]) will settle it.
     */
    @SuppressLint("MissingPermission")
    private fun exec(op: GattOp): Boolean {
        // With no link, the op is reported as not started and no timeout is armed.
        val g = gatt ?: return false
        val started = run {
            main.removeCallbacks(opTimeout)
            // The timeout is armed before the call, so an op that starts but never gets a callback
            // is caught by opTimeout.
            main.postDelayed(opTimeout, 5_000)
            try {
                when (op) {
                    GattOp.Mtu -> g.requestMtu(247)
                    GattOp.Discover -> g.discoverServices()
                    is GattOp.Notify -> {
                        // A missing characteristic or descriptor counts as refused and ends in
                        // fail after the check below.
                        val c = characteristic(g, op.char) ?: return@run false
                        val desc = c.getDescriptor(CCCD) ?: return@run false
                        // The local notification switch is set in addition to the descriptor
                        // write, because the write alone only tells the cart.
                        g.setCharacteristicNotification(c, true)
                        // Android 13 added a descriptor write that takes the value; older
                        // releases set it on the descriptor first.
                        if (Build.VERSION.SDK_INT >= 33)
                            g.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                        else {
                            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            g.writeDescriptor(desc)
                        }
                    }
                    is GattOp.Read -> characteristic(g, op.char)?.let { g.readCharacteristic(it) } ?: false
                    is GattOp.Write -> {
                        val c = characteristic(g, CONTROL.toString())
                        val b = op.text.toByteArray()
                        log("→ " + op.text)
                        // A Write whose CONTROL characteristic is missing still logs the arrow
                        // line above before being refused.
                        if (c == null) false
                        else if (Build.VERSION.SDK_INT >= 33)
                            g.writeCharacteristic(c, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                        else {
                            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            c.value = b
                            g.writeCharacteristic(c)
                        }
                    }
                }
            } catch (e: Exception) { log("GATT $op failed: ${e.message}"); false }
        }
        // Refusals are handled by posts rather than inline, so the queue finishes handling this
        // exec call before any reaction runs.
        if (!started) {
            main.removeCallbacks(opTimeout)
            // A refused request gets no callback. A refused MTU request counts as no answer
            // and stays in flight until mtuNoAnswer settles it; anything else is a failure.
            if (op == GattOp.Mtu) {
                main.post {
                    // The checks skip the handling if the link was replaced or the op was settled
                    // before the post ran.
                    if (g == gatt && ops.current == GattOp.Mtu) mtuNoAnswer("refused")
                }
                return true
            }
            // The op returns false; the posted fail then closes this link and clears the queue,
            // unless the link was already replaced.
            main.post { if (g == gatt) fail("GATT $op refused") }
        }
        return started
    }

    /** Settle the op in flight and cancel its timeout. */
    private fun opDone() { main.removeCallbacks(opTimeout); ops.done() }

    /** Act on the MTU answer (null: none came). */
    private fun afterMtu(answer: Int?) {
        // An answer that arrives is settled here, so opTimeout must not fire for it as well.
        main.removeCallbacks(opTimeout)
        when (MtuPolicy.next(answer, observedMtu, mtuRetried, Build.VERSION.SDK_INT)) {
            MtuPolicy.Next.TOO_SMALL -> {
                emit(BagState.Problem("This cart can't talk to this phone (MTU $answer)."))
                userStopped = true
                // userStopped is set before close, so no backoff retry follows and the Problem
                // state stays on screen.
                close()
            }
            MtuPolicy.Next.DISCOVER -> {
                mtuTrusted = true
                // In each branch that moves on, the MTU op is settled before Discover is queued,
                // so that the queue can start the next op.
                ops.done()
                ops.add(GattOp.Discover)
            }
            MtuPolicy.Next.RETRY_AFTER_DISCOVERY -> {
                // onServicesDiscovered checks this flag and either trusts an MTU reported
                // meanwhile or queues one more request.
                mtuRetried = true
                log("MTU: no answer, asking again after discovery")
                ops.done()
                ops.add(GattOp.Discover)
            }
            MtuPolicy.Next.UNCONFIRMED -> {
                fail("MTU unconfirmed")
            }
            MtuPolicy.Next.PROCEED -> {
                // Judged on the best value seen, so an unrequested report from Android can count
                // when the direct answer was missing or smaller.
                mtuTrusted = MtuPolicy.trusted(maxOf(observedMtu, answer ?: 0))
                log(
                    if (mtuTrusted) "MTU ok (${maxOf(observedMtu, answer ?: 0)})"
                    else "MTU assumed (Android 14+ negotiates it itself); watching for cut-short messages"
                )
                ops.done()
                // This branch is also reached from the request made after discovery, where a
                // second discovery is not needed.
                if (!discovered) ops.add(GattOp.Discover)
            }
        }
    }

    private fun mtuNoAnswer(why: String) {
        log("MTU request $why")
        afterMtu(null)
    }

    private fun fail(why: String) {
        log("$why: reconnecting")
        close()
        // A fail after the user stopped only closes the link and leaves the state to whoever
        // stopped it.
        if (!userStopped) scheduleRetry()
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                // The check drops events from a handle that close has already abandoned, such as a
                // late disconnect from an earlier attempt.
                if (g != gatt) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        log("GATT connected")
                        observedMtu = 0
                        mtuRetried = false
                        discovered = false
                        mtuTrusted = false
                        // Per-connection MTU and discovery state is reset, and any ops left from
                        // before are dropped.
                        ops.clear()
                        // Settle the MTU shortly after connecting.
                        main.removeCallbacks(startMtu); main.postDelayed(startMtu, 600)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        log("GATT disconnected ($status)")
                        close()
                        // close runs first so that onDown fires and gatt is null before open can
                        // run again.
                        if (userStopped) emit(BagState.Off) else scheduleRetry()
                    }
                }
            }
        }

        // The cart's attribute table changed: reconnect.
        override fun onServiceChanged(g: BluetoothGatt) {
            main.post { if (g == gatt) fail("service changed") }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post {
                if (g != gatt) return@post
                log("MTU $mtu" + if (status != BluetoothGatt.GATT_SUCCESS) " (status $status)" else "")
                // Only successful reports are recorded, and the value only grows, so startMtu and
                // later checks see the best MTU.
                if (status == BluetoothGatt.GATT_SUCCESS) observedMtu = maxOf(observedMtu, mtu)
                // Reports that arrive while no MTU op is in flight only update observedMtu.
                if (ops.current != GattOp.Mtu) return@post
                afterMtu(if (status == BluetoothGatt.GATT_SUCCESS) mtu else null)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                if (g != gatt) return@post
                // Discover is settled whatever the status; the service lookup below decides
                // whether to go on.
                opDone()
                // Verify the service.
                if (g.getService(SERVICE) == null) {
                    emit(BagState.Problem("That device isn't a SmartCart."))
                    // A device without the service stops the loop instead of retrying, since
                    // reconnecting would find the same table.
                    userStopped = true; close(); return@post
                }
                discovered = true
                // An MTU request put off until after discovery is settled now.
                if (mtuRetried && !mtuTrusted) {
                    if (observedMtu >= 64) {
                        mtuTrusted = true
                        log("MTU $observedMtu (from Android)")
                    } else {
                        // Queued ahead of the subscriptions, so the second MTU request is tried
                        // before notifications are turned on.
                        ops.add(GattOp.Mtu)
                    }
                }
                // Subscribe STATUS, then EVENTS; the EVENTS subscription marks the link ready.
                ops.add(GattOp.Notify(STATUS.toString()))
                ops.add(GattOp.Notify(EVENTS.toString()))
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post {
                if (g != gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("subscribe failed ($status)"); return@post }
                // Read before opDone, while d still refers to this write, to know whether it was
                // the final subscription.
                val last = d.characteristic.uuid == EVENTS
                opDone()
                if (last) {
                    // Resetting attempts here means a later drop backs off from 1 s again.
                    ready = true; attempts = 0
                    emit(BagState.Connected(name))
                    onReady()
                    // Queues an initial STATUS read so onStatus gets a snapshot without waiting
                    // for a notification.
                    readStatus()
                }
            }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            main.post {
                if (g != gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("STATUS read failed ($status)"); return@post }
                opDone()
                onStatus(String(value))
            }
        }

        @Deprecated("Below Android 13")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The bytes are copied on the callback thread, so the posted block sees this read's
            // value even if the characteristic's value changes before it runs.
            val copy = c.value?.copyOf() ?: ByteArray(0)
            main.post {
                if (g != gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("STATUS read failed ($status)"); return@post }
                opDone()
                onStatus(String(copy))
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            main.post {
                if (g != gatt) return@post
                // A failed write closes the link and clears the queue instead of settling the op.
                if (status != BluetoothGatt.GATT_SUCCESS) fail("write failed ($status)")
                else opDone()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            deliver(g, c.uuid, value)
        }

        @Deprecated("Below Android 13")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // A null value is dropped here; otherwise it is copied for the same reason as in the
            // older read callback.
            val id = c.uuid; val b = c.value?.copyOf() ?: return
            deliver(g, id, b)
        }
    }

    /** Hand a notification up on the main thread, after checking it wasn't cut short by a
     * too-small MTU. */
    private fun deliver(g: BluetoothGatt, uuid: UUID, value: ByteArray) {
        // The bytes are decoded on the callback thread, and the raw size is kept for the
        // truncation check.
        val text = String(value)
        main.post {
            if (g != gatt) return@post
            val recognised = when (uuid) {
                // A notification counts as recognised when CartProtocol can parse it; other
                // characteristics are accepted as they are.
                STATUS -> CartProtocol.status(text) != null
                EVENTS -> CartProtocol.event(text) != null
                else -> true
            }
            if (MtuPolicy.truncated(value.size, recognised, mtuTrusted)) {
                // Cut short again: reconnecting won't help, so say so and stop.
                if (++truncations >= 2) {
                    emit(BagState.Problem(
                        "This cart can't talk to this phone. Turn Bluetooth off and on, then try again."
                    ))
                    userStopped = true
                    close()
                    return@post
                }
                fail("message cut short (MTU too small)")
                return@post
            }
            // Only a parsed message clears the count, so one good message between two cut-short
            // ones prevents the stop.
            if (recognised) truncations = 0
            when (uuid) {
                // Messages from any other characteristic pass the checks but are not handed to
                // either callback.
                STATUS -> onStatus(text)
                EVENTS -> onEvent(text)
            }
        }
    }
}
