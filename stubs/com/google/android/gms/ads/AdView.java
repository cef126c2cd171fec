// Stand-in for the ads SDK's banner view: once a request is loaded it shows a plain placeholder
// that says whether the ad is personalized.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shown at once, unlike the SDK's asynchronous load.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setText(request.isNonPersonalized() ? "Ad (non-personalized)" : "Ad (personalized)");
    }
}
