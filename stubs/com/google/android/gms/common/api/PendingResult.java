// Stand-in for Google Play services' PendingResult (Play services is not on this machine): holds a finished
// result and delivers it to the callback on the main looper, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R aResult) {
        mResult = aResult;
    }

    public void setResultCallback(final ResultCallback<? super R> aCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                aCallback.onResult(mResult);
            }
        });
    }
}
