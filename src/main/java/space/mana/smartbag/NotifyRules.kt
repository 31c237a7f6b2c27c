/*
 * Holds notification decisions as pure functions over plain values. arrival returns the visit to
 * remember and whether to post: with visit "s1", entering "s2" in the background gives ("s2",
 * true), while re-reporting "s1" gives ("s1", false). radius adds 40 to a store's radius, so 100
 * becomes 140, and warnBag needs all four conditions at once.
 */
package space.mana.smartbag

import com.google.android.gms.location.Geofence

/**
 * The decisions, free of Android: plain values in, values out.
 */
object NotifyRules {

    /** The store to remember for this visit, and whether to post an arrival:
     *  only for a new store while the app is not in the foreground. Away
     *  clears the visit; any other state keeps it. */
    fun arrival(
        visit: String?,
        store: StoreState,
        foreground: Boolean,
    ): Pair<String?, Boolean> = when (store) {
        is StoreState.InStore ->
            if (store.id != visit) store.id to !foreground
            else visit to false
        is StoreState.Away -> null to false
        else -> visit to false
    }

    /** Only the enter and exit transitions map to an action. */
    fun geofenceAction(transition: Int): String? = when (transition) {
        // Any transition value other than these two maps to null.
        Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
        Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
        else -> null
    }

    /** The store's radius plus a 40 m margin. */
    fun radius(s: NearbyStore) = s.radiusM + 40

    /** Warn when the bag went quiet while inside a store with items, in the background. */
    fun warnBag(connected: Boolean, inStore: Boolean, count: Int, foreground: Boolean): Boolean =
        !connected && inStore && count > 0 && !foreground
}
