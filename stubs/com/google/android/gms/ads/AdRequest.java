// Stand-in for the ad service's request: no ad service is reachable from this project.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /** The code a load reports when the ad service cannot be reached. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    /**
     * Reports on the main thread, after the caller's current work, that no ad loaded to the
     * listener that the ad holds by then.
     */
    void reportNoAd(final AdListenerHolder ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad.getAdListener() != null) {
                    ad.getAdListener().onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    interface AdListenerHolder {
        AdListener getAdListener();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
