/*
 * Exception type that carries only a message string.
 */
package space.mana.smartbag

open class ApiException(message: String) : Exception(message)
