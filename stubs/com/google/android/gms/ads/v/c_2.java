// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the initialisation listener.
package com.google.android.gms.ads.v;

public interface c_2 {
    void a(b_2 initializationStatus);
}
