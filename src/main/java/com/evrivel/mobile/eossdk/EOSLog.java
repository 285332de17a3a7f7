/*
 * Logs SDK messages at info, warning or error level under the tag "EOSSDK." followed by the
 * constant's name, for example EOSSDK.Overlay; Redact trims URLs before they are logged.
 */
package com.evrivel.mobile.eossdk;

/**
 * The SDK's log categories, each written to android.util.Log under a tag of its own.
 */
public enum EOSLog {
	Overlay,
	Eos,
	EosInternal;

	public void Log(String Message)
	{
		android.util.Log.i(Tag(), Message);
	}

	public void Warning(String Message)
	{
		android.util.Log.w(Tag(), Message);
	}

	public void Error(String Message)
	{
		android.util.Log.e(Tag(), Message);
	}

	private String Tag()
	{
		return "EOSSDK." + name();
	}

	/**
	 * Keeps the address of a URL for a log line and hides its query and fragment, which may carry
	 * tokens.
	 */
	public static String Redact(String URL)
	{
		String Address = URL.split("[?#]", 2)[0];
		return Address.length() == URL.length() ? URL : Address + "?<redacted>";
	}
}
