// Stand-in for the ad service's banner sizes: no ad service is reachable from this project.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
