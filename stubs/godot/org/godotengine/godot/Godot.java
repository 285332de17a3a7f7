/*
 * Stand-in for the Godot engine (a host, whose core is native Android code that cannot run on a
 * JVM): it carries the plugins' activity and takes their signals, logging each one and keeping
 * them in order for whoever plays the game's scripts.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Godot {
    private final Activity activity;
    private final List<List<Object>> signals = Collections.synchronizedList(new ArrayList<>());

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Each emitted signal as its name followed by its arguments, in the order they came. */
    public List<List<Object>> getEmittedSignals() {
        return signals;
    }

    public void emitSignal(String pluginName, String signalName, Object... signalArgs) {
        Log.i("godot", pluginName + "." + signalName + Arrays.toString(signalArgs));
        // Only logs and stores the signal, whereas the engine hands signals on to the game's
        // scripts.
        List<Object> signal = new ArrayList<>(Arrays.asList(signalArgs));
        signal.add(0, signalName);
        signals.add(signal);
    }
}
