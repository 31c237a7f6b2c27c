/*
 * Keeps one on/off switch per notification category in the app's private preferences, defaulting
 * to on, and reports them to the UI and the server.
 */
package space.mana.smartbag

import android.content.Context

/** On-device notification prefs, one switch per category, on by default. */
class NotifPrefs(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("smartbag", Context.MODE_PRIVATE)

    /**
     * The key is "notif_" plus the category key, e.g. "notif_trips"; an absent key reads as on.
     */
    fun on(k: NotifKind): Boolean = prefs.getBoolean("notif_${k.key}", true)
    fun set(k: NotifKind, on: Boolean) { prefs.edit().putBoolean("notif_${k.key}", on).apply() }

    /** The enabled categories among Trips and Security, as comma-separated keys. */
    fun serverPrefs(): String =
        listOf(NotifKind.Trips, NotifKind.Security).filter { on(it) }.joinToString(",") { it.key }

    fun all(): Map<NotifKind, Boolean> = NotifKind.values().associateWith { on(it) }
}
