// Stand-in for the ads SDK's full-screen ad: a loaded request is shown as a plain placeholder
// dialog, after which the ad is used up.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdRequest loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads the request. */
    public void a(AdRequest request) {
        this.loaded = request;
    }

    /** Whether an ad has loaded. */
    public boolean a() {
        return loaded != null;
    }

    /** Shows the loaded ad. */
    public void b() {
        new AlertDialog.Builder(context)
                .setTitle("Ad " + adUnitId)
                .setMessage(loaded.isNonPersonalized() ? "Interstitial ad (non-personalized)" : "Interstitial ad (personalized)")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        loaded = null;
    }
}
