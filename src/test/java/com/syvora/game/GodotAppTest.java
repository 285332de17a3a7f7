/*
 * Starts GodotApp as Android would and checks what the start leaves in place: the title, the
 * plugin built from the manifest's meta-data, and the SDK holding this activity with a keychain
 * that accepts a write.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrivel.mobile.eossdk.EOSSDK;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnevik.device.AndroidKeyStoreStandIn;
import org.obnevik.photo.DraftPhotoPicker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    @Test
    public void startShowsTheAppWithItsPluginAndTheSdk() {
        // This must come before setup, because the keychain write below goes through an
        // AndroidKeyStore provider, which Robolectric lacks.
        Security.addProvider(new AndroidKeyStoreStandIn());
        GodotApp app = Robolectric.buildActivity(GodotApp.class).setup().get();

        assertEquals("Syvora", app.getTitle().toString());
        assertTrue(app.getPlugin("DraftPhotoPicker") instanceof DraftPhotoPicker);
        assertSame(app, EOSSDK.GetActivity());
        assertTrue(EOSSDK.Keychain_WriteValue("StartCheck", "ready"));
    }
}
