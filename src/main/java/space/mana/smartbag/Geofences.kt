/*
 * Registers OS geofences around nearby stores and keeps the store list and last result in the
 * "smartbag" preferences. save and cached round-trip the list as JSON, and register fences up to
 * twenty stores through one broadcast to GeofenceReceiver, storing success for ok. clear removes
 * the fences and the stored keys.
 */
package space.mana.smartbag

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import org.json.JSONArray
import org.json.JSONObject

/** OS-level "I'm near a store" wakeup: geofences on the nearby store list. */
object Geofences {

    private const val PREF = "geofence_stores"

    /** Background geofences need fine location AND, on Android 10+,
     *  ACCESS_BACKGROUND_LOCATION. */
    fun hasBackground(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < 29 ||
                ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)

    /**
     * Fixed request code 7 and the same receiver intent give the same PendingIntent on every call,
     * so removeGeofences matches what addGeofences registered; API 31+ needs it mutable so Play
     * services can add the event extras.
     */
    private fun intent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 7,
        Intent(ctx, GeofenceReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
    )

    /** Cache the stores (with their radius) across process death. */
    fun save(ctx: Context, stores: List<NearbyStore>) {
        val arr = JSONArray()
        stores.forEach { s ->
            arr.put(
                JSONObject()
                    .put("id", s.id).put("name", s.name)
                    .put("lat", s.lat).put("lng", s.lng).put("r", s.radiusM),
            )
        }
        ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE)
            .edit().putString(PREF, arr.toString()).apply()
    }

    /**
     * Any parse error or missing key gives an empty list rather than a partial one; with nothing
     * saved, the default "[]" also gives an empty list.
     */
    fun cached(ctx: Context): List<NearbyStore> = try {
        val arr = JSONArray(
            ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE)
                .getString(PREF, "[]"),
        )
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Only five values are stored, so the third and last constructor arguments come back
            // as "" and 0.
            NearbyStore(
                o.getString("id"), o.getString("name"), "",
                o.getDouble("lat"), o.getDouble("lng"), o.getInt("r"), 0,
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** @param stores what to fence (at most the first 20); defaults to the cache for a
     *  bare re-register. [onDone] reports the Play-services result.
     *  @return whether a registration attempt was actually made (prereq gates passed) */
    fun register(ctx: Context, stores: List<NearbyStore> = cached(ctx), onDone: ((Boolean) -> Unit)? = null): Boolean {
        // Returns false before touching Play services, and without calling onDone, when there is
        // nothing to fence or background location is not granted.
        if (stores.isEmpty() || !hasBackground(ctx)) return false
        // Request ids are store ids, and the radius goes through NotifyRules.radius rather than
        // radiusM.
        val fences = stores.take(20).map { s ->
            Geofence.Builder()
                .setRequestId(s.id)
                .setCircularRegion(s.lat, s.lng, NotifyRules.radius(s).toFloat())
                .setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT,
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
        }
        return try {
            val client = LocationServices.getGeofencingClient(ctx)
            val req = GeofencingRequest.Builder()
                // No initial trigger: only later enter/exit edges fire.
                .setInitialTrigger(0)
                .addGeofences(fences).build()
            // Remove-then-add replaces the previous set. The add runs once the remove completes,
            // even if the remove failed, and only the add's result is stored and reported.
            client.removeGeofences(intent(ctx))
                .continueWithTask { client.addGeofences(req, intent(ctx)) }
                .addOnCompleteListener { t ->
                setOk(ctx, t.isSuccessful)
                onDone?.invoke(t.isSuccessful)
            }
            // True only means an attempt started; the outcome arrives later through setOk and
            // onDone.
            true
        } catch (e: Exception) {
            // An exception during setup is recorded as not ok and reported at once.
            setOk(ctx, false)
            onDone?.invoke(false)
            false
        }
    }

    private fun setOk(ctx: Context, ok: Boolean) =
        ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE)
            .edit().putBoolean("geofences_ok", ok).apply()

    /** Last registration outcome (null = none recorded). */
    fun ok(ctx: Context): Boolean? =
        ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE).let {
            // contains separates a never-recorded outcome (null) from a recorded false.
            if (it.contains("geofences_ok")) it.getBoolean("geofences_ok", false) else null
        }

    fun clear(ctx: Context) {
        try {
            // A throwing removal is ignored, so the stored keys below are still cleared.
            LocationServices.getGeofencingClient(ctx).removeGeofences(intent(ctx))
        } catch (e: Exception) {
        }
        ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE).edit()
            .remove(PREF).remove("geofences_ok").apply()
    }

    /** Whether an account is stored. */
    fun signedIn(ctx: Context): Boolean =
        ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE).contains("account_v5")
}
