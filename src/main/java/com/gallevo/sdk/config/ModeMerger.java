package com.gallevo.sdk.config;

public final class ModeMerger {

    /**
     * Combines two mode values: equal values, or an unset (0) side, give the other value;
     * two different set values give 2.
     */
    public static int combine(int current, int requested) {
        // Examples: (0,1) gives 1, (1,0) gives 1, (1,1) gives 1, (1,3) gives 2.
        if (current == requested) {
            return requested;
        }
        if (current == 0) {
            return requested;
        }
        if (requested == 0) {
            return current;
        }
        return 2;
    }
}
