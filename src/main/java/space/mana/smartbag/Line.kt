/*
 * Immutable cart entry: quantity, unit and line prices in cents, sold flag, add time.
 */
package space.mana.smartbag

data class Line(
    val sku: String,
    val name: String,
    val qty: Int,
    val priceCents: Int,
    val lineCents: Int,
    val sold: Boolean,
    val addedMicros: Long,
)
