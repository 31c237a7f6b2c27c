package space.mana.smartbag

import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.mana.smartbag.stubs.ShopBackend

/** The rules the app's features rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {

    @Test fun protocolParsesEveryBagLineForm() {
        assertEquals(BagEvent("add", "1001", "A1", 1), Protocol.parse(" +1001@A1 "))
        assertEquals(BagEvent("remove", "1001", null, 1), Protocol.parse("-1001@"))
        assertEquals(BagEvent("add", "1002", null, 1), Protocol.parse("add 1002"))
        for (verb in listOf("DEL", "remove", "Rm")) assertEquals("remove", Protocol.parse("$verb 1002")!!.op)
        assertEquals(BagEvent("add", "1003", "x@y", 1), Protocol.parse("1003@x@y"))
        assertEquals(BagEvent("remove", "a_b_c", "7", 3), Protocol.parse("""{"op":"DEL","id":" a.b/c ","uid":7,"qty":3}"""))
        assertEquals(BagEvent("add", "1004", null, 1), Protocol.parse("""{"op":"scan","code":1004,"qty":0}"""))
        for (bad in listOf("", "   ", "+", "+@u", "{\"op\":\"add\"}", "{not json")) assertNull(bad, Protocol.parse(bad))
    }

    @Test fun brReadsWhatBwWrites() {
        val b = Bw().u8(300).u32(-2).str("Café ✓").bytes(byteArrayOf(1, 2, 3)).f64(37.5).done()
        val r = Br(b)
        assertEquals(44, r.u8())
        assertEquals(-2, r.u32())
        assertEquals("Café ✓", r.str())
        assertArrayEquals(byteArrayOf(1, 2, 3), r.bytes())
        assertEquals(37.5, java.lang.Double.longBitsToDouble(r.i64()), 0.0)
        assertEquals(9, Br(b, 5).u32()) // from offset 5: the string's length in UTF-8 bytes
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun apiOnFrameAnswersOnlyItsOwnPendingRequests() {
        val pending = Api::class.java.getDeclaredField("pending").apply { isAccessible = true }
            .get(Api) as MutableMap<Int, CompletableDeferred<ByteArray>>
        val ok = CompletableDeferred<ByteArray>().also { pending[901] = it }
        val failed = CompletableDeferred<ByteArray>().also { pending[902] = it }
        fun result(id: Int, error: String? = null, tag: Int = 7, first: Int = 0) =
            Bw().u8(first).u8(tag).apply { if (error == null) u8(0).bytes(byteArrayOf(9)) else u8(1).str(error) }
                .u32(0).u32(0).u32(0).u32(0).u32(id).done()
        Api.onFrame(result(901, tag = 8))
        Api.onFrame(result(901, first = 1))
        Api.onFrame(result(999))
        Api.onFrame(byteArrayOf(0))
        assertFalse(ok.isCompleted)
        Api.onFrame(result(901))
        assertArrayEquals(byteArrayOf(9), ok.getCompleted())
        Api.onFrame(result(902, error = "No such procedure: x"))
        assertEquals("No such procedure: x", (failed.getCompletionExceptionOrNull() as ApiException).message)
        assertTrue(pending.isEmpty())
    }

    @Test fun firstSyncRemembersAnOldReceiptAndAnnouncesOnlyNewOnes() {
        serve()
        val identity = backend.newIdentity()
        val cart = backend.carts.getValue(identity)
        cart.lastReceipt = ShopBackend.ReceiptRecord(5, "OLD123", mission.name, 129, 1, 0, "paid", "Visa", 1, emptyList())
        val prefs = app.getSharedPreferences("smartbag", Context.MODE_PRIVATE)
        prefs.edit().putString("stdb_token", identity).commit()
        shopping()
        assertNull(model.paid)
        assertEquals(5L, prefs.getLong("seen_order", -1))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .none { it.extras.getString("android.title")?.startsWith("Paid") == true })
        cart.lastReceipt = ShopBackend.ReceiptRecord(6, "NEW456", mission.name, 219, 1, 0, "paid", "Visa", 1, emptyList())
        fix(mission.lat + 0.0002, mission.lng)
        settle { model.paid?.code == "NEW456" }
        assertEquals(6L, prefs.getLong("seen_order", -1))
    }

    @Test fun bagLinkReassemblesLinesAndSendsTwentyByteChunks() {
        grantAll()
        shadowOf(bluetooth!!).setEnabled(true)
        bag.advertise()
        val lines = mutableListOf<String>()
        val link = BagLink(app, { lines += it }) {}
        link.connect()
        val main = shadowOf(Looper.getMainLooper())
        settle { bag.gatt != null && shadowOf(bag.gatt).isConnected }
        main.idle()
        bag.notify("+1001@A", "1\r\n\r\n+1002", "@B2\n-10", "03")
        main.idle()
        assertEquals(listOf("+1001@A1", "+1002@B2"), lines)
        main.idleFor(Duration.ofMillis(299))
        bag.notify("@C3")
        main.idleFor(Duration.ofMillis(299))
        assertEquals(2, lines.size) // the fragment waits while packets keep coming
        main.idleFor(Duration.ofMillis(2))
        assertEquals("-1003@C3", lines.last())
        link.send("x".repeat(45))
        main.idle()
        assertEquals(listOf(20, 20, 6), bag.written.map { it.size })
    }

    @Test fun phoneLocationTakesTheFirstFixThenSharperOrMuchNewerOnes() {
        val taken = mutableListOf<Location>()
        val phone = PhoneLocation(app) { taken += it }
        fun at(t: Long, acc: Float) = Location("gps").apply { time = t; accuracy = acc }
        phone.onLocationChanged(at(100_000, 20f))
        phone.onLocationChanged(at(110_000, 30f)) // newer but worse: dropped
        phone.onLocationChanged(at(90_000, 20f)) // older but as sharp: taken
        phone.onLocationChanged(at(111_000, 50f)) // over 20 s newer than the kept fix: taken
        assertEquals(listOf(100_000L, 90_000L, 111_000L), taken.map { it.time })
    }

    @Test fun onlyEnterAndExitMapToAGeofenceAction() {
        assertEquals(listOf("enter", "exit", null, null), listOf(1, 2, 4, 0).map { NotifyRules.geofenceAction(it) })
    }
}
