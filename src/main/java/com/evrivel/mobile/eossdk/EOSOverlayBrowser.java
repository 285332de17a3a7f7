/*
 * Builds and drives one overlay browser for EOSOverlay. The constructor puts the WebView and close
 * button in a FrameLayout over the activity, and LoadURL applies settings, sets cookies and loads
 * the page. The WebViewClient reports load progress, errors and crashes back through EOSOverlay.
 * Page calls come in through Bridge, get a callback id from EOSOverlay.WidgetManager and go on to
 * the native side; answers return through InvokeJavascriptCallback. EndWebview sets Ended once,
 * after which EvaluateJS refuses work and onPageFinished reports nothing.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One overlay: a WebView with a close button, added over the activity's content and placed by
 * its display settings. Every method but GetDisplaySettings, SetDisplaySettings and GetDPIScale
 * runs on the UI thread.
 */
public final class EOSOverlayBrowser {
	/** The name under which the page reaches the native side, as window.EOSOverlayBridge. */
	static final String JavascriptInterfaceName = "EOSOverlayBridge";
	/** The page's function that receives InvokeJavascriptCallback as (CallbackId, IsSuccess, Arguments). */
	static final String JavascriptCallbackFunction = "window.EOSOverlayCallback";

	public final EOSOverlayId OverlayId;
	private final Activity Activity;
	/**
	 * Script run after every successful page load; null or empty runs nothing.
	 */
	private final String Javascript;
	private final FrameLayout Frame;
	private final WebView WebView;
	/**
	 * volatile because GetDisplaySettings may read it off the UI thread while ApplyDisplaySettings
	 * writes it on the UI thread.
	 */
	private volatile EOSOverlayWebviewDisplaySettings DisplaySettings;
	/**
	 * Set by a main-frame error so that the onPageFinished which follows reports no success;
	 * cleared at each page start.
	 */
	private boolean LoadFailed;
	/**
	 * Once true it is never cleared, because the WebView has been destroyed and must not be used
	 * again.
	 */
	private boolean Ended;

	public EOSOverlayBrowser(Activity Activity, EOSOverlayId OverlayId, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		this.Activity = Activity;
		this.OverlayId = OverlayId;
		this.Javascript = Javascript;
		this.DisplaySettings = DisplaySettings;

		WebView = new WebView(Activity);
		// JavaScript must be on for the injected Javascript, EvaluateJS and the Bridge to do
		// anything.
		WebView.getSettings().setJavaScriptEnabled(true);
		WebView.setWebViewClient(new OverlayWebViewClient());
		WebView.addJavascriptInterface(new Bridge(), JavascriptInterfaceName);

		Button Close = new Button(Activity);
		Close.setText("Close");
		Close.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close_24px, 0, 0, 0);
		// The button ends the overlay as a user close, so the manager drops the browser and CLOSED
		// is reported.
		Close.setOnClickListener(View -> EndWebview(true));

		Frame = new FrameLayout(Activity);
		Frame.addView(WebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the WebView so it draws above it, in the top end corner; the tests find the
		// WebView at child 0 and the button at child 1.
		Frame.addView(Close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		// addContentView lays the frame over the activity's existing content, sized and offset by
		// the settings.
		Activity.addContentView(Frame, LayoutFor(DisplaySettings));
	}

	public void LoadURL(String URL, String[] Cookies, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL " + EOSLog.Redact(URL));
		// The settings passed with the URL replace those given to the constructor before the page
		// starts loading.
		ApplyDisplaySettings(DisplaySettings);
		if (Cookies != null)
		{
			CookieManager Manager = CookieManager.getInstance();
			for (String Cookie : Cookies)
			{
				// Each cookie string is set for the page's own URL, so it is sent with this load.
				Manager.setCookie(URL, Cookie);
			}
			// flush persists the cookies before the load begins.
			Manager.flush();
		}
		WebView.loadUrl(URL);
	}

	/** Removes the overlay and destroys its WebView. A user's close also unregisters it and reports CLOSED. */
	public void EndWebview(boolean ClosedByUser)
	{
		if (Ended)
		{
			return;
		}
		Ended = true;
		((ViewGroup) Frame.getParent()).removeView(Frame);
		WebView.destroy();
		// An end from the native side (ClosedByUser false) leaves unregistering and reporting to
		// the caller; onRenderProcessGone does both itself.
		if (ClosedByUser)
		{
			EOSOverlay.WidgetManager.UnregisterBrowser(this);
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.CLOSED);
		}
	}

	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// Posted because it changes views. On the UI thread, runOnUiThread runs it at once, so the
		// new settings are in place on return.
		Activity.runOnUiThread(() -> ApplyDisplaySettings(DisplaySettings));
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return DisplaySettings;
	}

	/** Runs Javascript in the page; with ReportResult its result goes to the native side. */
	public boolean EvaluateJS(long RequestId, boolean ReportResult, String Javascript)
	{
		if (Ended)
		{
			return false;
		}
		// When ReportResult is set, the callback receives the script's result as a JSON string
		// (for example "2" for 1 + 1) and passes it with RequestId to the native side.
		WebView.evaluateJavascript(Javascript, ReportResult
			? Result -> EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, Result)
			: null);
		return true;
	}

	/** Hands the native side's answer to the page's waiting callback; false when the page is gone. */
	public boolean InvokeJavascriptCallback(String ArgumentsString, long CallbackId, boolean IsSuccess)
	{
		// For ArgumentsString ["ok"], CallbackId 7 and success, this evaluates
		// window.EOSOverlayCallback(7, true, "[\"ok\"]"); quote turns the arguments into a JS
		// string literal. CallbackId fills the request id slot, which goes unused because no
		// result is reported.
		return EvaluateJS(CallbackId, false, JavascriptCallbackFunction + "(" + CallbackId + ", " + IsSuccess + ", " + JSONObject.quote(ArgumentsString) + ");");
	}

	public float GetDPIScale()
	{
		// Pixels per density-independent pixel, for example 2.0 on a 320 dpi screen.
		return Activity.getResources().getDisplayMetrics().density;
	}

	private void ApplyDisplaySettings(EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		this.DisplaySettings = DisplaySettings;
		Frame.setLayoutParams(LayoutFor(DisplaySettings));
		// GONE rather than INVISIBLE, so a hidden overlay takes no room in the layout.
		Frame.setVisibility(DisplaySettings.Visible ? View.VISIBLE : View.GONE);
	}

	private static FrameLayout.LayoutParams LayoutFor(EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// Width and Height may be MATCH_PARENT, as in the defaults. X and Y become left and top
		// margins, so with X 10 and Y 20 the frame starts 10 px from the left and 20 px from the
		// top.
		FrameLayout.LayoutParams Layout = new FrameLayout.LayoutParams(DisplaySettings.Width, DisplaySettings.Height);
		Layout.leftMargin = DisplaySettings.X;
		Layout.topMargin = DisplaySettings.Y;
		return Layout;
	}

	private void ReportStatus(EOSOverlay.BrowserStatus Status)
	{
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, Status);
	}

	/** The page's way to the native side: window.EOSOverlayBridge.ExecuteJavascriptFunction(JSON). */
	private final class Bridge {
		@JavascriptInterface
		public void ExecuteJavascriptFunction(String JSONString) throws JSONException
		{
			// @JavascriptInterface methods run on a WebView background thread, not the UI thread.
			long CallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
			// The fresh id is added to the page's JSON, so {"Function":"buy"} goes on as
			// {"Function":"buy","CallbackId":N}. Malformed JSON throws JSONException before
			// anything is sent.
			String WithCallbackId = new JSONObject(JSONString).put("CallbackId", CallbackId).toString();
			EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, WithCallbackId);
		}
	}

	private final class OverlayWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView View, WebResourceRequest Request)
		{
			// A host outside a non-empty list of valid domains opens in the device's browser.
			String Host = Request.getUrl().getHost();
			// An empty list lets every host load in the WebView, and so does a URL without a host;
			// returning false means the WebView loads it.
			if (EOSOverlay.GetValidDomains().isEmpty() || Host == null)
			{
				return false;
			}
			for (String Domain : EOSOverlay.GetValidDomains())
			{
				// Matches the domain itself or any subdomain. With example.com, shop.example.com
				// stays in the WebView, while notexample.com does not match because the dot is
				// required.
				if (Host.equalsIgnoreCase(Domain) || Host.endsWith("." + Domain))
				{
					return false;
				}
			}
			try
			{
				Activity.startActivity(new Intent(Intent.ACTION_VIEW, Request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch (ActivityNotFoundException Exception)
			{
				EOSLog.Overlay.Error(OverlayId + " No browser for " + EOSLog.Redact(Request.getUrl().toString()));
			}
			// true even when no browser was found, so the WebView never loads the outside URL.
			return true;
		}

		@Override
		public void onPageStarted(WebView View, String URL, android.graphics.Bitmap Favicon)
		{
			// A new load starts clean, so an error on the previous page does not suppress this
			// page's END_LOAD.
			LoadFailed = false;
			ReportStatus(EOSOverlay.BrowserStatus.BEGIN_LOAD);
		}

		@Override
		public void onPageFinished(WebView View, String URL)
		{
			// onPageFinished also comes after a failed main-frame load; LoadFailed keeps it from
			// reporting END_LOAD and success after onReceivedError has already reported the
			// failure.
			if (LoadFailed || Ended)
			{
				return;
			}
			ReportStatus(EOSOverlay.BrowserStatus.END_LOAD);
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
			if (Javascript != null && !Javascript.isEmpty())
			{
				// Request id -1, with the result not reported.
				EvaluateJS(-1, false, Javascript);
			}
		}

		@Override
		public void onReceivedError(WebView View, WebResourceRequest Request, WebResourceError Error)
		{
			// Errors for subresources such as images or scripts are ignored; only a failure of the
			// page itself counts as a failed load.
			if (Request.isForMainFrame())
			{
				LoadFailed = true;
				ReportStatus(EOSOverlay.BrowserStatus.LOAD_ERROR);
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView View, RenderProcessGoneDetail Detail)
		{
			// The WebView cannot be used again: it is removed and the native side is told.
			EndWebview(false);
			EOSOverlay.WidgetManager.UnregisterBrowser(EOSOverlayBrowser.this);
			ReportStatus(EOSOverlay.BrowserStatus.CRASHED);
			// true tells the WebView the app handled the lost renderer, so the app process is not
			// killed.
			return true;
		}
	}
}
