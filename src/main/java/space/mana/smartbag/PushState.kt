/*
 * Holds server push support, registration status and a preferences string.
 */
package space.mana.smartbag

data class PushState(
    val serverPush: Boolean,
    val registered: Boolean,
    val prefs: String,
)
