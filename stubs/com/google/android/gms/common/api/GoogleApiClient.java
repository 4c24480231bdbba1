// Stand-in for Google Play services' GoogleApiClient (Play services is not on this machine): connecting
// always succeeds and reports onConnected on the main looper, like a client whose services are present.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import id.co.raltatec.android.common.NLog;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String KTag = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle aConnectionHint);

        void onConnectionSuspended(int aCause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult aResult);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Api> mApis;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder aBuilder) {
        mContext = aBuilder.mContext;
        mCallbacks = aBuilder.mCallbacks;
        mApis = aBuilder.mApis;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                NLog.d(KTag, "connected " + mApis);
                // Play Games counts sessions on its server, but here each connect of a client with
                // Games.API adds one to the count that Stats.loadPlayerStats later reports.
                if (mApis.contains(Games.API)) {
                    Games.Stats.countSession(mContext);
                }
                for (ConnectionCallbacks lCallback : new ArrayList<>(mCallbacks)) {
                    lCallback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void stopAutoManage(FragmentActivity aActivity) {
        disconnect();
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<Api> mApis = new ArrayList<>();

        public Builder(Context aContext) {
            mContext = aContext;
        }

        public Builder(Context aContext, ConnectionCallbacks aCallbacks, OnConnectionFailedListener aFailedListener) {
            this(aContext);
            mCallbacks.add(aCallbacks);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks aCallbacks) {
            mCallbacks.add(aCallbacks);
            return this;
        }

        /**
         * Ignores the activity, id and listener, while Play services' auto-manage connects and
         * disconnects the client with the activity's lifecycle; here connect() must be called by
         * hand.
         */
        public Builder enableAutoManage(FragmentActivity aActivity, int aClientId, OnConnectionFailedListener aFailedListener) {
            return this;
        }

        public Builder addApi(Api aApi) {
            mApis.add(aApi);
            return this;
        }

        public Builder addScope(Scope aScope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
