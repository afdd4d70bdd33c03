/*
 * Stand-in for the GPU filter library's native entry points: a fixed set of custom filters,
 * each handed out as a handle (its index plus one); nothing is rendered here.
 */
package org.wysaid.nativePort;

public class CGENativeLibrary {
    private static final int CUSTOM_FILTER_NUM = 5;

    public static int cgeGetCustomFilterNum() {
        return CUSTOM_FILTER_NUM;
    }

    public static long cgeCreateCustomNativeFilter(int index, float intensity) {
        if (index < 0 || index >= CUSTOM_FILTER_NUM) {
            return 0;
        }
        return index + 1;
    }
}
