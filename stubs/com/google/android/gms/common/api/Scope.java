// Stand-in for Google Play services' Scope (Play services is not on this machine): an OAuth scope URI.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String aUri) {
    }
}
