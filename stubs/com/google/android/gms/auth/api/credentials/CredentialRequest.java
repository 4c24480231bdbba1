// Stand-in for Google Play services' CredentialRequest (Play services is not on this machine): which kinds of
// saved credentials a request accepts.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private final boolean mPasswordLoginSupported;

    private CredentialRequest(boolean aPasswordLoginSupported) {
        mPasswordLoginSupported = aPasswordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return mPasswordLoginSupported;
    }

    public static final class Builder {
        private boolean mPasswordLoginSupported;

        public Builder setPasswordLoginSupported(boolean aSupported) {
            mPasswordLoginSupported = aSupported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(mPasswordLoginSupported);
        }
    }
}
