package space.mana.smartbag

/** A nearby bag seen during a BLE scan. */
data class FoundBag(val address: String, val bleName: String, val rssi: Int, val seenAt: Long)
