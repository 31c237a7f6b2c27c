package space.mana.smartbag

/** Result of handling a hardware event. */
data class HwEventResult(
    val status: String,
    val message: String,            // human-readable line
    val state: SessionState,        // resulting state
)
