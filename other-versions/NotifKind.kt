/*
 * Defines the four user-switchable notification categories, pairing each stored preference key
 * with the Notify channel its posts use.
 */
package space.mana.smartbag

/** The four notification categories, each togglable on its own.
 *
 *  `key` is the value stored in the prefs. `channel` is the Android
 *  channel the notification goes to. */
enum class NotifKind(val key: String, val channel: String) {
    Trips("trips", Notify.CH_RECEIPTS),
    Store("store", Notify.CH_STORE),
    Bag("bag", Notify.CH_BAG),
    Security("security", Notify.CH_ACCOUNT),
}
