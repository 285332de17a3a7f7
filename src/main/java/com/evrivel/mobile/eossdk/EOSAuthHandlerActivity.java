/*
 * Carries the login redirect to the rest of the SDK through static fields. onCreate stores the
 * redirect URI in LoginData and its arrival time in LoginDataTimestamp, starts LaunchActivity
 * again (or the app's launcher activity when none is set) and finishes. ResetData returns both
 * fields to their empty values, and the tests call it to start from a clean state.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Started by the browser's redirect to the login scheme. It hands the redirect over to EOSSDK,
 * brings back the activity that launched the login and finishes without being shown; that
 * activity's resume completes the login.
 */
public class EOSAuthHandlerActivity extends Activity {
	/** The redirect's whole URI, or "" when there is none. */
	public static String LoginData = "";
	/** When LoginData arrived, in milliseconds. */
	public static long LoginDataTimestamp = 0;
	public static String ClientId;
	/** The class name of the activity that launched the login. */
	public static String LaunchActivity;

	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri Data = getIntent().getData();
		// An intent without data leaves any earlier LoginData and timestamp in place.
		if (Data != null)
		{
			LoginData = Data.toString();
			// Milliseconds since the epoch; the tests show that stored data older than a minute no
			// longer completes a login.
			LoginDataTimestamp = new Date().getTime();
		}
		// Without a launching activity (the app was restarted) the app's launcher activity is
		// brought back instead.
		Intent Return = LaunchActivity != null
			? new Intent().setClassName(this, LaunchActivity)
			: getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (Return != null)
		{
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
			// instead of stacking a new copy on top of it.
			startActivity(Return.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		finish();
	}
}
