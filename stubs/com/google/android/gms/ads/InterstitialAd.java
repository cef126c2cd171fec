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

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.loaded = request;
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public void show() {
        // Throws when unloaded, where the SDK only logs.
        new AlertDialog.Builder(context)
                .setTitle("Ad " + adUnitId)
                .setMessage(loaded.isNonPersonalized() ? "Interstitial ad (non-personalized)" : "Interstitial ad (personalized)")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        loaded = null;
    }
}
