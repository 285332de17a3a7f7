/*
 * Tests EOSSDK's start, keychain, custom-tab and login handling under Robolectric. newProcess
 * resets the SDK's static state, launchGame builds GodotApp and idles the main looper, and
 * installBrowser registers a browser app with the package manager. redirect delivers a login
 * redirect through EOSAuthHandlerActivity. ShadowEOSSDK.authCalls records what reaches the native
 * login, so the login tests compare it with the redirect's URI.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.syvora.game.GodotApp;
import com.syvora.game.R;

import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnevik.device.AndroidKeyStoreStandIn;
import org.obnevik.device.ShadowEOSSDK;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest {
    private static final String LOGIN = "https://login.example.com/auth?client=1";
    private static final String BROWSER = "org.example.browser";

    private ActivityController<GodotApp> game;
    private GodotApp app;

    @Before
    public void newProcess() {
        // Added before any activity is built; the broken-keystore test then removes the provider
        // named AndroidKeyStore.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // The SDK's statics outlive a test here; on a device each start is a new process.
        ReflectionHelpers.setStaticField(EOSSDK.class, "sPackageNameToUse", null);
        ReflectionHelpers.setStaticField(EOSSDK.class, "mSharedPreferences", null);
        EOSSDK.mCustomTabsSession = null;
        EOSSDK.mCustomTabsIntent = null;
        EOSSDK.mLoginState = LoginState.NONE;
        EOSAuthHandlerActivity.ResetData();
        // Cleared so the redirect falls back to the launcher activity unless a login sets it
        // again.
        EOSAuthHandlerActivity.LaunchActivity = null;
        ShadowEOSSDK.authCalls.clear();
    }

    private void launchGame() {
        game = Robolectric.buildActivity(GodotApp.class).setup();
        app = game.get();
        // Idles the main looper so work posted during setup has run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** A browser app for http and https; with tabs, it also offers a custom-tabs service. */
    private static void installBrowser(String activity, boolean tabs) {
        ComponentName browser = new ComponentName(BROWSER, activity);
        packageManager().addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // An http/https ACTION_VIEW filter with BROWSABLE, so a browsable https intent resolves to
        // this activity.
        packageManager().addIntentFilterForActivity(browser, filter);
        if (tabs) {
            ComponentName service = new ComponentName(BROWSER, BROWSER + ".Tabs");
            packageManager().addServiceIfNotPresent(service);
            packageManager().addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
            Application application = RuntimeEnvironment.getApplication();
            // bindService then connects to this service and returns BrowserTabs' binder, so the
            // SDK gets a working custom-tabs connection.
            shadowOf(application).setComponentNameAndServiceForBindService(service, new BrowserTabs().onBind(null));
        }
    }

    /** The browser's redirect, as Android delivers it to the activity that the manifest names, which brings the game back. */
    private Intent redirect(String query) {
        // Built from the app's login scheme string, for example <scheme>://epic/auth?code=abc, and
        // marked browsable as a browser's redirect is.
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getString(R.string.eos_login_protocol_scheme) + "://epic/auth?" + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName handler = redirect.resolveActivity(app.getPackageManager());
        // Checks that the manifest routes the scheme to EOSAuthHandlerActivity.
        assertEquals(EOSAuthHandlerActivity.class.getName(), handler.getClassName());
        // Only create runs: onCreate stores the URI, starts the game activity and finishes.
        Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The handler must bring back GodotApp, whether it is named as the launching activity or
        // found as the launcher activity.
        assertEquals(GodotApp.class.getName(), back.getComponent().getClassName());
        return redirect;
    }

    @Test
    public void initBindsTheBrowsersTabsAndRegistersCallbacksOnce() {
        installBrowser(BROWSER + ".Main", true);
        launchGame();
        // A second init, after the one GodotApp.onCreate already ran.
        EOSSDK.init(app);

        assertTrue(shadowOf(app.getApplication()).getBoundServiceConnections().contains(EOSSDK.mConnection));
        assertNotNull(EOSSDK.mCustomTabsSession);
        List<?> callbacks = ReflectionHelpers.getField(app.getApplication(), "mActivityLifecycleCallbacks");
        // Registered once despite the two init calls.
        assertEquals(1, Collections.frequency(callbacks, EOSSDK.mActivityLifecycleCallbacks));
    }

    @Test
    public void initWithoutABrowserBindsNothing() {
        launchGame();
        assertTrue(shadowOf(app.getApplication()).getBoundServiceConnections().isEmpty());
        // With no custom-tabs session, PrewarmURL fails with CUSTOM_TAB_EXCEPTION, which is 2 on
        // the native side.
        assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(LOGIN));
    }

    @Test
    public void keychainKeepsValuesUntilReset() {
        launchGame();
        assertTrue(EOSSDK.Keychain_WriteValue("Token", "secret"));
        assertEquals("secret", EOSSDK.Keychain_ReadValue("Token"));
        // The preferences file must not hold the value as plain text.
        assertFalse(app.getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, 0).getAll().toString().contains("secret"));

        EOSSDK.resetKeychain();
        // A missing value reads as empty, not null.
        assertEquals("", EOSSDK.Keychain_ReadValue("Token"));
    }

    @Test
    public void brokenKeystoreLeavesTheGameRunningWithoutAKeychain() {
        // Removed before launch: the game still starts, keychain writes fail and reads give empty.
        Security.removeProvider("AndroidKeyStore");
        launchGame();
        assertFalse(EOSSDK.Keychain_WriteValue("Token", "secret"));
        assertEquals("", EOSSDK.Keychain_ReadValue("Token"));
    }

    @Test
    public void prewarmedUrlOpensInTheCustomTab() {
        installBrowser(BROWSER + ".Main", true);
        launchGame();

        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(LOGIN));
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LOGIN, opened.getDataString());
        // The session extra shows that LaunchURL used the prewarmed custom-tabs session.
        assertTrue(opened.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void launchUrlTakesHttpsAndNeedsABrowserHere() {
        launchGame();
        // Plain http is refused before any login starts, so the state stays NONE.
        assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example.com"));
        assertEquals(LoginState.NONE, EOSSDK.mLoginState);
        // With no browser installed, nothing resolves the https intent.
        assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN));

        installBrowser("com.android.internal.app.ForwardIntentToParent", false);
        // This registered activity resolves the intent, yet the launch reports
        // ACTIVITY_NOT_FOUND_EXCEPTION.
        assertEquals(LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN));
    }

    @Test
    public void loginRoundTripCallsAuthOnceWithTheRedirect() {
        installBrowser(BROWSER + ".Main", false);
        launchGame();
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN));
        assertEquals(LOGIN, shadowOf(app).getNextStartedActivity().getDataString());
        // The game leaves the foreground while the browser shows the page.
        game.pause().stop();

        Intent redirect = redirect("code=abc");
        // The resume on return hands the redirect to the native login; the extra pause and resume
        // must not hand it over again.
        game.restart().resume();
        game.pause().resume();

        // Exactly one auth call, carrying the full redirect URI.
        assertEquals(Arrays.asList(redirect.getDataString()), ShadowEOSSDK.authCalls);
    }

    @Test
    public void resumeWithoutTheRedirectCancelsOnlyALoginInProgress() {
        installBrowser(BROWSER + ".Main", false);
        launchGame();
        // With no login started, a resume sends nothing.
        game.pause().resume();
        assertTrue(ShadowEOSSDK.authCalls.isEmpty());

        EOSSDK.LaunchURL(LOGIN);
        // A resume during a login with no redirect cancels it; the second resume finds no login in
        // progress.
        game.pause().resume();
        game.pause().resume();
        // A cancel reaches the native side as auth?error=cancelled.
        assertEquals(Arrays.asList("auth?error=cancelled"), ShadowEOSSDK.authCalls);
    }

    @Test
    public void cachedLoginDataCompletesTheNextLaunchForAMinute() {
        installBrowser(BROWSER + ".Main", false);
        launchGame();
        Intent redirect = redirect("code=early");
        game.pause().resume();

        // LaunchURL completes the login with the stored redirect and opens no browser.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN));
        assertEquals(Arrays.asList(redirect.getDataString()), ShadowEOSSDK.authCalls);
        assertNull(shadowOf(app).getNextStartedActivity());

        redirect("code=late");
        game.pause().resume();
        // Back-dates AuthKeyTime by 60001 ms, one more than a minute, so the next LaunchURL treats
        // the stored data as too old and opens the browser.
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(new Date().getTime() - 60001));
        EOSSDK.LaunchURL(LOGIN);
        assertEquals(LOGIN, shadowOf(app).getNextStartedActivity().getDataString());
        // The late redirect is not handed over.
        assertEquals(1, ShadowEOSSDK.authCalls.size());
    }

    @Test
    public void salesMarketIsTheInstallerOrUnknown() {
        launchGame();
        // With no installer recorded, the result is Unknown.
        assertEquals("Unknown", EOSSDK.GetSalesMarketIdentifier());
        packageManager().setInstallSourceInfo(app.getPackageName(), "com.store", "com.store");
        // Otherwise it is the installing package's name.
        assertEquals("com.store", EOSSDK.GetSalesMarketIdentifier());
    }

    /** The browser's custom-tabs service: it accepts every session and prefetch. */
    private static final class BrowserTabs extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        /**
         * The features the tests do not use refuse or return nothing.
         */
        @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
    }
}
