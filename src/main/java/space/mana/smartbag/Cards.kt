/*
 * Validates and formats card input. The brand is detected from the leading digits and then sets
 * the allowed length, the security-code length and the display grouping. The error methods return
 * a message, or null when the input passes.
 */
package space.mana.smartbag

/**
 * Pure card-entry helpers -- formatting, brand detection and per-brand validation.
 */
object Cards {

    fun brand(n: String): String {
        val p2 = n.take(2).toIntOrNull() ?: -1
        // The 2-series Mastercard range needs four digits, so shorter input gives -1 here.
        val p4 = if (n.length >= 4) n.take(4).toInt() else -1
        // The first matching prefix wins. For example, "2300" falls in 2221..2720 and is treated
        // as Mastercard.
        return when {
            n.startsWith("4") -> "Visa"
            p2 in 51..55 || (p4 in 2221..2720) -> "Mastercard"
            n.startsWith("34") || n.startsWith("37") -> "Amex"
            n.startsWith("6011") || n.startsWith("65") -> "Discover"
            else -> "Card"
        }
    }

    /** Valid PAN lengths per brand. */
    private fun lengths(brand: String): IntRange = when (brand) {
        "Amex" -> 15..15
        "Visa" -> 13..19
        "Mastercard" -> 16..16
        "Discover" -> 16..19
        else -> 12..19
    }

    fun maxLength(brand: String) = lengths(brand).last

    fun cvcLength(brand: String) = if (brand == "Amex") 4 else 3

    /** Group sizes used for display: Amex 4-6-5, everything else 4-4-4-4-3. */
    fun groups(brand: String): List<Int> =
        if (brand == "Amex") listOf(4, 6, 5) else listOf(4, 4, 4, 4, 3)

    /** Luhn (mod-10) checksum. */
    fun luhn(n: String): Boolean {
        if (n.isEmpty()) return false
        var sum = 0
        var alt = false
        // Every second digit from the right is doubled and reduced by 9 when it is above 9. For
        // example, "79" gives 9 + (14 - 9) = 14, which fails because it is not a multiple of 10.
        for (ch in n.reversed()) {
            var d = ch - '0'
            if (alt) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            alt = !alt
        }
        return sum % 10 == 0
    }

    fun numberError(n: String): String? {
        if (n.isEmpty()) return "Enter the card number."
        val range = lengths(brand(n))
        // A number fails when its length is outside the detected brand's range or when its
        // checksum fails.
        return if (n.length !in range || !luhn(n)) "Check the card number." else null
    }

    /** Returns (month, year) from MMYY, or null. */
    fun expiry(s: String): Pair<Int, Int>? {
        if (s.length != 4) return null
        val m = s.take(2).toInt()
        var y = s.takeLast(2).toInt()
        // Two-digit years are always read as 20YY.
        y += 2000
        if (m !in 1..12) return null
        return m to y
    }

    fun expiryError(s: String, nowYear: Int, nowMonth: Int): String? {
        if (s.isEmpty()) return "Enter the expiry date."
        val (m, y) = expiry(s) ?: return "Check the expiry date."
        // A card is valid through its expiry month, so the current month still passes.
        if (y < nowYear || (y == nowYear && m < nowMonth)) return "This card has expired."
        if (y > nowYear + 25) return "Check the expiry date."
        return null
    }

    fun cvcError(c: String, brand: String): String? =
        if (c.length != cvcLength(brand)) "Check the security code." else null

    /** Format a digit string into brand-aware groups separated by spaces. */
    fun grouped(n: String): String {
        val sb = StringBuilder()
        var i = 0
        for (g in groups(brand(n))) {
            if (i >= n.length) break
            if (sb.isNotEmpty()) sb.append(' ')
            // The last group may be partial. For example, 17 digits under 4-4-4-4-3 end with a
            // one-digit group.
            sb.append(n, i, minOf(n.length, i + g))
            i += g
        }
        return sb.toString()
    }

    fun digits(s: String) = s.filter { it in '0'..'9' }
}
