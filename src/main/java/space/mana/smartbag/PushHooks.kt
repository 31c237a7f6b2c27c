/*
 * Push counts as available exactly when a token fetcher has been assigned.
 */
package space.mana.smartbag

/**
 * Hook a push-capable build assigns to fetch the current device push token.
 * Without a fetcher, push is reported as unavailable.
 */
object PushHooks {
    /**
     * Volatile, so an assignment made on one thread is seen when other threads read it.
     */
    @Volatile
    var tokenFetcher: ((token: (String) -> Unit) -> Unit)? = null

    val available: Boolean get() = tokenFetcher != null
}
