/*
 * The stages of the browser login that EOSSDK keeps in mLoginState.
 */
package com.evrivel.mobile.eossdk;

public enum LoginState {
	NONE,
	IN_PROGRESS,
	COMPLETED,
	CANCELED
}
