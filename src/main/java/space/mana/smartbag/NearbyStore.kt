package space.mana.smartbag

/** One row of the nearby-store picker. distanceM is in meters. */
data class NearbyStore(
    val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val radiusM: Int,
    val distanceM: Int,
)
