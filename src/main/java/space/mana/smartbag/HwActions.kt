/*
 * Every method has an empty body, so implementers override only the actions they support.
 */
package space.mana.smartbag

/** Hardware diagnostics actions; every one defaults to a no-op. */
interface HwActions {
    fun simulate(action: String, label: String) {}
    fun hwSync() {}
    fun simulateCart(on: Boolean) {}
    fun hwStart() {}
    fun hwStop() {}
}
