/*
 * Enumerates the steps Perms, Pair and Card, whose ordinals follow declaration order.
 */
package space.mana.smartbag

enum class Step { Perms, Pair, Card }
