/*
 * Record of a paired bag.
 */
package space.mana.smartbag

data class BagInfo(val id: Long, val bagId: String, val name: String, val pairedMicros: Long) {
  /**
   * True only for the literal id "DEMO".
   */
  val isDemo: Boolean get() = bagId == "DEMO"
}
