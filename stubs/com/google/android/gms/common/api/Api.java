// Stand-in for Google Play services' Api (Play services is not on this machine): names an API a client adds.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String aName) {
        mName = aName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
