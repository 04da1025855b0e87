// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the rewarded ad's listener.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdOpened();
    void onRewardedVideoStarted();
    /** The ad has loaded. */
    void onRewardedVideoAdLoaded();
    void onRewardedVideoAdLeftApplication();
    /** The user earned the reward. */
    void onRewarded(RewardItem item);
    /** The ad failed to load. */
    void onRewardedVideoAdFailedToLoad(int errorCode);
    void onRewardedVideoCompleted();
    /** The ad was closed. */
    void onRewardedVideoAdClosed();
}
