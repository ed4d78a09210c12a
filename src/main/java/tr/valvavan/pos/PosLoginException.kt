/*
 * Login failure that carries the server's error code, if any, and whether the user must supply a
 * business code.
 */
package tr.valvavan.pos

class PosLoginException(
    message: String,
    val code: String? = null,
    val requireBusinessCode: Boolean = false,
) : Exception(message)
