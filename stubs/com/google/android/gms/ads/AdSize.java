// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /** The adaptive banner size for a width in dp. */
    public static AdSize a(Context context, int width) {
        return new AdSize(width);
    }
}
