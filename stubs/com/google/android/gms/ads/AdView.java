// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner that shows no ad,
// only a grey strip once it has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFDDDDDD);
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
