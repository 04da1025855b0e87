// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the rewarded ad. A load
// reports loaded on the main looper; a show reports closed and grants no reward.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; it closes at once. */
    public void show() {
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdClosed();
            }
        });
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        handler.removeCallbacksAndMessages(null);
    }

    public void pause(Context context) {
    }
}
