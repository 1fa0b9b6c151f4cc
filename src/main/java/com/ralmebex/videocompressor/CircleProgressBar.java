/*
 * A bare View subclass whose only constructor takes attributes, the one layout inflation calls; it
 * adds no drawing of its own.
 */
package com.ralmebex.videocompressor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress view in Splash's layout. Nothing calls its members, so it is a plain view.
 */
public class CircleProgressBar extends View {

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
