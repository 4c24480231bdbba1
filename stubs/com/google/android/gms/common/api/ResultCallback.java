// Stand-in for Google Play services' ResultCallback (Play services is not on this machine).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R aResult);
}
