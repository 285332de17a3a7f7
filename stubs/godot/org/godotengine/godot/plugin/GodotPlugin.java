/*
 * Stand-in for the Godot engine's plugin base class, in the 4.6 plugin API's shape: only what the
 * project's plugins call. Signals are checked against getPluginSignals and handed to Godot.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Imitates the engine's plugin base class: a plugin reaches the activity through its Godot
 * instance, and emitSignal checks the signal's name, argument count and types against
 * getPluginSignals before passing it to Godot.
 */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (signal.getName().equals(signalName)) {
                Class<?>[] types = signal.getParamTypes();
                if (types.length != signalArgs.length) {
                    throw new IllegalArgumentException(signalName + " takes " + types.length + " arguments");
                }
                for (int i = 0; i < types.length; i++) {
                    if (!types[i].isInstance(signalArgs[i])) {
                        throw new IllegalArgumentException(signalName + " argument " + i + " is no " + types[i].getSimpleName());
                    }
                }
                godot.emitSignal(getPluginName(), signalName, signalArgs);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown signal " + signalName);
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onMainDestroy() {
    }
}
