/*
 * Five charge outcome constants: InvalidCharge, plus current and Previous variants of success and
 * failure.
 */
package com.nortetix.safetynet;

enum ChargeStatus
{
	InvalidCharge,
	PreviousSuccess,
	Success,
	PreviousFailure,
	Failure;
}
