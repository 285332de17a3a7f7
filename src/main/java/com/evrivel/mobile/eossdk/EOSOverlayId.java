/*
 * Pairs an instance id and a browser id as a value key. equals and hashCode compare both fields,
 * so a newly built id finds the browser registered under an equal one. toString gives the log
 * prefix, for example "[EOSOverlay 5:2]".
 */
package com.evrivel.mobile.eossdk;

/**
 * Names one overlay browser. Compared by value, since EOSOverlay builds a new id on every call.
 */
public final class EOSOverlayId {
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long InstanceId, long BrowserId)
	{
		this.InstanceId = InstanceId;
		this.BrowserId = BrowserId;
	}

	/** A log prefix for an instance whose browser is not known; callers append their text to it. */
	public static String UnknownBrowserIdString(long InstanceId)
	{
		return "[EOSOverlay " + InstanceId + ":?] ";
	}

	@Override
	public boolean equals(Object Other)
	{
		return Other instanceof EOSOverlayId
			&& ((EOSOverlayId) Other).InstanceId == InstanceId
			&& ((EOSOverlayId) Other).BrowserId == BrowserId;
	}

	@Override
	public int hashCode()
	{
		// 31 times the first hash plus the second, so swapped ids hash differently: (1,2) gives 33
		// and (2,1) gives 63.
		return 31 * Long.hashCode(InstanceId) + Long.hashCode(BrowserId);
	}

	@Override
	public String toString()
	{
		return "[EOSOverlay " + InstanceId + ":" + BrowserId + "]";
	}
}
