/*
 * The start under Robolectric, the Android host here: installs the keystore stand-in, launches
 * com.syvora.game.GodotApp as Android would, and prints what it shows.
 * Run: mvn -q test -Dtest=StartApp
 */
package org.obnevik.device;

import com.evrivel.mobile.eossdk.EOSSDK;
import com.syvora.game.GodotApp;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Security.addProvider(new AndroidKeyStoreStandIn());
        GodotApp app = Robolectric.buildActivity(GodotApp.class).setup().get();
        System.out.println("Title: " + app.getTitle());
        System.out.println("Keychain ready: " + (EOSSDK.Keychain_WriteValue("StartApp", "ready")
                && "ready".equals(EOSSDK.Keychain_ReadValue("StartApp"))));
        System.out.println("Plugin created by the engine: " + app.getPlugin("DraftPhotoPicker").getClass().getName());
    }
}
