package space.mana.smartbag

import androidx.compose.ui.graphics.Color

/** The app's color roles. */
internal data class Palette(
    val bg: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val hair: Color,
    val strong: Color,
    val coral: Color,
    val good: Color,
    val bad: Color,
    /** Color for content drawn on ink-colored backgrounds. */
    val onInk: Color,
    val dark: Boolean,
)
