/*
 * Stand-in for an ad network's interstitial adapter (the ad network is not rebuilt): cache makes
 * an ad ready; show reports it shown and at once closed, with no reward; showing with nothing
 * cached reports an error; dealloc drops the cached ad.
 */
package com.ixvotix.ads;

import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;

public class StandInInterstitialAdSource extends AndroidAbstractInterstitialAdSource {
    private boolean cached = false;

    @Override
    public boolean isReady() {
        return cached;
    }

    @Override
    public void dealloc() {
        cached = false;
    }

    @Override
    public void cache() {
        cached = true;
    }

    @Override
    public void show() {
        if (!cached) {
            onError();
            return;
        }
        cached = false;
        onWillBeShown();
        onWasClosed(false);
    }
}
