/*
 * Top-level helpers that read or replace the value of Compose MutableState holders for a
 * notifications toggle and text, a Receipt, and several sheet text fields; each is a single get or
 * set of state.value.
 */
package space.mana.smartbag

import androidx.compose.runtime.MutableState

private fun readNotificationsToggle(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting value triggers recomposition of composables that read this state.
 */
internal fun writeNotificationsToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotificationsText(state: MutableState<String>): String = state.value

/**
 * Replaces the whole Receipt reference instead of changing it in place.
 */
private fun setMainTabsReceipt(state: MutableState<Receipt>, receipt: Receipt) {
    state.value = receipt
}

private fun setBagSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setBagSheetInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSignOutSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDeleteSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stores the value as given, with no check against the delete sheet text.
 */
private fun setDeleteSheetConfirm(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setNotificationsText(state: MutableState<String>, value: String) {
    state.value = value
}
