// Stand-in for the Google Mobile Ads SDK, which is not served here: the banner, a plain view in
// the layout that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final NoFill noFill = new NoFill();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        noFill.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Always reports no fill, whereas the SDK's fetches an ad.
        noFill.post();
    }

    /**
     * Empty here, whereas the SDK's pauses the banner's extra processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
