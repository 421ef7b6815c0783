// Stand-in for the ad service's listener: no ad service is reachable from this project.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad load; each does nothing unless overridden. The stand-ins call only
 * onAdFailedToLoad, as no ad ever loads.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
