package com.google.android.gms.ads;

/** Stand-in for the ad SDK's listener; the stand-in AdView loads no ad, so it never calls it. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
