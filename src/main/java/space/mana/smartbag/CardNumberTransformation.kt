/*
 * Reformats the typed card digits into spaced groups using Cards.grouped, and maps cursor offsets
 * between the raw digits and the spaced text so the cursor and selection stay on the right digit.
 */
package space.mana.smartbag

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows the card number in brand-aware digit groups as the user types. */
object CardNumberTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val formatted = Cards.grouped(raw)
        // Offset map: original digit index -> transformed index (spaces inserted).
        val o2t = IntArray(raw.length + 1)
        var o = 0
        var t = 0
        // Each non-space character records its transformed index for the next raw digit. For
        // example, "42424" becomes "4242 4", so raw digit 4 maps to index 5.
        for (ch in formatted) {
            if (ch != ' ') {
                o2t[o] = t
                o++
            }
            t++
        }
        // The end-of-text offset maps to the full formatted length.
        o2t[raw.length] = formatted.length

        return TransformedText(
            AnnotatedString(formatted),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int =
                    o2t[offset.coerceIn(0, raw.length)]

                // Count the digits shown before the transformed offset.
                override fun transformedToOriginal(offset: Int): Int =
                    formatted.substring(0, offset.coerceIn(0, formatted.length)).count { it != ' ' }
            }
        )
    }
}
