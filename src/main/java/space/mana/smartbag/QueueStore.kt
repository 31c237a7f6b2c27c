/*
 * Storage contract: load returns the saved JSON or null, and save takes a nullable string.
 */
package space.mana.smartbag

/** Persists the pending event queue as JSON. */
interface QueueStore {
    fun load(): String?
    fun save(json: String?)
}
