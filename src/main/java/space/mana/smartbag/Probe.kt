/*
 * Describes one BLE device: address, name, connection state, hello text, error and hello count.
 */
package space.mana.smartbag

data class Probe(
    val address: String,
    val bleName: String,
    val connected: Boolean = false,
    val hello: String? = null,
    val error: String? = null,
    val helloCount: Int = 0,
)
