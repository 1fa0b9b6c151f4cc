// Stand-in for the ad service's banner sizes: only the size that ViewVideo names, which the
// stand-in AdView does not read.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the real one, which is 300x250.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
