/*
 * Runs as a foreground service that shows an ongoing notification with the shop's status line,
 * then starts shop.location. Foreground promotion comes first: if it throws, the service stops
 * itself, returns START_NOT_STICKY so it is not recreated, and never starts location. start()
 * sends the intent with an optional action and ignores launch failures.
 */
package space.mana.smartbag

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class WatchService : Service() {

    /**
     * Started, not bound: returning null rejects binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val shop = (application as SmartBagApp).shop
        val n = Notify.ongoing(this, shop.statusLine())
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Тип connectedDevice добавляется, только если выдано BLUETOOTH_CONNECT.
                val connectGranted = Build.VERSION.SDK_INT >= 31 &&
                    checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                // Below API 31 connectGranted is false, so only the location type is passed.
                val kind = if (connectGranted) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                } else ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                startForeground(Notify.ONGOING, n, kind)
            } else startForeground(Notify.ONGOING, n)
        } catch (e: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }
        shop.location.start()
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY
    }

    companion object {
        fun start(ctx: Context, action: String? = null) {
            val i = Intent(ctx, WatchService::class.java).setAction(action)
            try {
                ctx.startForegroundService(i)
            } catch (_: Exception) {
                // запуск из фона может быть запрещён
            }
        }
    }
}
