/*
 * Holds at most one composable sheet in Compose state, so composables that read content recompose
 * whenever show or hide swaps it.
 */
package space.mana.smartbag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One slot for a composable "sheet": `show` publishes the content, `hide` clears it.
 */
class Sheets {
    /**
     * The setter is private, so only show and hide change the slot, and a second show replaces the
     * first sheet.
     */
    var content: (@Composable () -> Unit)? by mutableStateOf(null); private set
    fun show(c: @Composable () -> Unit) { content = c }
    fun hide() { content = null }
}
