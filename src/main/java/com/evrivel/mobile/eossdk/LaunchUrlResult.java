/*
 * Value is the ordinal, so the order of the constants is the numbering the native side receives:
 * INVALID_URL is 1 and GENERIC_EXCEPTION is 5.
 */
package com.evrivel.mobile.eossdk;

/**
 * The results of PrewarmURL and LaunchURL, handed to the native side as numbers: SUCCESS is 0.
 */
public enum LaunchUrlResult {
	SUCCESS,
	INVALID_URL,
	CUSTOM_TAB_EXCEPTION,
	RESOLVE_ACTIVITY_EXCEPTION,
	ACTIVITY_NOT_FOUND_EXCEPTION,
	GENERIC_EXCEPTION;

	public int Value()
	{
		return ordinal();
	}
}
