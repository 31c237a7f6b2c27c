/*
 * Sealed set of store states, so a when over it can be exhaustive; Away's nearest name and
 * distance may be null.
 */
package space.mana.smartbag

sealed class StoreState {
    object NoLocation : StoreState()
    object Locating : StoreState()
    data class InStore(val id: String, val name: String, val address: String, val leaving: Boolean) : StoreState()
    data class Away(val nearestName: String?, val nearestDistance: Int?) : StoreState()
    data class Offline(val message: String) : StoreState()
}
