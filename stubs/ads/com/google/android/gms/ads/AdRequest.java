/*
 * Stand-in for Google Mobile Ads' AdRequest, which no open registry serves: a request that carries
 * nothing, so that the app's ad code compiles and runs. See README.md.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
