/*
 * Builds the app's outline icons once, as shared ImageVectors, from SVG path strings. Each icon is
 * a 24-unit viewport drawn at 24dp. Every path is stroked in black with round caps and joins and a
 * 1.65 width, and no path is filled.
 */
package space.mana.smartbag

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Single-color mono icons: 24dp grid, 1.65 round strokes. */
object Glyph {

    /**
     * The name only labels the vector; every icon below is built when Glyph is first accessed and
     * is reused after that.
     */
    private fun icon(name: String, vararg d: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            // Each string becomes its own stroked path, so an icon with several strings draws
            // several independent outlines.
            d.forEach { path ->
                addPath(
                    pathData = addPathNodes(path),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.65f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    val nearby = icon("nearby", d = arrayOf("M7 7.5l10 9-5 4.5V3l5 4.5-10 9"))
    /**
     * Two paths: the pin outline, and a closed circle of radius 2.5 centred at 12,10, drawn as two
     * half-arcs.
     */
    val location =
        icon("location", d = arrayOf("M12 21s-6.5-5.8-6.5-11a6.5 6.5 0 0 1 13 0c0 5.2-6.5 11-6.5 11z", "M14.5 10a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0z"))
    val bell = icon("bell", d = arrayOf("M6 16.5V11a6 6 0 0 1 12 0v5.5l1.5 2h-15z", "M10 21h4"))
    val check = icon("check", d = arrayOf("M5 12.5l4.5 4.5L19 7.5"))
    val store = icon("store", d = arrayOf("M4.5 10.5V20h15v-9.5", "M3 10.5L5 4h14l2 6.5z", "M10 20v-5h4v5"))
    val receipt = icon("receipt", d = arrayOf("M6 3h12v18l-3-2-3 2-3-2-3 2z", "M9 8h6", "M9 12h6"))
    val chevron = icon("chevron", d = arrayOf("M10 6l6 6-6 6"))
    val back = icon("back", d = arrayOf("M14 6l-6 6 6 6"))
    val plus = icon("plus", d = arrayOf("M12 5v14", "M5 12h14"))
    val bag = icon("bag", d = arrayOf("M4.5 5h15l-.8 14.9a1.2 1.2 0 0 1-1.2 1.1H6.5a1.2 1.2 0 0 1-1.2-1.1z", "M10 8.5h4"))
    val card = icon("card", d = arrayOf("M5 6h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z", "M3 10h18", "M7 14.5h3"))
    val person = icon("person", d = arrayOf("M15.5 8a3.5 3.5 0 1 1-7 0a3.5 3.5 0 1 1 7 0z", "M5 20a7 7 0 0 1 14 0"))
}
