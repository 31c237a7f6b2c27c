/*
 * Turns a geofence broadcast into a watch start. Unparseable or error events are dropped,
 * NotifyRules maps the transition to an action, and the watch starts only if that gives an action
 * and an account is stored.
 */
package space.mana.smartbag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.GeofencingEvent

/** A tripped store geofence: start the watch with the transition's action.
 *  Not signed in or a bad event → ignore. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val ev = try {
            GeofencingEvent.fromIntent(intent)
        } catch (e: Exception) {
            null
        } ?: return
        if (ev.hasError()) return
        val action = NotifyRules.geofenceAction(ev.geofenceTransition) ?: return
        if (!Geofences.signedIn(ctx)) return
        WatchService.start(ctx, action)
    }
}
