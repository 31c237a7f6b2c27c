package space.mana.smartbag

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Phone location from the GPS and network providers; each fix that is better
 * than the current one is passed to [onFix].
 */
class PhoneLocation(ctx: Context, private val onFix: (Location) -> Unit) : LocationListener {

    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var running = false
    /**
     * Most recently accepted fix; it is kept across stop() and start(), so a later fix is compared
     * with it.
     */
    private var best: Location? = null

    /** Whether the device has location services switched on *at all*. */
    val enabled: Boolean
        get() = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * Updates are asked for every 3 s or 5 m and delivered on the main looper, so onFix runs on
     * the main thread.
     */
    fun start() {
        if (running) return
        running = true

        // Seed from the last known fix, then request updates.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Providers absent on the device are skipped; a missing permission throws and is
            // swallowed per provider.
            if (p !in lm.allProviders) continue
            try {
                lm.getLastKnownLocation(p)?.let { consider(it) }
                lm.requestLocationUpdates(p, 3_000L, 5f, this, Looper.getMainLooper())
            } catch (_: Exception) {}
        }
    }

    fun stop() {
        // Cleared before removal so a failing removeUpdates still allows a later start().
        running = false
        try { lm.removeUpdates(this) } catch (_: Exception) {}
    }

    /** Take the fix if there's none yet, or it's much newer, or at least as accurate. */
    private fun consider(l: Location) {
        val cur = best
        // Either condition is enough: a fix 25 s newer but worse accuracy is taken, as is an older
        // but sharper one.
        if (cur == null
            || l.time - cur.time > 20_000            // more than 20s newer
            || l.accuracy <= cur.accuracy            // or at least as accurate
        ) {
            best = l
            onFix(l)
        }
    }

    override fun onLocationChanged(location: Location) = consider(location)

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
