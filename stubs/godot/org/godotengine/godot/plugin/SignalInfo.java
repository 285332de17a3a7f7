/* Stand-in for the Godot engine's signal description: a name and its argument types. */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String signalName, Class<?>... paramTypes) {
        // Accepts any name, whereas the engine's SignalInfo rejects an empty one.
        this.name = signalName;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }
}
