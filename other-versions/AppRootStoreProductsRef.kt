/*
 * Hands a callback that takes a Recommendation list and a string straight to
 * AppActions.storeProducts.
 */
package space.mana.smartbag

internal class AppRootStoreProductsRef(val actions: AppActions) : (((List<Recommendation>, String?) -> Unit) -> Unit) {
    override operator fun invoke(done: (List<Recommendation>, String?) -> Unit) { actions.storeProducts(done) }
}
