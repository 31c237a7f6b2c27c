/*
 * Groups a list of recommended items with the source and note describing them.
 */
package space.mana.smartbag

data class Recommendations(val source: String, val note: String, val items: List<Recommendation>)
