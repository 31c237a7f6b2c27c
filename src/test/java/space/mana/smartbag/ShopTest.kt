/*
 * Each test sets the app up with shopping() or launch() and then drives it through bag
 * notifications, long-clicks, location fixes or backend switches. It waits for a screen text or a
 * settle condition before asserting, because the backend answers over a socket and not inline.
 * Assertions check both sides: the Compose tree for what the user sees, and backend.calls,
 * backend.carts and bag.lines for what the app sent. backend.calls logs a procedure as soon as its
 * frame is read, even while the backend is silent.
 */
package space.mana.smartbag

import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Store detection, the cart, the demo walk-out, the walk-out receipt (with the walk-out line the bag gets) and the backend session, through the app's ShopModel and Api against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ShopTest : AppHarness() {

    @Test fun firstLoadSetsTheDemoPaymentAndAStaleIdentityIsReplacedOnce() {
        // The stale token has no cart in the backend, so its websocket-token request gets 401 and
        // the app has to take a new identity.
        app.getSharedPreferences("smartbag", Context.MODE_PRIVATE).edit().putString("stdb_token", "stale").commit()
        shopping()
        // The state read comes before the payment is set, and both come ahead of any other call.
        assertEquals(listOf("shop_state", "shop_set_payment"), backend.calls.take(2))
        val token = app.getSharedPreferences("smartbag", Context.MODE_PRIVATE).getString("stdb_token", null)
        assertNotEquals("stale", token)
        // getValue fails the test if the new token has no cart, and the payment text proves that
        // shop_set_payment reached that cart.
        assertEquals("Demo Visa •••• 4242", backend.carts.getValue(token!!).payment)
    }

    @Test fun aLostConnectionFailsThePendingCallAndTheNextCallReconnects() {
        shopping()
        backend.silent = true
        compose.onNodeWithText(bag.name).performTouchInput { longClick() }
        // A silent backend logs the call but returns before running it, so the cart stays empty
        // and the call stays pending.
        settle { backend.calls.lastOrNull() == "shop_bag_line" }
        backend.dropConnections()
        waitFor("Connection lost.")
        backend.silent = false
        compose.onNodeWithText(bag.name).performTouchInput { longClick() }
        // The count is one item, not two, because the first bag line never ran against the cart.
        waitFor("1 ITEM")
        // The error text must be gone once a later call succeeds.
        assertEquals(0, compose.onAllNodesWithTextCount("Connection lost."))
    }

    @Test fun storeHeaderFollowsLocationAndTheBackend() {
        launch(serving = false, locationOn = false)
        waitFor("LOCATION IS OFF")
        compose.onNodeWithText("Open settings").performClick()
        scenario!!.onActivity { a ->
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)
        }
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fixIn(mission)
        // Location is on and a fix has come in, but nothing serves yet, so the header shows the
        // offline state instead of the store.
        waitFor("Can't reach SmartBag")
        compose.onNodeWithText("OFFLINE").assertExists()
        serve()
        compose.onNodeWithText("Try again").performClick()
        waitFor("YOU'RE SHOPPING AT")
        compose.onNodeWithText(mission.name).assertExists()
        compose.onNodeWithText(mission.address).assertExists()
        fix(37.7810, -122.4236) // a few blocks north of Hayes Valley
        waitFor("NOT IN A SMARTBAG STORE")
        // 489 m is the backend's rounded great-circle distance to the nearest store, which is
        // shown even when the fix is outside every store's radius.
        compose.onNodeWithText("Nearest: SmartBag Hayes Valley · 489 m").assertExists()
    }

    @Test fun cartShowsPricedLinesUnsoldItemsWithRemoveCountAndTotal() {
        shopping()
        compose.onNodeWithText("Fill your bag, then just walk out").assertExists()
        bag.notify("+1001@A1\n+1016@B2\n")
        // Both lines arrive in one packet, and the count sums every item's quantity, so the unsold
        // 1016 counts even though it has no price.
        waitFor("2 ITEMS")
        compose.onNodeWithText("Bananas 1 kg").assertExists()
        compose.onNodeWithText("1 × $1.29").assertExists()
        compose.onNodeWithText("Item 1016").assertExists()
        compose.onNodeWithText("Not sold here · won't be charged").assertExists()
        compose.onNodeWithText("Just walk out").assertExists()
        compose.onNodeWithText("We'll charge Demo Visa •••• 4242 when you leave ${mission.name}. " +
            "Items this store doesn't sell aren't charged.").assertExists()
        compose.onNodeWithText("Remove").performClick()
        waitFor("1 ITEM")
        assertTrue("shop_remove" in backend.calls)
        assertEquals(0, compose.onAllNodesWithTextCount("Item 1016"))
        assertEquals(3, compose.onAllNodesWithText("$1.29").fetchSemanticsNodes().size) // line, tally, bar
    }

    @Test fun walkingOutWithItemsEndsOnAPaidReceipt() {
        shopping()
        // Two packets of one line each, so each line arrives as its own TX notification.
        bag.notify("+1001@A1\n", "+1002@A2\n")
        waitFor("2 ITEMS")
        compose.onNodeWithText(mission.name).performTouchInput { longClick() }
        waitFor("Paid as you left ${mission.name}")
        // The backend's locate needs two fixes outside the store to check out, because the first
        // only marks the cart as leaving; the one subtracted is the fix that placed the cart in
        // the store.
        assertEquals(2, backend.calls.count { it == "shop_locate" } - 1)
        val r = model.paid!!
        // $3.48 covers both items at this store; with bananas at $1.29, the second item accounts
        // for $2.19.
        compose.onNodeWithText("$3.48").assertExists()
        compose.onNodeWithText(r.code).assertExists()
        compose.onNodeWithContentDescription("Exit pass ${r.code}").assertExists()
        compose.onNodeWithText("Whole milk 1 L").assertExists()
        // The app writes the outcome to the bag over RX, using the same receipt code the screen
        // shows.
        settle { bag.lines.lastOrNull() == "PAID ${r.code}" }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getString("android.title") == "Paid $3.48 at ${mission.name}"
        })
        compose.onNodeWithText("Done").performClick()
        // Checkout clears the cart's store, so the header returns to not-in-store.
        waitFor("NOT IN A SMARTBAG STORE")
    }

    @Test fun walkingOutWithoutAPaymentMethodEndsOnPaymentDue() {
        shopping()
        // An empty payment makes checkout record the receipt as due instead of paid.
        backend.carts.values.single().payment = ""
        bag.notify("+1001@A1\n")
        waitFor("1 ITEM")
        compose.onNodeWithText(mission.name).performTouchInput { longClick() }
        waitFor("You left ${mission.name}. Payment due")
        compose.onNodeWithText("Bananas 1 kg").assertExists()
        // A due walk-out sends DUE with the receipt code, where a paid one sends PAID.
        settle { bag.lines.lastOrNull() == "DUE ${model.paid!!.code}" }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any {
            it.extras.getString("android.title") == "$1.29 due at ${mission.name}"
        })
    }
}
