/*
 * THE START, not a test: runs SmartBag the way its host here, Robolectric, runs an app. It creates
 * the app through its manifest (SmartBagApp, MainActivity with the permissions granted, the
 * WatchService that MainActivity starts), with the backend replacement (ShopBackend) listening on
 * loopback and the stand-in bag (StandInBag) in range, feeds one location fix inside a store of
 * stubs/shop-data.json, lets the app settle, then prints the texts the screen shows and writes a
 * PNG screenshot of it. Run by the README's start command (surefire runs it by name only).
 */
package space.mana.smartbag.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import space.mana.smartbag.BagState
import space.mana.smartbag.MainActivity
import space.mana.smartbag.SmartBagApp
import space.mana.smartbag.StoreState
import space.mana.smartbag.WatchService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val backend = ShopBackend().start()
        try {
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            val locations = app.getSystemService(LocationManager::class.java)
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
            StandInBag(app).advertise()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(app).nextStartedService?.let {
                    Robolectric.buildService(WatchService::class.java, it).create().startCommand(0, 1)
                }
                val store = backend.stores.first()
                val main = shadowOf(Looper.getMainLooper())
                main.idleFor(Duration.ofSeconds(3))
                shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = store.lat; longitude = store.lng; accuracy = 5f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                val shop = (app as SmartBagApp).shop
                val deadline = System.currentTimeMillis() + 15_000
                while (System.currentTimeMillis() < deadline &&
                    (shop.store !is StoreState.InStore || shop.bag !is BagState.Connected || shop.payment.isEmpty())) {
                    main.idle(); Thread.sleep(20)
                }
                compose.waitForIdle()
                println("── SmartBag shows ──")
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ")) }
                scenario.onActivity { a ->
                    val view = a.window.decorView
                    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    PixelCopy.request(a.window, shot, {}, Handler(Looper.getMainLooper()))
                    main.idle()
                    val file = File("target/smartbag-start.png").absoluteFile
                    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("── Screenshot: $file ──")
                }
            }
        } finally {
            backend.stop()
        }
    }
}
