/*
 * Names the steps of a SoftPOS sale; tapAndSettle moves it from Processing to Success or Failed.
 */
package tr.valvavan.payments

enum class SoftPosPhase { Amount, WaitingTap, Processing, Success, Failed }
