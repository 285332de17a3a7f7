/*
 * Static entry point that forwards overlay webview requests, addressed by an instance id and a
 * browser id, to one shared EOSOverlayWidgetManager. Each forwarding method wraps the two ids in a
 * new EOSOverlayId first. It also keeps a valid-domain list, passes the next-launch flag to
 * EOSPreferences, and declares native callbacks for script calls, load results, status changes and
 * script results.
 */
package com.evrivel.mobile.eossdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EOSOverlay {
	/**
	 * Starts empty, and SetValidDomains never stores null, so GetValidDomains never returns null.
	 */
	private static List<String> ValidDomains = Collections.emptyList();
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	public static List<String> GetValidDomains()
	{
		return ValidDomains;
	}

	/**
	 * A null DisplaySettings is replaced by defaults; returns false when no browser is registered
	 * under these ids.
	 */
	public static boolean SetDisplaySettings(long InstanceId, long BrowserId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		return WidgetManager.SetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId), DisplaySettings);
	}

	/**
	 * Returns null when no browser is registered under these ids.
	 */
	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long InstanceId, long BrowserId)
	{
		return WidgetManager.GetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId));
	}

	/**
	 * Runs later on the UI thread, and any browser already open under the same ids is closed and
	 * replaced.
	 */
	public static void LoadURL(long InstanceId, long BrowserId, String URL, String[] Cookies, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		WidgetManager.LoadURL(new EOSOverlayId(InstanceId, BrowserId), URL, Cookies, Javascript, DisplaySettings);
	}

	public static void EndWebview(long InstanceId, long BrowserId, long TabId)
	{
		WidgetManager.EndWebview(new EOSOverlayId(InstanceId, BrowserId), TabId);
	}

	public static void EvaluateJS(long InstanceId, long BrowserId, long RequestId, String Javascript)
	{
		WidgetManager.EvaluateJS(new EOSOverlayId(InstanceId, BrowserId), RequestId, Javascript);
	}

	public static void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long CallbackId, boolean IsSuccess)
	{
		WidgetManager.InvokeJavascriptCallback(ArgumentsString, InstanceId, CallbackId, IsSuccess);
	}

	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	public static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		EOSPreferences.SetEnabledForNextLaunch(bIsEnabled);
	}

	/**
	 * Returns NaN when no browser is registered under these ids.
	 */
	public static float GetDPIScale(long InstanceId, long BrowserId)
	{
		return  WidgetManager.GetDPIScale(new EOSOverlayId(InstanceId, BrowserId));
	}

	public static void SetValidDomains(String[] Domains)
	{
		// Arrays.asList wraps the given array without copying, so later writes to it show in the
		// list.
		ValidDomains = Domains != null ? Arrays.asList(Domains) : Collections.emptyList();
	}

	public enum BrowserStatus
	{
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}
	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JSONString);
	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean IsSuccess);
	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);
	public static native void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String ResultString);
}
