/*
 * Holds one receipt line: sku, name, price and qty.
 */
package space.mana.smartbag

data class ReceiptLine(val sku: String, val name: String, val price: Int, val qty: Int)
