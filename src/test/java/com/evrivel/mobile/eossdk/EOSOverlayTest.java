/*
 * Runs EOSOverlay and EOSOverlayBrowser inside a Robolectric-built GodotApp and drives the WebView
 * by hand. The tests call the WebViewClient's callbacks themselves, then compare
 * ShadowEOSOverlay.calls with what each step should report; each entry is a string made of a call
 * name, the instance, the browser and values. launchGame clears that list and the valid domains
 * before each test, and frame and webView find the newest overlay in the activity's content view.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syvora.game.GodotApp;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnevik.device.AndroidKeyStoreStandIn;
import org.obnevik.device.ShadowEOSOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayTest {
    private static final String PAGE = "https://overlay.example.com/home";
    private static long instance = 100;

    private GodotApp app;
    private long id;

    @Before
    public void launchGame() {
        // Added before the activity is built, because GodotApp.onCreate runs EOSSDK.init during
        // setup.
        Security.addProvider(new AndroidKeyStoreStandIn());
        app = Robolectric.buildActivity(GodotApp.class).setup().get();
        ShadowEOSOverlay.calls.clear();
        // Reset before each test; only the link test sets a list of its own.
        EOSOverlay.SetValidDomains(null);
        // The manager outlives a test here, so each test takes ids of its own.
        id = ++instance;
    }

    /** The overlay frame last added over the activity: the WebView, then the close button. */
    private FrameLayout frame() {
        ViewGroup content = app.findViewById(android.R.id.content);
        // The last child is the newest overlay, because EOSOverlayBrowser adds its frame with
        // addContentView.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView webView() {
        return (WebView) frame().getChildAt(0);
    }

    private String pageCall(String json) throws Exception {
        // Robolectric's shadow keeps the object registered with addJavascriptInterface, here the
        // private Bridge.
        Object bridge = shadowOf(webView()).getJavascriptInterface(EOSOverlayBrowser.JavascriptInterfaceName);
        Method call = bridge.getClass().getMethod("ExecuteJavascriptFunction", String.class);
        // Bridge is a private inner class, so even its public method needs setAccessible before
        // invoke.
        call.setAccessible(true);
        call.invoke(bridge, json);
        // The bridge's call is the last one recorded; the text from its first { onward is the
        // page's JSON with CallbackId added.
        String last = ShadowEOSOverlay.calls.get(ShadowEOSOverlay.calls.size() - 1);
        return last.substring(last.indexOf('{'));
    }

    @Test
    public void loadUrlShowsThePageAndReportsTheLoad() {
        // Null display settings still let the frame fill the parent, as the width check below
        // shows.
        EOSOverlay.LoadURL(id, 1, PAGE, new String[] {"session=s1"}, "init();", null);
        // The shadow WebView does not run the page lifecycle, so start and finish are driven here
        // in the order a real load has.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), PAGE, null);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), PAGE);

        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame().getLayoutParams().width);
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("session=s1"));
        // The script given to LoadURL runs once the page finishes.
        assertEquals("init();", shadowOf(webView()).getLastEvaluatedJavascript());
        // BEGIN_LOAD comes from onPageStarted, then END_LOAD and OnLoadURL true from
        // onPageFinished, in that order.
        assertEquals(Arrays.asList("OnBrowserStatusChange " + id + " 1 BEGIN_LOAD",
                "OnBrowserStatusChange " + id + " 1 END_LOAD", "OnLoadURL " + id + " 1 true"), ShadowEOSOverlay.calls);
    }

    @Test
    public void loadErrorsAndCrashesAreReported() {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        // A host-lookup failure; request() marks every request as main-frame, so it counts as a
        // page failure.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        };
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request(PAGE), error);
        // The onPageFinished after the error must add nothing, because LoadFailed blocks END_LOAD
        // and a second OnLoadURL.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), PAGE);

        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // true means the loss was handled. The browser reports CRASHED and is unregistered, and
        // its EndWebview(false) adds no CLOSED.
        assertTrue(shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), crash));

        assertEquals(Arrays.asList("OnBrowserStatusChange " + id + " 1 LOAD_ERROR", "OnLoadURL " + id + " 1 false",
                "OnBrowserStatusChange " + id + " 1 CRASHED"), ShadowEOSOverlay.calls);
        assertNull(EOSOverlay.WidgetManager.FindBrowser(new EOSOverlayId(id, 1)));
    }

    @Test
    public void evaluateJsReportsItsResult() {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        // The shadow keeps the result callback, which the test then fires with "2" as the script's
        // result.
        EOSOverlay.EvaluateJS(id, 1, 9, "1 + 1");

        assertEquals("1 + 1", shadowOf(webView()).getLastEvaluatedJavascript());
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // The reported line carries the instance, browser 1, request id 9 and the result 2.
        assertEquals(Collections.singletonList("OnEvaluateJavascriptResult " + id + " 1 9 2"), ShadowEOSOverlay.calls);
    }

    @Test
    public void pageCallsReachTheNativeSideAndGetOneAnswer() throws Exception {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        // The page sends only Function; the bridge adds CallbackId before the native side sees the
        // call.
        JSONObject call = new JSONObject(pageCall("{\"Function\":\"buy\"}"));
        long callbackId = call.getLong("CallbackId");
        assertEquals("buy", call.getString("Function"));

        // The answer for that id returns to the page as one call of window.EOSOverlayCallback,
        // with the arguments quoted as a JS string.
        EOSOverlay.InvokeJavascriptCallback("[\"ok\"]", id, callbackId, true);
        assertEquals("window.EOSOverlayCallback(" + callbackId + ", true, \"[\\\"ok\\\"]\");",
                shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void displaySettingsMoveSizeAndHideTheOverlay() {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
        settings.X = 10;
        settings.Y = 20;
        settings.Width = 300;
        settings.Height = 200;
        settings.Visible = false;

        // true means browser 1 was found; its layout and visibility change before the call
        // returns.
        assertTrue(EOSOverlay.SetDisplaySettings(id, 1, settings));
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) frame().getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(layout.leftMargin, layout.topMargin, layout.width, layout.height));
        assertEquals(View.GONE, frame().getVisibility());
        // The browser keeps the caller's object itself, so later changes to it show through
        // GetDisplaySettings.
        assertSame(settings, EOSOverlay.GetDisplaySettings(id, 1));
        assertEquals(app.getResources().getDisplayMetrics().density, EOSOverlay.GetDPIScale(id, 1), 0);
        // An unknown browser gives NaN for the scale and false for the settings.
        assertTrue(Float.isNaN(EOSOverlay.GetDPIScale(id, 2)));
        assertFalse(EOSOverlay.SetDisplaySettings(id, 2, settings));
    }

    @Test
    public void endWebviewAndTheCloseButtonRemoveTheBrowser() {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        FrameLayout shown = frame();
        WebView first = webView();
        // An end from the native side removes the frame, destroys the WebView and unregisters the
        // browser, with no CLOSED report.
        EOSOverlay.EndWebview(id, 1, 0);
        assertNull(shown.getParent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNull(EOSOverlay.WidgetManager.FindBrowser(new EOSOverlayId(id, 1)));
        assertTrue(ShadowEOSOverlay.calls.isEmpty());

        EOSOverlay.LoadURL(id, 2, PAGE, null, null, null);
        // Child 1 of the frame is the close button.
        Button close = (Button) frame().getChildAt(1);
        assertEquals("Close", close.getText().toString());
        // A user close unregisters browser 2 and reports CLOSED for it exactly once.
        close.performClick();
        assertNull(EOSOverlay.WidgetManager.FindBrowser(new EOSOverlayId(id, 2)));
        assertEquals(Collections.singletonList("OnBrowserStatusChange " + id + " 2 CLOSED"), ShadowEOSOverlay.calls);
    }

    @Test
    public void linksOutsideTheValidDomainsOpenInTheDevicesBrowser() {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        // Set after LoadURL: the client reads the list at each navigation, not when it is created.
        EOSOverlay.SetValidDomains(new String[] {"example.com"});

        // false: a subdomain of example.com loads in the WebView.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://shop.example.com/a")));
        // true: the WebView skips the URL and an ACTION_VIEW intent with it is started instead.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://elsewhere.test/b")));
        assertEquals("https://elsewhere.test/b", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void enabledForNextLaunchIsKeptUntilSet() {
        // With nothing stored yet, the flag reads as enabled.
        assertTrue(EOSOverlay.GetEnabledForNextLaunch());
        EOSOverlay.SetEnabledForNextLaunch(false);
        // Stored as a boolean under its key in the overlay preferences file.
        assertEquals(Boolean.FALSE, app.getSharedPreferences(EOSPreferences.PREFS_FILENAME, 0).getAll().get(EOSPreferences.EnabledForNextLaunchKey));
        assertFalse(EOSOverlay.GetEnabledForNextLaunch());
    }

    @Test
    public void managerRefusesStaleForeignAndDuplicateCallbacksAndReplacesABrowser() throws Exception {
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        WebView first = webView();
        // A second LoadURL for the same ids destroys the first WebView and registers a new browser
        // in its place.
        EOSOverlay.LoadURL(id, 1, PAGE, null, null, null);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(first != webView() && EOSOverlay.WidgetManager.FindBrowser(new EOSOverlayId(id, 1)) != null);

        // Even empty JSON from the page gets a CallbackId.
        long callbackId = new JSONObject(pageCall("{}")).getLong("CallbackId");
        // marker becomes the last evaluated script, so if either answer below reached the page,
        // the last script would be the callback call instead.
        EOSOverlay.EvaluateJS(id, 1, 1, "marker");
        EOSOverlay.InvokeJavascriptCallback("[]", id + 1000, callbackId, true);
        EOSOverlay.InvokeJavascriptCallback("[]", id, callbackId, true);
        // Neither the answer for another instance nor the one that follows reached the page.
        assertEquals("marker", shadowOf(webView()).getLastEvaluatedJavascript());

        ShadowEOSOverlay.calls.clear();
        // With the id already stored for browser 1, a call sent under the same id records nothing
        // on the native side.
        assertTrue(EOSOverlay.WidgetManager.StoreOverlayIdForCallback(new EOSOverlayId(id, 1), 424242));
        EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(new EOSOverlayId(id, 1), 424242, "{}");
        assertTrue(ShadowEOSOverlay.calls.isEmpty());
    }

    /**
     * Every request is a main-frame GET with a gesture, so onReceivedError treats it as a page
     * failure.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
