// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the rewarded ad's listener.
package com.google.android.gms.ads.x;

public interface d_2 {
    void A();
    void C();
    /** The ad has loaded. */
    void h0();
    void d0();
    /** The user earned the reward. */
    void a(b_2 item);
    /** The ad failed to load. */
    void b(int errorCode);
    void c0();
    /** The ad was closed. */
    void a0();
}
