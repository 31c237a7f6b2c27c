/*
 * Holds permission grant flags. ready checks only nearby and location, so notifications,
 * approximate, background and asked never change it.
 */
package space.mana.smartbag

/**
 * Runtime permission state. [ready] is true once both nearby devices and
 * location are granted.
 */
internal data class Perms(
    val nearby: Boolean,
    val location: Boolean,
    val notifications: Boolean,
    val asked: Boolean,
    /** Approximate (not precise) location granted. */
    val approximate: Boolean = false,
    /** Whether the system will still show the permission prompt. */
    val canAskAgain: Boolean = true,
    /** Background location granted. */
    val background: Boolean = false,
) {
    /**
     * For example, nearby=true with location=false gives false.
     */
    val ready: Boolean get() = nearby && location
}
