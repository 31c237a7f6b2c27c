/*
 * STAND-IN: the SmartBag bag, a BLE device these machines lack, played through Robolectric's
 * Bluetooth shadows so that the app's own BagLink runs against it. It advertises the Nordic UART
 * service under its name, answers the GATT steps (connection, MTU, service discovery with TX, RX
 * and the CCCD, the descriptor write) through ShadowBluetoothGatt, sends text as TX notifications
 * in the packets it is given, and records every packet the app writes to RX. Used by the tests and
 * the start.
 */
package space.mana.smartbag.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import space.mana.smartbag.BagLink

class StandInBag(ctx: Context, val name: String = "SmartBag 7F3A", private val address: String = "C0:FF:EE:00:7F:3A") {

    private val adapter: BluetoothAdapter = ctx.getSystemService(BluetoothManager::class.java).adapter
    val device = adapter.getRemoteDevice(address)
    private val tx = BluetoothGattCharacteristic(
        BagLink.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).also {
        it.addDescriptor(BluetoothGattDescriptor(BagLink.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val rx = BluetoothGattCharacteristic(
        BagLink.RX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val service = BluetoothGattService(BagLink.NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY).also {
        it.addCharacteristic(tx); it.addCharacteristic(rx)
    }

    /** The app's current connection to this bag, once it connects. */
    var gatt: BluetoothGatt? = null
        private set
    private var app: BluetoothGattCallback? = null

    /** Every packet the app wrote to RX, in order. */
    val written = mutableListOf<ByteArray>()

    /** What the app wrote, as the lines the bag reads (split at newlines). */
    val lines: List<String>
        get() = ByteArrayOutputStream().also { o -> written.forEach { o.write(it) } }
            .toString(Charsets.UTF_8.name()).split("\n").dropLast(1)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            val s = shadowOf(g)
            s.addDiscoverableService(service)
            s.allowCharacteristicNotification(tx)
            app = s.gattCallback
            s.setGattCallback(recorder)
            // The link comes up a moment later, as a radio's does.
            Handler(Looper.getMainLooper()).post { s.notifyConnection(address) }
        }
    }

    /** Comes into range: the bag's advertisement (service UUID and name) reaches any scan. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BagLink.NUS.leastSignificantBits).putLong(BagLink.NUS.mostSignificantBits).array()
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(adv), -50, System.nanoTime()),
        )
    }

    /** Sends each packet as one TX notification; a line may be split across packets. */
    fun notify(vararg packets: String) = notify(*packets.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray())

    /** The same in raw bytes, so a packet may end inside a multi-byte character. */
    fun notify(vararg packets: ByteArray) {
        val g = gatt ?: error("The app is not connected to the bag.")
        packets.forEach { app?.onCharacteristicChanged(g, tx, it) }
    }

    /** The radio link drops, as when the bag goes out of range. */
    fun drop() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Hands each GATT answer on to the app's callback, keeping what the app writes to RX. */
    private val recorder = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            app?.onConnectionStateChange(g, status, newState)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { app?.onMtuChanged(g, 185, status) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { app?.onServicesDiscovered(g, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            app?.onDescriptorWrite(g, d, status)
        }
        @Deprecated("Deprecated in Android")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            if (c.uuid == BagLink.RX) written += c.value.copyOf()
            app?.onCharacteristicWrite(g, c, status)
        }
    }
}
