// Stand-in for the ads consent SDK's consent form: a plain dialog with a choice for each option
// offered, whose choice is kept in ConsentInformation.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<>();
    private final List<ConsentStatus> choices = new ArrayList<>();

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.privacyUrl = builder.privacyUrl;
        this.listener = builder.listener;
        if (builder.personalized) {
            offer("Personalized ads", ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalized) {
            offer("Non-personalized ads", ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFree) {
            // Ad-free leaves the consent status unknown.
            offer("Ad-free", null);
        }
    }

    private void offer(String label, ConsentStatus status) {
        labels.add(label);
        choices.add(status);
    }

    /**
     * The listener is called at once on the calling thread, and a missing privacy URL is the only
     * failure; the SDK's form loads its page in a web view and reports when that finishes.
     */
    public void load() {
        if (privacyUrl == null) {
            listener.onConsentFormError("No privacy policy URL");
        } else {
            listener.onConsentFormLoaded();
        }
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Ads and your data (privacy policy: " + privacyUrl + ")")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    ConsentStatus choice = choices.get(which);
                    ConsentStatus status = choice == null ? ConsentStatus.UNKNOWN : choice;
                    ConsentInformation.getInstance(context).setConsentStatus(status);
                    listener.onConsentFormClosed(status, choice == null);
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            this.personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            this.adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
