package space.mana.smartbag

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.google.android.gms.location.Geofence
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import space.mana.smartbag.stubs.ShopBackend

/** The bag link, bag lines to the cart, the demo drop, the watch service and the geofence handler, through the app as its manifest joins it, with the stand-in bag. */
@RunWith(RobolectricTestRunner::class)
class BagTest : AppHarness() {

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun pillFollowsTheLinkThroughSearchNoBagReconnectAndDrop() {
        launch(bagInRange = false)
        waitFor("Looking for your bag…")
        later(15)
        waitFor("No bag found nearby. Make sure it's switched on.")
        bag.advertise()
        compose.onNodeWithText("Connect bag").performClick()
        waitFor(bag.name)
        bag.drop()
        waitFor("Connecting…")
        later(1)
        waitFor(bag.name)
        bag.drop()
        waitFor("Connecting…")
        model.link.disconnect() // while the dropped link waits to reconnect
        waitFor("Connect bag")
        later(5)
        assertEquals(BagState.Off, model.bag)
    }

    @Test fun noBluetoothAdapterSaysSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch(bagInRange = false)
        waitFor("This phone has no Bluetooth.")
    }

    @Test fun bluetoothOffAsksToEnableThenConnects() {
        launch(bluetoothOn = false)
        fun answerPrompt(result: Int) = scenario!!.onActivity { a ->
            val ask = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
            shadowOf(a).receiveResult(ask, result, null)
        }
        answerPrompt(Activity.RESULT_CANCELED)
        waitFor("Connect bag")
        shadowOf(app).checkActivities(true) // a phone with no enable prompt
        compose.onNodeWithText("Connect bag").performClick()
        waitFor("Turn on Bluetooth to connect your bag.")
        shadowOf(app).checkActivities(false)
        compose.onNodeWithText("Connect bag").performClick()
        shadowOf(bluetooth!!).setEnabled(true)
        answerPrompt(Activity.RESULT_OK)
        waitFor(bag.name)
    }

    @Test fun bagLinesBecomeServerPricedCartLinesAndTheBagGetsReplies() {
        shopping()
        bag.notify("+10", "01@A1\n+CHOCOLATE-BAR-70@C3\n")
        waitFor("2 ITEMS")
        compose.onNodeWithText("Bananas 1 kg").assertExists()
        bag.notify("-CHOCOLATE-BAR-70@C3\n")
        waitFor("1 ITEM")
        settle { bag.lines.size == 3 }
        assertEquals(listOf("OK +1001 1.29", "ERR CHOCOLATE-BAR-70 unknown", "OK -CHOCOLATE-BAR-70"), bag.lines)
        assertEquals(listOf(14, 20, 9, 20, 1), bag.written.map { it.size })
        val split = "-CRÈME@C3\n".toByteArray(Charsets.UTF_8)
        bag.notify(split.copyOfRange(0, 4), split.copyOfRange(4, split.size)) // È split between packets
        settle { bag.lines.size == 4 }
        assertEquals("OK -CRÈME", bag.lines.last())
        bag.notify("+\n") // the server's error result for a line it can't read shows as the error line
        waitFor("Unreadable bag line: +")
    }

    @Test fun longPressOnThePillDropsOneDemoItem() {
        shopping()
        compose.onNodeWithText(bag.name).performTouchInput { longClick() }
        waitFor("1 ITEM")
        assertEquals(1, backend.calls.count { it == "shop_bag_line" })
        settle { bag.lines.size == 1 }
        assertTrue(bag.lines.single().matches(Regex("""(OK \+10(0[1-9]|1[0-6]) \d+\.\d\d|ERR 10(0[1-9]|1[0-6]) unknown)""")))
    }

    @Test fun watchServiceRunsInTheForegroundWithTheStatusLineAndLocation() {
        serve()
        grantAll()
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        WatchService.start(app)
        val service = Robolectric.buildService(WatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val nm = app.getSystemService(NotificationManager::class.java)
        fun ongoing() = shadowOf(nm).getNotification(Notify.ONGOING)?.extras?.getString("android.text")
            ?: shadowOf(service).lastForegroundNotification.extras.getString("android.text")
        assertEquals(Notify.ONGOING, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Watching your bag", ongoing())
        fixIn(mission) // location runs from the service's start, with no screen
        settle { ongoing() == "Shopping at ${mission.name}" }
        backend.carts.values.single().items["1001"] = ShopBackend.Item("1001", 2, 1)
        fix(mission.lat + 0.0002, mission.lng)
        settle { ongoing() == "${mission.name} · $2.58 in your bag · just walk out" }
    }

    @Test fun geofenceEnterStartsTheWatchOnlyWithAStoredAccount() {
        val fence = Geofence.Builder().setRequestId("mission").setCircularRegion(mission.lat, mission.lng, 120f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        val bytes = Parcel.obtain().run { (fence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        fun event(transition: Int) = Intent(app, GeofenceReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
        fun started() = shadowOf(app).nextStartedService
        val receiver = GeofenceReceiver()
        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_ENTER))
        assertNull(started()) // no account stored
        app.getSharedPreferences("smartbag", Context.MODE_PRIVATE).edit().putString("account_v5", "{}").commit()
        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_DWELL))
        receiver.onReceive(app, Intent().putExtra("gms_error_code", 1000))
        receiver.onReceive(app, Intent())
        assertNull(started())
        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_EXIT))
        val watch = started()
        assertEquals(WatchService::class.java.name, watch.component!!.className)
        assertEquals("exit", watch.action)
    }
}
