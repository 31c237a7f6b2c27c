/*
 * Holds the app behind runtime permissions, then starts location tracking, WatchService and the
 * bag link, and shows either the Welcome screen or the Shop screen. The Compose content reads
 * granted, so when the permission callback sets it, the screen switches without recreating the
 * activity. A grant runs startLocation and then connectBag. connectBag may go through the
 * Bluetooth-enable prompt, and that prompt's result decides whether to connect. Shared state lives
 * in the ShopModel held by the application object, not in the activity.
 */
package space.mana.smartbag

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so flipping it makes the setContent block recompose and swap screens.
     */
    private var granted by mutableStateOf(false)

    /**
     * The result map is ignored and permissions() is checked again, so a refused notification
     * permission does not keep the user on Welcome.
     */
    private val permissionAsk = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        granted = hasPermissions()
        if (granted) {
            startLocation()
            connectBag()
        }
    }

    /** Result of the Bluetooth-enable prompt — connect only if Bluetooth is now on. */
    private val bluetoothAsk = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // If the user declines, nothing connects here; the Shop screen's onConnect can call
        // connectBag again later.
        if (model.link.isEnabled) model.link.connect()
    }

    /**
     * A getter, so every access reads the application's current instance; the cast requires the
     * app's application class to be SmartBagApp.
     */
    private val model: ShopModel get() = (application as SmartBagApp).shop

    /**
     * POST_NOTIFICATIONS exists only from API 33, so it is added to the request only there and is
     * never part of hasPermissions.
     */
    private fun askList(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) permissions() + Manifest.permission.POST_NOTIFICATIONS
        else permissions()

    /**
     * The Bluetooth scan and connect runtime permissions exist from Android 12 (S), so older
     * versions ask for location only.
     */
    private fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        else arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

    /**
     * Every listed permission must be granted. For example, coarse location granted but fine
     * location denied returns false and keeps Welcome showing.
     */
    private fun hasPermissions(): Boolean =
        permissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun startLocation() {
        // Needs location services on, not just the app's permission.
        if (!model.location.enabled) model.locationUnavailable()
        // A missing location service is only reported and start() still runs; PhoneLocation.start
        // returns early when already running, so repeated calls do not register twice.
        model.location.start()
        // Started on every call to this method, including each onResume.
        WatchService.start(this)
    }

    /**
     * Connect the bag link. Without Bluetooth hardware, connect() is called
     * directly; if Bluetooth is off we ask for it first.
     */
    private fun connectBag() {
        if (!model.link.hasBluetooth) {
            model.link.connect()
            return
        }
        if (!model.link.isEnabled) {
            try {
                // launch can throw, for example when nothing handles the intent, and the catch
                // below then connects without the prompt.
                bluetoothAsk.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (_: Exception) {
                // The prompt couldn't be shown; connect anyway.
                model.link.connect()
            }
        } else {
            model.link.connect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Read before setContent so the first composition already shows the right screen when
        // permissions were granted on an earlier run.
        granted = hasPermissions()

        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Accent,
                    background = Bg,
                    onBackground = Ink,
                    surface = Color.White,
                    onSurface = Ink,
                )
            ) {
                if (!granted) {
                    Welcome { permissionAsk.launch(askList()) }
                } else {
                    Shop(
                        m = model,
                        onConnect = { connectBag() },
                        onLocationSettings = {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        },
                    )
                }
            }
        }

        // Only on a fresh start; after recreation, such as rotation, the link is not reconnected
        // here, while onResume still calls startLocation.
        if (granted && savedInstanceState == null) {
            startLocation()
            connectBag()
        }
    }

    override fun onResume() {
        super.onResume()
        // Before permissions are granted nothing starts; the permission callback does the first
        // start.
        if (granted) {
            // Nudge the resolver if location just came on while we were away.
            if (model.location.enabled && model.store is StoreState.NoLocation) {
                model.refreshStore()
            }
            startLocation()
        }
    }
}
