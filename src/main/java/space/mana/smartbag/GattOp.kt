/*
 * Names GATT steps as values; the two argument-free steps print as fixed upper-case labels.
 */
package space.mana.smartbag

/** A GATT primitive. */
sealed class GattOp {
    object Discover : GattOp() {
        override fun toString() = "DISCOVER"
    }
    data class Read(val char: String) : GattOp()
    data class Write(val text: String) : GattOp()
    data class Notify(val char: String) : GattOp()
    object Mtu : GattOp() {
        override fun toString() = "MTU"
    }
}
