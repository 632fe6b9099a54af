/*
 * Names the optimizer modes. parse needs an exact constant name and throws
 * IllegalArgumentException for any other string. cloneValues returns a fresh array each call.
 */
package dev.lone.serverbooster.main;

public enum OptimizerMode {
    TPS,
    ALWAYS;

    public static OptimizerMode[] cloneValues() {
        return values().clone();
    }

    public static OptimizerMode parse(String mode) {
        return OptimizerMode.valueOf(OptimizerMode.class, mode);
    }
}
