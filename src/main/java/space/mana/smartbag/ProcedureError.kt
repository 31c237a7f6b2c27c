/*
 * An ApiException subtype that carries only a message.
 */
package space.mana.smartbag

class ProcedureError(message: String) : ApiException(message)
