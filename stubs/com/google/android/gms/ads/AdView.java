// Stand-in for the Google Mobile Ads SDK's AdView: an empty banner area that only remembers the last request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Remembers the request; no network, nothing drawn. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
