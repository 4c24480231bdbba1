// Stand-in for Google Play services' Scope (Play services is not on this machine): an OAuth scope URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    public Scope(String aUri) {
        mUri = aUri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
