/*
 * Connects a native host to Android for browser-based login and device queries. init stores the
 * activity, opens an encrypted preferences keychain, binds a Custom Tabs service and registers
 * lifecycle callbacks. LaunchURL marks a login as in progress and either completes it from a
 * cached result younger than one minute or opens an https URL in a prepared Custom Tab or a plain
 * browser intent. When an activity resumes, login data left by EOSAuthHandlerActivity is copied
 * into the keychain and handed to the native auth method, or the login is reported as cancelled.
 * All state is static, so init must run before the other methods, which read mActivity, mContext
 * and mSharedPreferences.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK {
	static Activity mActivity;
	static Context mContext;
	static WebView loginWebView;
	/**
	 * LaunchURL sets IN_PROGRESS, and CompleteLogin and CancelLogin act only from IN_PROGRESS, so
	 * each launched login reaches auth at most once.
	 */
	static LoginState mLoginState = LoginState.NONE;
	public static String EOSUserAgent = "Unknown";
	/**
	 * Keychain key for the login payload; AuthKeyTime holds the millisecond timestamp that
	 * HasCachedLoginData checks for expiry.
	 */
	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";
	static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
	static CustomTabsIntent mCustomTabsIntent;
	static CustomTabsSession mCustomTabsSession;
	static CustomTabsClient mCustomTabsClient;
	/**
	 * Cached result of getPackageNameToUse; a null result is not kept, so the lookup runs again on
	 * the next call.
	 */
	private static String sPackageNameToUse;
	private static SharedPreferences mSharedPreferences = null;
	// Set while resetKeychain creates the keychain again, so that a second failure ends the reset.
	private static boolean mResettingKeychain = false;

	/**
	 * On connect it warms up the browser and opens the session that PrewarmURL needs. On
	 * disconnect it clears client, session and intent, so LaunchURL falls back to a plain browser
	 * intent.
	 */
	static final CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
		@Override
		public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
		{
			mCustomTabsClient = client;
			boolean warmedUp = mCustomTabsClient.warmup(0L);
			if (!warmedUp)
			{
				EOSLog.Eos.Warning("Custom Tab Client warmup failed");
			}
			EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
			// A null callback means no navigation events are received for this session.
			mCustomTabsSession = mCustomTabsClient.newSession(null);
			if (mCustomTabsSession == null)
			{
				EOSLog.Eos.Error("Custom Tab Session failed");
				return;
			}
			EOSLog.EosInternal.Log("Custom Tab Session successful");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			EOSLog.EosInternal.Log("Custom Tab service disconnected");
			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
		}
	};

	static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity)
		{
			// Caching first stamps any payload delivered while the app was away, so the freshness
			// check below counts it. Example: the user closes the browser without signing in,
			// nothing is cached, and CancelLogin sends the cancellation string.
			if (!EOSAuthHandlerActivity.LoginData.isEmpty())
			{
				CacheLoginData();
			}
			if (!HasCachedLoginData())
			{
				CancelLogin();
			}
			else
			{
				switch (mLoginState)
				{
					case NONE:
						break;
					case IN_PROGRESS:
						CompleteLogin(GetCachedLoginData());
						// Clearing after completion stops the same payload from being replayed by
						// a later resume or LaunchURL.
						ResetCachedLoginData();
						break;
					default:
						EOSLog.EosInternal.Error("Unhandled case: unknown login state");
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) { /* Empty */ }

		@Override
		public void onActivityStopped(Activity activity) { /* Empty */ }

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* Empty */ }

		@Override
		public void onActivityDestroyed(Activity activity) { /* Empty */ }
	};

	/**
	 * Must run before any other method. Unregistering before registering means a second init call
	 * does not deliver each lifecycle event twice.
	 */
	public static void init(Activity applicationActivity)
	{
		mActivity = applicationActivity;
		mContext = mActivity.getApplicationContext();
		createKeychain();
		initCustomTabClient();
		Application application = mActivity.getApplication();
		if (application != null)
		{
			application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
			application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		}
		// login may have happened during the activity creation
		if (!EOSAuthHandlerActivity.LoginData.isEmpty())
			CacheLoginData();
	}

	/**
	 * Clears the preferences file that backs the encrypted keychain, which drops every stored
	 * entry, then builds the keychain again. Needs mContext, so init must have run.
	 */
	public static void resetKeychain()
	{
		SharedPreferences.Editor edit = GetApplicationContext().getSharedPreferences(KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE).edit();
		edit.clear();
		edit.apply();
		mResettingKeychain = true;
		createKeychain();
		mResettingKeychain = false;
	}

	/**
	 * Names are encrypted with AES256-SIV, which is deterministic, so a given key name always maps
	 * to the same stored entry; values use AES256-GCM under a master key from the Android
	 * Keystore. If creation fails, mSharedPreferences keeps its earlier value, which is null on
	 * first use.
	 */
	public static void createKeychain()
	{
		try
		{
			mSharedPreferences = EncryptedSharedPreferences.create(
				KEYCHAIN_PREFS_FILENAME,
				MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
				mActivity,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		}
		catch(Exception exception)
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: Failed to create: " + exception.getMessage());
			// The keychain is cleared and creation is tried again, once.
			if (!mResettingKeychain)
				resetKeychain();
		}
	}

	public static void setUserAgent(String eosUserAgent)
	{
		EOSUserAgent = eosUserAgent;
	}

	/**
	 * Stores the client id for the auth handler and always reports the options as valid.
	 */
	public static boolean verifyPlatformsOptions(String clientId)
	{
		EOSAuthHandlerActivity.ClientId = clientId;
		return true; //no complains regarding the options submitted yet
	}

	public static int getDeviceOrientation()
	{
		// Returns the Configuration orientation constant of the current activity.
		return mActivity.getResources().getConfiguration().orientation;
	}

	/**
	 * Clearing the handler's data afterwards stops the next resume from caching and re-stamping
	 * the same payload.
	 */
	static void CacheLoginData()
	{
		Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
		Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
		EOSAuthHandlerActivity.ResetData();
	}

	/**
	 * A missing or empty timestamp means no data. Example: stored 1000 and now 61001 give a delta
	 * of 60001, so the data is cleared and false is returned; a delta of exactly 60000 still
	 * counts as valid.
	 */
	static boolean HasCachedLoginData()
	{
		String keyTimeString = Keychain_ReadValue(AuthKeyTime);
		if (keyTimeString == null || keyTimeString.isEmpty())
		{
			return false;
		}
		long now = new Date().getTime();
		long keyTime = Long.parseLong(keyTimeString);
		long delta = now - keyTime;
		// cached login data expires after one minute
		if (delta > 60000)
		{
			ResetCachedLoginData();
			return false;
		}
		return true;
	}

	static String GetCachedLoginData()
	{
		return Keychain_ReadValue(AuthKey);
	}

	/**
	 * Writes empty strings rather than removing the keys; HasCachedLoginData treats an empty
	 * timestamp as no cached data.
	 */
	static void ResetCachedLoginData()
	{
		Keychain_WriteValue(AuthKey, "");
		Keychain_WriteValue(AuthKeyTime, "");
	}
	static void CompleteLogin(String data)
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.COMPLETED;
			auth(data);
		}
	}

	static void CancelLogin()
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.CANCELED;
			// Cancellation reaches native code in the same query-string style as a real result.
			auth("auth?error=cancelled");
		}
	}

	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the installing package name, or "Unknown" when none can be found.
	 */
	public static String GetSalesMarketIdentifier()
	{
		return GetInstallerSourceName();
	}

	private static String GetInstallerInternalName()
	{
		// getInstallSourceInfo exists from API 30, where the older getInstallerPackageName is
		// deprecated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30
			return GetInstallerPackageNameApi30();
		}
		else
		{
			return GetInstallerPackageNameApiBefore30();
		}
	}

	private static String GetInstallerPackageNameApi30()
	{
		try {
			InstallSourceInfo InstallerInfo = mContext.getPackageManager().getInstallSourceInfo(mActivity.getPackageName());
			// May be null when no installer is recorded; GetInstallerSourceName turns null into
			// "Unknown".
			return InstallerInfo.getInstallingPackageName();
		}
		catch (PackageManager.NameNotFoundException Exception)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 NameNotFoundException " + Exception.getMessage());
			return null;
		}
		catch (Exception Exception)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 exception " + Exception.getMessage());
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private static String GetInstallerPackageNameApiBefore30()
	{
		return mContext.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
	}

	private static String GetInstallerSourceName()
	{
		String InstallerInternalName =  GetInstallerInternalName();
		if (InstallerInternalName == null)
		{
			return "Unknown";
		}
		return InstallerInternalName;
	}

	public static Activity GetActivity()
	{
		return mActivity;
	}

	public static Context GetApplicationContext()
	{
		return mContext;
	}

	public static String Keychain_ReadValue(String keyname)
	{
		// A missing key reads as an empty string. With no keychain, a reset is tried, but this
		// call still returns an empty string.
		if(mSharedPreferences != null)
			return mSharedPreferences.getString(keyname, "");

		EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return "";
	}

	public static boolean Keychain_WriteValue(String keyname, String keyvalue)
	{
		if(mSharedPreferences != null)
		{
			// commit writes synchronously and reports success, so a read right afterwards, as in
			// HasCachedLoginData, sees the value.
			boolean success = mSharedPreferences.edit().putString(keyname, keyvalue).commit();
			if (!success)
			{
				EOSLog.EosInternal.Error("Failed to write new keychain value: [" + keyname + "]");
			}
			return success;
		}

		EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return false;
	}

	static void initCustomTabClient()
	{
		// Without a package no service is bound, the session stays null, PrewarmURL fails, and
		// LaunchURL uses a plain browser intent.
		String packageName = getPackageNameToUse();
		if (packageName == null)
		{
			EOSLog.EosInternal.Log("No package found for binding custom tab service");
			return;
		}
		boolean isSuccess = CustomTabsClient.bindCustomTabsService(mActivity, packageName, mConnection);
		if (isSuccess)
		{
			EOSLog.EosInternal.Log("Custom tab bind successful");
		}
		else
		{
			EOSLog.EosInternal.Log("Custom tab bind fail");
		}
	}

	static List<ResolveInfo> getResolveInfoList(Intent mainIntent, int flags)
	{
		PackageManager pm = mActivity.getPackageManager();
		return pm.queryIntentActivities(mainIntent, flags);
	}

	static boolean resolveService(Intent serviceIntent)
	{
		PackageManager pm = mActivity.getPackageManager();
		return pm.resolveService(serviceIntent, 0) != null;
	}

	static String getPackageNameToUse()
	{
		if (sPackageNameToUse != null)
		{
			return sPackageNameToUse;
		}
		Intent mainIntent = new Intent().setAction(Intent.ACTION_VIEW)
			.addCategory(Intent.CATEGORY_BROWSABLE)
			.setData(Uri.fromParts("http", "", null));
		// Finds activities that can view a plain http URL, trying default-only matches first and
		// all matches if there are none.
		List<ResolveInfo> resolvedActivityList = getResolveInfoList(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolvedActivityList.isEmpty())
		{
			resolvedActivityList = getResolveInfoList(mainIntent, 0);
		}

		List<String> packagesSupportingCustomTabs = new ArrayList<>();
		for (ResolveInfo info : resolvedActivityList)
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			// Keeps only packages that also export the Custom Tabs connection service; the first
			// in query order is chosen.
			if (resolveService(serviceIntent))
			{
				packagesSupportingCustomTabs.add(info.activityInfo.packageName);
			}
		}

		if (packagesSupportingCustomTabs.isEmpty())
		{
			sPackageNameToUse = null;
		}
		else
		{
			sPackageNameToUse = packagesSupportingCustomTabs.get(0);
		}
		return sPackageNameToUse;
	}

	private static boolean isOculus()
	{
		try
		{
			// SystemProperties is not public API, so its static get method is reached through
			// reflection. Any reflection failure yields false.
			final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			final Method method = systemProperties.getMethod("get", String.class);
			final String Manufacturer = (String) method.invoke(systemProperties, "ro.product.manufacturer");
			if (Manufacturer != null)
				return Manufacturer.equals("Oculus");
		}
		catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return false;
	}
    
	/**
	 * Implemented in native code; it receives either a login result URL or payload, or the
	 * cancellation string.
	 */
	public static native void auth(String LoginData);

	private static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String url = request.getUrl().toString();
			// On a redirect carrying an auth code, the URL goes to native code and the view is
			// torn down. Returning false lets the WebView handle the navigation itself.
			if (url.contains("epic/auth?code="))
			{
				loginWebView.setVisibility(View.INVISIBLE);
				auth(url);
				loginWebView.removeAllViews();
				loginWebView.destroy();
			}
			return false;
		}
	}

	public static long PrewarmURL(String URL)
	{
		// Needs the session from mConnection; without it no Custom Tab intent is built.
		if (mCustomTabsSession == null) {
			EOSLog.Eos.Error("No Custom Tab Session available");
			return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}
		// mayLaunchUrl is only a hint, so a failure is logged and the method still returns
		// SUCCESS.
		boolean success = mCustomTabsSession.mayLaunchUrl(Uri.parse(URL), null, null);
		EOSLog.Eos.Log(success ? "Prewarming URL successful" : "Failed to prewarm URL");

		CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
				.setToolbarColor(Color.parseColor("#272727"))
				.build();

		// The intent is kept for LaunchURL, which uses a Custom Tab only when this method has run.
		mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
				.setDefaultColorSchemeParams(params)
				.setShowTitle(true)
				.build();

		int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		
		mCustomTabsIntent.intent.addFlags(flags);
		// The referrer identifies this app to the browser as an android-app URI built from its
		// package name.
		mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
											Uri.parse("android-app://" + mActivity.getPackageName()));
		
		return LaunchUrlResult.SUCCESS.Value();
	}
	
	public static long LaunchURL(String URL)
	{
		if (!URL.startsWith("https://"))
		{
			EOSLog.Eos.Error("Invalid URL format");
			return LaunchUrlResult.INVALID_URL.Value();
		}
		// Records the launching activity class for EOSAuthHandlerActivity, and sets IN_PROGRESS
		// before the cache check so CompleteLogin acts.
		EOSAuthHandlerActivity.LaunchActivity = mActivity.getComponentName().getClassName();
		mLoginState = LoginState.IN_PROGRESS;

		try
		{
			isOculus();

			// A result cached less than a minute ago completes the login without opening a
			// browser.
			if (HasCachedLoginData())
			{
				CompleteLogin(GetCachedLoginData());
				ResetCachedLoginData();
			}
			else if (mCustomTabsIntent != null)
			{
				mCustomTabsIntent.launchUrl(mActivity, Uri.parse(URL));
			}
			else
			{
				// Fallback when no Custom Tab intent was prepared: an ordinary view intent in a
				// new task.
				Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BrowserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
				BrowserIntent.addFlags(flags);

				PackageManager pm = mActivity.getPackageManager();
				// A null component means no installed activity can open the URL.
				ComponentName componentName = BrowserIntent.resolveActivity(pm);
				if(componentName == null) {
					EOSLog.Eos.Error("No browser found for intent");
					return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
				}
				String name = componentName.getClassName();
				// the intent is only forwarded to the parent profile, no browser in this one
				if(name.endsWith("ForwardIntentToParent")) {
					// Android gives each user a block of 100000 uids, so dividing gives the user
					// id; uid 1010123 gives 10.
					int profileId = android.os.Process.myUid() / 100000;
					EOSLog.Eos.Error("No browser found in current profile " + profileId);
					return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
				}

				mActivity.startActivity(BrowserIntent);
			}
			// SUCCESS means the browser was started or a cached login completed, not that sign-in
			// finished.
			return LaunchUrlResult.SUCCESS.Value();
		}
		catch (ActivityNotFoundException ex) 
		{
			EOSLog.Eos.Error("Activity not found. " + ex.getMessage());
			return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
		}
		catch (Exception ex) 
		{
			EOSLog.Eos.Error("Error launching URL. " + ex.getMessage());
			return LaunchUrlResult.GENERIC_EXCEPTION.Value();
		}
	}
}
