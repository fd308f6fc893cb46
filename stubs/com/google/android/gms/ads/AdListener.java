// Stand-in for the Google Mobile Ads SDK, which is not served here: the listener MainActivity
// extends. Every method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
