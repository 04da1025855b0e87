// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): initialisation and the
// rewarded ad, with only the members MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    /** Initialises the SDK and reports it on the main looper. */
    public static void a(Context context, final com.google.android.gms.ads.v.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new com.google.android.gms.ads.v.b_2());
            }
        });
    }

    /** The rewarded ad of this context. */
    public static com.google.android.gms.ads.x.c_2 a(Context context) {
        return new com.google.android.gms.ads.x.c_2();
    }
}
