// Stand-in for the ads SDK's ad request. It keeps the extras bundle handed in for an adapter
// class; "npa" in it asks for non-personalized ads.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Builder builder) {
        this.extras = builder.extras;
    }

    /**
     * Not in the SDK; only these stubs call it.
     */
    boolean isNonPersonalized() {
        for (Bundle bundle : extras.values()) {
            if ("1".equals(bundle.getString("npa"))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        /**
         * An int request setting, under the shrunk name that the app calls it by, as its call does
         * not show which of the SDK's settings it is; the placeholder ads here do not depend on it.
         */
        public Builder a(int setting) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
