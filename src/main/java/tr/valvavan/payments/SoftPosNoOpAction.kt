/*
 * Defines a shared do-nothing callback that takes no arguments and returns Unit.
 */
package tr.valvavan.payments

internal val SoftPosNoOpAction: () -> Unit = {}
