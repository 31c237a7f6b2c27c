/*
 * Snapshot of the account, with the first name and default card derived from its fields.
 */
package space.mana.smartbag

// Sign-in, cards and paired bags of the current account.
data class AccountState(
  val signedIn: Boolean,
  val name: String,
  val email: String,
  val cards: List<CardInfo>,
  val bags: List<BagInfo>,
  val payment: String,
) {
  val firstName: String get() = name.trim().split(' ').firstOrNull() ?: ""
  /**
   * The first card flagged default wins; null when none is flagged.
   */
  val defaultCard: CardInfo? get() = cards.firstOrNull { it.isDefault }
}
