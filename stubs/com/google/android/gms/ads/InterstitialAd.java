// Stand-in for the ad service's full-screen ad: no ad service is reachable from this project, so
// every load reports that no ad loaded and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd implements AdRequest.AdListenerHolder {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adRequest.reportNoAd(this);
    }

    /** Shows the ad: nothing, as none ever loads. */
    public void show() {
    }
}
