/*
 * Keeps one flag, whether the overlay is enabled at the next launch, in a private
 * SharedPreferences file. Each call opens that file through EOSSDK.GetApplicationContext().
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The overlay's settings that last across launches, in the app's SharedPreferences.
 */
final class EOSPreferences {
	static final String PREFS_FILENAME = "EOS_OverlayPreferences";
	static final String EnabledForNextLaunchKey = "EnabledForNextLaunch";

	private static SharedPreferences Preferences()
	{
		return EOSSDK.GetApplicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	static boolean GetEnabledForNextLaunch()
	{
		// A flag that was never written reads as true.
		return Preferences().getBoolean(EnabledForNextLaunchKey, true);
	}

	static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		// apply writes to disk in the background, but later reads in this process see the new
		// value at once.
		Preferences().edit().putBoolean(EnabledForNextLaunchKey, bIsEnabled).apply();
	}
}
