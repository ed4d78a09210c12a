/*
 * Defines a shared do-nothing listener that ignores both its String and Double arguments.
 */
package tr.valvavan.payments

internal val SoftPosNoOpPaidListener: (String, Double) -> Unit = { _, _ -> }
