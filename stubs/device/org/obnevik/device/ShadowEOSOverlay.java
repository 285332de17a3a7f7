/*
 * Stand-in for the SDK's native half under Robolectric: implements EOSOverlay's native methods by
 * recording each call, in order, as "Name arg arg ...", for runs and tests to read.
 */
package org.obnevik.device;

import com.evrivel.mobile.eossdk.EOSOverlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EOSOverlay.class)
public class ShadowEOSOverlay {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JSONString) {
        calls.add("OnExecuteJavascriptFunction " + InstanceId + " " + BrowserId + " " + JSONString);
    }

    @Implementation
    protected static void OnLoadURL(long InstanceId, long BrowserId, boolean IsSuccess) {
        calls.add("OnLoadURL " + InstanceId + " " + BrowserId + " " + IsSuccess);
    }

    @Implementation
    protected static void OnBrowserStatusChange(long InstanceId, long BrowserId, EOSOverlay.BrowserStatus Status) {
        calls.add("OnBrowserStatusChange " + InstanceId + " " + BrowserId + " " + Status);
    }

    @Implementation
    protected static void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String ResultString) {
        calls.add("OnEvaluateJavascriptResult " + InstanceId + " " + BrowserId + " " + RequestId + " " + ResultString);
    }
}
