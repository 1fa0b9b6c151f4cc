// Stand-in for the ad service's banner view: a plain empty view that shows no ad and calls no
// network, so the unit id, size and listener it is given go nowhere. Only the members that
// ViewVideo calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Extends View here, while the real AdView is a ViewGroup that holds the ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
