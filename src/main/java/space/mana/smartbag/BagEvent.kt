/*
 * Value record of an op string, sku, optional uid and quantity.
 */
package space.mana.smartbag

data class BagEvent(val op: String, val sku: String, val uid: String?, val qty: Int)
