// Stand-in for Google Play services' Result (Play services is not on this machine).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
