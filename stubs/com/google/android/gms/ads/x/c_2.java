// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the rewarded ad. A load
// reports loaded (h0) on the main looper; a show reports closed (a0) and grants no reward.
package com.google.android.gms.ads.x;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class c_2 {

    private d_2 listener;
    private boolean loaded = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void a(d_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.h0();
            }
        });
    }

    /** Whether an ad is loaded. */
    public boolean u() {
        return loaded;
    }

    /** Shows the loaded ad; it closes at once. */
    public void w() {
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.a0();
            }
        });
    }

    /** Resumes. */
    public void a(Context context) {
    }

    /** Destroys. */
    public void b(Context context) {
        handler.removeCallbacksAndMessages(null);
    }

    /** Pauses. */
    public void c(Context context) {
    }
}
