/*
 * Fixed text sizes in sp, from display down to caption.
 */
package space.mana.smartbag

import androidx.compose.ui.unit.sp

/** Type ramp. */
object Type {
    val display = 34.sp
    val title = 24.sp
    val body = 16.sp
    val caption = 13.sp
}
