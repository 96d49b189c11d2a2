// Stand-in for Google Mobile Ads: an ad request and the network extras it carries.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final Bundle extras;

    protected AdRequest(Bundle extras) {
        this.extras = extras;
    }

    /** The floor price the request asks for, in cents ("rusd"), 0 when none. */
    public long floorCents() {
        try {
            return Long.parseLong(extras.getString("rusd", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            extras.putAll(bundle);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
