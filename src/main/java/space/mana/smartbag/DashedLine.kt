/*
 * Draws one horizontal dashed line along the top edge of the drawing area, in Hair, with 10-pixel
 * dashes and 8-pixel gaps.
 */
package space.mana.smartbag

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope

private val DashedLine: DrawScope.() -> Unit = {
    drawLine(
        color = Hair,
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 2f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
    )
}
