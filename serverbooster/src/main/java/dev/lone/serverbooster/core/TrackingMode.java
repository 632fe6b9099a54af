/*
 * Two trigger modes, TPS and ALWAYS. fromName needs the exact constant name and throws
 * IllegalArgumentException otherwise.
 */
package dev.lone.serverbooster.core;

public enum TrackingMode {
    TPS,
    ALWAYS;

    public static TrackingMode[] copyValues() {
        return values().clone();
    }

    public static TrackingMode fromName(String name) {
        return Enum.valueOf(TrackingMode.class, name);
    }
}
