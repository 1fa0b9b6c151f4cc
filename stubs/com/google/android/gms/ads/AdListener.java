// Stand-in for the ad service's listener: the stand-in AdView loads no ad, so it is never called.
package com.google.android.gms.ads;

/**
 * Empty, unlike the real AdListener, an abstract class with callbacks such as onAdLoaded.
 */
public class AdListener {
}
