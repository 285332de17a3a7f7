/*
 * Stand-in for the SDK's native half under Robolectric: implements EOSSDK's native method by
 * recording each call, in order, for runs and tests to read.
 */
package org.obnevik.device;

import com.evrivel.mobile.eossdk.EOSSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EOSSDK.class)
public class ShadowEOSSDK {
    /** The LoginData of each auth call. */
    public static final List<String> authCalls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void auth(String LoginData) {
        authCalls.add(LoginData);
    }
}
