/*
 * Stand-in for the Godot engine's activity: it creates Godot and each plugin that the manifest
 * names in meta-data org.godotengine.plugin.v2.<name>, and hands the plugins onActivityResult and
 * onDestroy.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up no engine view or game here, only Godot and the plugins.
        godot = new Godot(this);
        try {
            Bundle metaData = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : metaData.keySet()) {
                if (key.startsWith(PLUGIN_PREFIX)) {
                    GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                            .getConstructor(Godot.class).newInstance(godot);
                    plugins.put(plugin.getPluginName(), plugin);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
            // Fails the whole start here, whereas the engine's plugin registry logs a plugin it
            // cannot load and goes on without it.
            throw new IllegalStateException("Cannot create the plugins", error);
        }
    }

    public Godot getGodot() {
        return godot;
    }

    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onMainActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onMainDestroy();
        }
        super.onDestroy();
    }
}
