/*
 * THE START, not a test: runs SmartBag the way its host here, Robolectric, runs an app. It creates
 * the app through its manifest (SmartBagApp, MainActivity with the permissions granted, the
 * WatchService that MainActivity starts), with the backend replacement (ShopBackend) listening on
 * loopback and the stand-in bag (StandInBag) in range, feeds one location fix inside a store of
 * stubs/shop-data.json, lets the app settle, then prints the texts the screen shows and writes a
 * PNG screenshot of it. Run by the README's start command (surefire runs it by name only).
 */
package space.mana.smartbag.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import space.mana.smartbag.AppHarness
import space.mana.smartbag.BagState
import space.mana.smartbag.StoreState
import space.mana.smartbag.WatchService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppHarness() {

    @Test fun start() {
        launch()
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(WatchService::class.java, it).create().startCommand(0, 1)
        }
        fixIn(backend.stores.first())
        settle { model.store is StoreState.InStore && model.bag is BagState.Connected && model.payment.isNotEmpty() }
        compose.waitForIdle()
        println("── SmartBag shows ──")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> println(n.config[SemanticsProperties.Text].joinToString(" ")) }
        scenario!!.onActivity { a ->
            val view = a.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(a.window, shot, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val file = File("target/smartbag-start.png").absoluteFile
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("── Screenshot: $file ──")
        }
    }
}
