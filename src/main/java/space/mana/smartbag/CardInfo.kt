/*
 * Holds one saved card and derives its display label and its two-digit month/year expiry text from
 * the stored fields.
 */
package space.mana.smartbag

import java.util.Locale

/** A saved card reference. */
data class CardInfo(
    val id: Long,
    val brand: String,
    val last4: String,
    val expMonth: Int,
    val expYear: Int,
    val nickname: String,
    val isDefault: Boolean,
) {
    val label: String
        get() = buildString {
            if (nickname.isNotEmpty()) append(nickname).append(' ')
            append(brand).append(" •••• ").append(last4)
        }

    /**
     * Example: month 3 and year 2027 give 03/27.
     */
    val expiry: String
        get() = "%02d/%02d".format(Locale.US, expMonth, expYear % 100)
}
