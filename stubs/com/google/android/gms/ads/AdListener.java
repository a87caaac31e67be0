// Stand-in for Google Mobile Ads (not served here): the callbacks MainActivity overrides; never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
