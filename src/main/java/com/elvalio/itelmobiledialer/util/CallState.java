/*
 * States that SIPProvider moves a call through: IDLE, CALLING, RINGING, then _200_OK once
 * answered.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
	IDLE, CALLING, RINGING, _200_OK
}
