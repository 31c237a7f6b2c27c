/*
 * Shows raw expiry digits with a slash after the first two, leaving the stored text unchanged, and
 * maps cursor offsets between the raw and slashed forms so the cursor and selection line up.
 */
package space.mana.smartbag

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** As you type "MM/YY", auto-inserts the "/". */
object ExpiryTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val masked = if (raw.length > 2) raw.take(2) + "/" + raw.drop(2) else raw
        return TransformedText(
            AnnotatedString(masked),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) =
                    if (offset > 2 && raw.length > 2) offset + 1 else offset
                // Example: raw "1225" shows "12/25"; display offset 4 maps back to 3, while
                // offsets up to 2 pass through, capped at the raw length.
                override fun transformedToOriginal(offset: Int) =
                    if (offset > 2 && raw.length > 2) offset - 1 else offset.coerceAtMost(raw.length)
            },
        )
    }
}
