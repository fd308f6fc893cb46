// Stand-in for the Google Mobile Ads SDK, which is not served here: what each load of a banner or
// an interstitial ends in, since no ad is ever served.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill implements Runnable {

    /** The SDK's code for "no ad to serve". */
    private static final int ERROR_CODE_NO_FILL = 3;

    AdListener listener;

    /** Posted through the main thread, so that a listener set just after loadAd still hears it. */
    void post() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }
}
