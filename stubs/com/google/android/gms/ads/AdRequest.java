/*
 * Stand-in for the ads service's request (play-services-ads is not served to this build).
 * Carries nothing; only the builder the app calls exists.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
