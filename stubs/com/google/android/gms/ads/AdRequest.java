// Stand-in for the ads SDK's ad request, known to the app only by its shrunk member names. It
// keeps the extras bundle handed in for an adapter class; "npa" in it asks for non-personalized
// ads.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Builder builder) {
        this.extras = builder.extras;
    }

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

        /** Adds the extras bundle for an adapter class. */
        public Builder a(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        /** A request setting; the placeholder ads shown here do not depend on it. */
        public Builder a(int setting) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest(this);
        }
    }
}
