/*
 * One pending bag event identified by sid and seq, with a label and a confidence.
 */
package space.mana.smartbag

data class QueuedEvent(val sid: String, val seq: Long, val action: String, val label: String, val confidence: Int)
