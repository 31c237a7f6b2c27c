/*
 * Drives one BLE connection through a chain of callbacks: connect starts a filtered scan, the
 * first result opens GATT, the connected state requests a larger MTU, the MTU reply triggers
 * service discovery, and discovery enables TX notifications whose descriptor write reports
 * Connected and starts sending. Every callback hops onto the main looper and checks that its
 * BluetoothGatt is still the current gatt, so connections replaced by close or a new connect are
 * ignored. The chunk queue and its in-flight flag are the only cross-thread state, guarded by the
 * writes lock. Chunks sent before the link is ready wait until rx is set.
 */
package space.mana.smartbag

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
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID

/**
 * Bluetooth Low Energy link to the bag over the Nordic UART service:
 *  - scans for the service, connects GATT;
 *  - notifications from the bag's TX characteristic are buffered across
 *    packets, split at newlines, and every line goes to [onLine];
 *  - [send] writes outbound lines to the RX characteristic.
 *
 * After an unexpected dropout it reconnects directly a few times before
 * giving up.
 */
class BagLink(
    private val ctx: Context,
    private val onLine: (String) -> Unit,
    private val onState: (BagState) -> Unit,
) {
    /**
     * All callbacks, state reports and field updates are funnelled through this main-looper
     * handler, so onState and onLine always run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the device has no Bluetooth manager or adapter; hasBluetooth reports exactly this.
     */
    private val adapter =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * Identity of the current connection; callbacks whose gatt differs from this are dropped.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only after service discovery and cleared on disconnect; while null, pump sends nothing
     * and chunks stay queued.
     */
    private var rx: BluetoothGattCharacteristic? = null
    /**
     * Starts true so nothing reconnects before the first connect; decides whether a disconnect
     * ends the link or triggers a retry.
     */
    private var userStopped = true
    private var scanning = false
    /**
     * Reconnect attempts since the last successful connection, reset to zero on STATE_CONNECTED.
     */
    private var retries = 0
    private var lastName = "Your bag"

    // Inbound text awaiting a newline, and the bytes of a character not yet complete; outbound
    // lines as 20-byte chunks.
    private val buffer = StringBuilder()
    private val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var carry = ByteArray(0)
    /**
     * Guarded by its own lock because onCharacteristicWrite clears the in-flight flag from the
     * Bluetooth callback thread.
     */
    private val writes = ArrayDeque<ByteArray>()
    /**
     * True while one chunk is in flight; pump starts the next chunk only when it is false, so at
     * most one write is outstanding.
     */
    private var writing = false

    val hasBluetooth: Boolean get() = adapter != null
    val isEnabled: Boolean get() = adapter?.isEnabled == true

    /**
     * Posting keeps states in order and on the main thread even when emitted from Bluetooth
     * callback threads.
     */
    private fun emit(s: BagState) {
        main.post { onState(s) }
    }

    fun connect() {
        if (adapter == null) return emit(BagState.Problem("This phone has no Bluetooth."))
        if (!adapter.isEnabled) return emit(BagState.Problem("Turn on Bluetooth to connect your bag."))
        // Tears down any earlier link first; because close nulls gatt before disconnecting, the
        // old link's STATE_DISCONNECTED fails the identity check and cannot trigger a retry.
        close()
        userStopped = false
        retries = 0
        // The LE scanner is null while the adapter is still switching on.
        val s = adapter.bluetoothLeScanner
            ?: return emit(BagState.Problem("Bluetooth is still starting. Try again."))
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(NUS)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanning = true
        emit(BagState.Searching)
        // A thrown exception, such as a missing permission, resets scanning so the timeout and
        // stopScan treat the scan as never started.
        try { s.startScan(listOf(filter), settings, scanCb) } catch (e: Exception) {
            scanning = false
            return emit(BagState.Problem("Couldn't search for your bag."))
        }
        // Cancelled by stopScan whenever a result arrives or the link is closed.
        main.postDelayed(scanTimeout, 15_000)
    }

    fun disconnect() {
        // Set before disconnecting so the resulting STATE_DISCONNECTED closes the link instead of
        // retrying.
        userStopped = true
        stopScan()
        val g = gatt
        // A dropped link waiting to reconnect is already disconnected and gets no further
        // callback, so it is closed here.
        if (g == null || retries > 0) { close(); emit(BagState.Off) }
        else g.disconnect() // STATE_DISCONNECTED sets Off
    }

    /** Queue a line for the bag, split into 20-byte chunks. */
    fun send(message: String) {
        // The trailing newline is the line delimiter; for example, a 45-byte message becomes 46
        // bytes and is queued as chunks of 20, 20 and 6.
        val bytes = "$message\n".toByteArray(Charsets.UTF_8)
        synchronized(writes) {
            var i = 0
            while (i < bytes.size) {
                // Splitting is by byte, so a multi-byte UTF-8 character can straddle two chunks.
                writes.addLast(bytes.copyOfRange(i, minOf(i + 20, bytes.size)))
                i += 20
            }
            // Cap the queue; the oldest chunks are dropped first.
            while (writes.size > 60) { writes.removeFirst() }
        }
        // Returns at once if not connected or a chunk is already in flight; otherwise starts the
        // first queued chunk.
        pump()
    }

    private fun stopScan() {
        // The timeout is cancelled even when no scan is running, so calling this twice is
        // harmless.
        main.removeCallbacks(scanTimeout)
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    /**
     * Fields are cleared before disconnecting so later callbacks from g are ignored; the chunk
     * queue and inbound buffer are left as they are.
     */
    private fun close() {
        stopScan()
        val g = gatt
        gatt = null
        rx = null
        if (g != null) try { g.disconnect(); g.close() } catch (_: Exception) {}
    }

    private val scanTimeout = Runnable {
        // Acts only if no result or failure has already ended the scan.
        if (scanning) {
            stopScan()
            emit(BagState.Problem("No bag found nearby. Make sure it's switched on."))
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results arrive off the main thread; the scanning recheck on main means only the
            // first result connects and later ones are dropped.
            main.post {
                if (!scanning) return@post
                stopScan()
                // Name fallback order: device name, then the advertised name, then a default
                // label.
                lastName = result.device.name ?: result.scanRecord?.deviceName ?: "Your bag"
                emit(BagState.Connecting(lastName))
                // autoConnect false asks for a direct connection; the returned object becomes the
                // identity later callbacks are matched against.
                gatt = result.device.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // The pending timeout is not cancelled here, but it finds scanning false and does
            // nothing.
            scanning = false
            emit(BagState.Problem("Bluetooth search failed ($errorCode)."))
        }
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                if (g != gatt) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        retries = 0
                        // If the MTU request is refused, discovery starts immediately; otherwise
                        // onMtuChanged starts it. Outbound chunks stay at 20 bytes whatever MTU is
                        // agreed.
                        if (!g.requestMtu(185)) g.discoverServices() // then onMtuChanged
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        rx = null
                        // The in-flight chunk will never be acknowledged, so the flag is cleared;
                        // queued chunks are kept for the next connection.
                        synchronized(writes) { writing = false }
                        if (userStopped) {
                            g.close(); gatt = null; emit(BagState.Off)
                        } else if (retries < 4) {
                            // Dropped on its own — try to get it back.
                            retries++
                            emit(BagState.Connecting(lastName))
                            // Backoff grows linearly: 800, 1600, 2400, then 3200 ms over the four
                            // attempts. The guard skips the reconnect if the user disconnected or
                            // another connection replaced g meanwhile.
                            main.postDelayed({
                                if (!userStopped && gatt == g) g.connect() // direct, no re-scan
                            }, 800L * retries)
                        } else {
                            g.close(); gatt = null
                            emit(BagState.Problem("Lost your bag. Tap to reconnect."))
                        }
                    }
                }
            }
        }

        // The MTU status is not checked; discovery proceeds either way.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post {
                if (g == gatt) g.discoverServices()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                if (g != gatt) return@post
                // Only the service and TX are required; if RX is missing, rx stays null and pump
                // never writes.
                val svc = g.getService(NUS)
                val tx = svc?.getCharacteristic(TX)
                if (svc == null || tx == null) {
                    emit(BagState.Problem("That device isn't a SmartBag."))
                    // Closed here, so the resulting STATE_DISCONNECTED fails the identity check and
                    // neither retries nor replaces the Problem with Off.
                    userStopped = true
                    close()
                    return@post
                }
                rx = svc.getCharacteristic(RX)
                // This only routes notifications locally; the CCCD write below tells the bag to
                // send them.
                g.setCharacteristicNotification(tx, true)
                val cccd = tx.getDescriptor(CCCD)
                if (cccd == null) {
                    emit(BagState.Connected(lastName))
                } else if (Build.VERSION.SDK_INT >= 33) {
                    // Android 13 and later take the value in the call; older versions set it on
                    // the descriptor first.
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(cccd)
                    }
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The CCCD write is the only descriptor write made, so its completion marks the link
            // ready.
            emit(BagState.Connected(lastName))
            main.post { pump() } // anything queued before notify-on reaches the bag now
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray,
        ) = receive(value)

        @Deprecated("Used below Android 13")
        @Suppress("DEPRECATION") // the pre-API-33 signature
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val value = c.value ?: return
            // A notification with no value is ignored.
            receive(value.copyOf())
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The flag is cleared on the callback thread, then pump runs on main to send the next
            // chunk.
            synchronized(writes) { writing = false }
            main.post { pump() }
        }
    }

    // Lines are reassembled on the main thread. A line may span several
    // notifications, so a fragment that isn't a complete line yet waits — but
    // only briefly: text that never carries a newline must not get stuck.
    private val flush = Runnable {
        // Emits whatever partial text is left once 300 ms pass without a newline; trimmed text
        // that is empty is discarded.
        val frag = buffer.toString().trim()
        buffer.setLength(0)
        if (frag.isNotEmpty()) onLine(frag)
    }

    private fun receive(value: ByteArray) {
        main.post {
            // Decoded on main with the bytes a packet ended on, so a character split between
            // packets comes out whole.
            val bytes = ByteBuffer.wrap(carry + value)
            val chars = CharBuffer.allocate(bytes.remaining())
            decoder.decode(bytes, chars, false)
            carry = ByteArray(bytes.remaining()).also { bytes.get(it) }
            buffer.append(chars.flip())
            // Example: buffer holds "cd" and "e\nf" arrives; "cde" goes to onLine, "f" stays, and
            // flush emits it 300 ms later unless more data comes first.
            var i = buffer.indexOf("\n")
            while (i >= 0) {
                // Trimming strips a carriage return from CRLF endings; blank lines are never
                // delivered.
                val line = buffer.substring(0, i).trim()
                buffer.delete(0, i + 1)
                if (line.isNotEmpty()) onLine(line)
                i = buffer.indexOf("\n")
            }
            // Rescheduling on every notification makes the 300 ms count from the last packet; an
            // empty buffer leaves no flush pending.
            main.removeCallbacks(flush)
            if (buffer.isNotEmpty()) main.postDelayed(flush, 300)
        }
    }

    private fun pump() {
        val g = gatt ?: return
        val c = rx ?: return
        // Checking and claiming the flag under one lock stops two pump calls from starting
        // overlapping writes.
        val chunk = synchronized(writes) {
            if (writing) return@synchronized null
            writes.removeFirstOrNull()?.also { writing = true }
        } ?: return
        // Write-without-response is used whenever RX supports it, otherwise an acknowledged write.
        val type = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // Android 13 and later return a status code compared to GATT_SUCCESS; older versions
        // return a boolean.
        val started = try {
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, chunk, type) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = type
                    c.value = chunk
                    g.writeCharacteristic(c)
                }
            }
        } catch (e: Exception) {
            false
        }
        // Releases the flag so a later send or write completion can start the next chunk; the
        // chunk already taken from the queue is not put back.
        if (!started) synchronized(writes) { writing = false }
    }

    /**
     * RX is written by pump, TX is subscribed for notifications, and CCCD is the descriptor
     * written to turn those notifications on.
     */
    companion object {
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
