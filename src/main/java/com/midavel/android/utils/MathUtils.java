/*
 * Clamps int and float values into a closed range; min is applied last, so it wins when min
 * exceeds max.
 */
package com.midavel.android.utils;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * value limited to [min, max].
     */
    public static int constrain(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float constrain(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
