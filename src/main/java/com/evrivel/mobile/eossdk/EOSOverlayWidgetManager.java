package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public final class EOSOverlayWidgetManager {
	/**
	 * Concurrent maps are needed because entries are read on the caller's thread (display
	 * settings, DPI scale) and changed inside tasks on the UI thread.
	 */
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	/** Stores the pairing of overlay id and callback id in map. */
	public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long CallbackId) {
		// Returns false if the callback id is already pending. The earlier pairing is kept and not
		// overwritten.
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	/** Returns the EOSOverlayId corresponding to the given callback id, or null if no such id exists. */
	public EOSOverlayId RetrieveOverlayIdForCallback(long CallbackId) {
		// Removing rather than reading makes each callback id single-use: a second retrieval for
		// the same id returns null.
		return CallbackBrowsers.remove(CallbackId);
	}

	/** Tries to find the browser with the given id in the browser map. */
	public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId){
		return Browsers.get(OverlayId);
	}

	/** Registers a newly created EOSOverlayBrowser to the widget manager's internal map, keyed under its overlay id. */
	public boolean RegisterBrowser(EOSOverlayBrowser Browser, EOSOverlayId OverlayId) {
		// Returns false if the id is already registered, leaving the existing browser in place.
		return Browsers.putIfAbsent(OverlayId, Browser) == null;
	}

	/** Unregisters an EOSOverlayBrowser from the widget manager's internal map. */
	public boolean UnregisterBrowser(EOSOverlayBrowser Browser) {
		// Removes by key, so whatever browser is currently stored under this browser's OverlayId
		// is dropped, even if it is a different instance.
		return Browsers.remove(Browser.OverlayId) != null;
	}

	public long GetNextJavascriptCallbackId() {
		// Ids start at 0 and rise by one per call (0, 1, 2, ...), unique across threads.
		return NextJavascriptCallbackId.getAndIncrement();
	}

	/**
	 * Calls the JavaScript function object specified by the user using the
	 * serialized string ready to be deserialized.
	 *
	 *        @param OverlayId The id of the browser being accessed
	 *        @param CallbackId The id of the callback used by JavaScript to recognize response
	 *        @param JSONString A Serialized JSON string to call the JavaScript function
	 */
	public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String JSONString) {
		// For a duplicate callback id, the native side is never told about the function call.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId)) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}

		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, JSONString);
	}

	public void LoadURL(EOSOverlayId OverlayId, String URL, String[] Cookies, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings) {
		if (DisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
		}

		// The same settings object goes to both the browser constructor and its LoadURL call.
		EOSOverlayWebviewDisplaySettings FinalDisplaySettings = DisplaySettings != null ? DisplaySettings : new EOSOverlayWebviewDisplaySettings();

		// Creation and loading happen later on the UI thread, so LoadURL returns before the
		// browser exists. Nothing calls get(), so an exception thrown inside stays held by the
		// task.
		FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
			EOSOverlayBrowser NewBrowser = NewBrowser(OverlayId, URL, Javascript, FinalDisplaySettings);
			NewBrowser.LoadURL(URL, Cookies, FinalDisplaySettings);
			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	private EOSOverlayBrowser NewBrowser(EOSOverlayId OverlayId, String URL, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings){
		//If a browser is already open for this overlay id, close it and open the new one
		EOSOverlayBrowser ExistingBrowser = FindBrowser(OverlayId);
		if (ExistingBrowser != null){
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(URL));
			// The old browser is ended and unregistered first, so the putIfAbsent in
			// RegisterBrowser can succeed for the same id.
			ExistingBrowser.EndWebview(false);
			UnregisterBrowser(ExistingBrowser);
		}

		EOSOverlayBrowser NewBrowser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, Javascript, DisplaySettings);

		boolean created = RegisterBrowser(NewBrowser, OverlayId);
		if(!created){
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}
		return NewBrowser;
	}

	/**
	 * Ends the webview of the browser with the given overlay ID and unregisters the browser
	 *
	 * @param OverlayId Overlay ID we're looking for.
	 * @param TabId Ignored on android
	 */
	public void EndWebview(final EOSOverlayId OverlayId, long TabId) {
		FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
				return null;
			}
			Browser.EndWebview( false);
			UnregisterBrowser(Browser);
			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	/**
	 * Sets the display settings for the given overlay Id
	 *
	 * @param OverlayId Overlay ID of the browser.
	 * @param DisplaySettings Display settings of the browser.
	 */
	public boolean SetDisplaySettings(EOSOverlayId OverlayId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// Unlike the other operations, this runs on the caller's thread, not the UI thread.
		if (DisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
			DisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}

		Browser.SetDisplaySettings(DisplaySettings);
		return true;
	}

	/**
	 * Gets the display settings for the given overlay Id
	 *
	 * @param OverlayId Overlay ID of the browser.
	 */
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			return null;
		}

		return Browser.GetDisplaySettings();
	}

	/**
	 * Evaluates JS String to be passed to the WebView.
	 *
	 * @param OverlayId Overlay ID we're looking for
	 * @param RequestId The ID the user set to recognize JS operation
	 * @param Javascript A String to be passed and evaluated by the webview
	 */
	public void EvaluateJS(final EOSOverlayId OverlayId, long RequestId, String Javascript) {
		// The Boolean result is never read; it only records the outcome inside the task.
		FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: "+ RequestId);
				return false;
			}
			return Browser.EvaluateJS(RequestId, true, Javascript);
		});

		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	public void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long CallbackId, boolean IsSuccess) {
		FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
			// The pairing is removed before the checks below, so a mismatch or a missing browser
			// still consumes the callback id.
			final EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
			if (OverlayId == null) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
				return false;
			}

			// A callback id belongs to exactly one instance. A different instance presenting it is
			// rejected, and the pairing is already gone.
			if (OverlayId.InstanceId != InstanceId) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
				return false;
			}

			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
				return false;
			}

			return Browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, IsSuccess);
		});

		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	/**
	 * Gets the DPI scale of the browser for the given overlay Id, or NaN if no such browser exists
	 * @param OverlayId The id of the browser being accessed
	 */
	public float GetDPIScale(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser != null) {
			return  Browser.GetDPIScale();
		}
		else {
			EOSLog.Overlay.Error("Failed to get DPI scale for " + OverlayId);
			// Callers must test with Float.isNaN, since NaN never compares equal to itself.
			return Float.NaN;
		}
	}
}
