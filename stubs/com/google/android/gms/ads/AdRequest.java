// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): an ad request, with only the
// members MainActivity calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
