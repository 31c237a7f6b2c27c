/*
 * Closed set of states; Connecting and Connected carry a device name, Problem a user-facing
 * message.
 */
package space.mana.smartbag

/** Bag link states. */
sealed class BagState {
    object Off : BagState()
    object Searching : BagState()
    data class Connecting(val name: String) : BagState()
    data class Connected(val name: String) : BagState()
    data class Problem(val message: String) : BagState()
}
