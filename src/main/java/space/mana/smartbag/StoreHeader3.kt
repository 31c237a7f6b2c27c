package space.mana.smartbag

// No-op callback used by the store header.
private val StoreHeaderNoOp: () -> Unit = {}
