/*
 * Holds one compile-time flag, REKEY_LOST_SESSION, set to true.
 */
package space.mana.smartbag

object CartRules {
    const val REKEY_LOST_SESSION = true
}
