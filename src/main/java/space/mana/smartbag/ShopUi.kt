package space.mana.smartbag

/**
 * Everything the views render.
 */
data class ShopUi(
    val bag: BagState,
    val store: StoreState,
    val payment: String,
    val total: Int,
    val count: Int,
    val lines: List<Line>,
    val paid: Receipt?,
    val flash: Pair<String, Int>?,
    val syncError: String?,
    val lastTrip: Receipt? = null,
    val noBag: Boolean = false,
    val noCard: Boolean = false,
    val budget: Int = 0,
    val recs: List<Recommendation> = emptyList(),
    val summary: TripSummary? = null,
    val editable: Boolean = false,
    val editingPreview: String? = null,
)
