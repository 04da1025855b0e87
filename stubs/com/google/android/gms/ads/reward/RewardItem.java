// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a reward item. The stand-in
// never hands one out; only a test's own call gives one to the listener.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
