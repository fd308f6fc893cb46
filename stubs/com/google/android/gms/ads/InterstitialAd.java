// Stand-in for the Google Mobile Ads SDK, which is not served here: the full-screen ad, which
// never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final NoFill noFill = new NoFill();

    public InterstitialAd(Context context) {
    }

    /**
     * Ignores the ID, which the SDK's keeps and needs before loading.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        noFill.listener = listener;
    }

    public void loadAd(AdRequest request) {
        noFill.post();
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
