// Stand-in for Google Play services' Credential (Play services is not on this machine): a saved sign-in
// (id, name, password, account type, picture).
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This stub exposes only the id and password, while Play services' Credential also has getters for
 * the name, account type and profile picture.
 */
public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String mId;
    private final String mName;
    private final String mPassword;
    private final String mAccountType;
    private final Uri mProfilePictureUri;

    private Credential(String aId, String aName, String aPassword, String aAccountType, Uri aProfilePictureUri) {
        mId = aId;
        mName = aName;
        mPassword = aPassword;
        mAccountType = aAccountType;
        mProfilePictureUri = aProfilePictureUri;
    }

    public String getId() {
        return mId;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeString(mId);
        aDest.writeString(mName);
        aDest.writeString(mPassword);
        aDest.writeString(mAccountType);
        aDest.writeParcelable(mProfilePictureUri, aFlags);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel aIn) {
            return new Credential(aIn.readString(), aIn.readString(), aIn.readString(), aIn.readString(),
                    (Uri) aIn.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Credential[] newArray(int aSize) {
            return new Credential[aSize];
        }
    };

    public static class Builder {
        private final String mId;
        private String mName;
        private String mPassword;
        private String mAccountType;
        private Uri mProfilePictureUri;

        public Builder(String aId) {
            mId = aId;
        }

        public Builder setName(String aName) {
            mName = aName;
            return this;
        }

        public Builder setPassword(String aPassword) {
            mPassword = aPassword;
            return this;
        }

        public Builder setAccountType(String aAccountType) {
            mAccountType = aAccountType;
            return this;
        }

        public Builder setProfilePictureUri(Uri aProfilePictureUri) {
            mProfilePictureUri = aProfilePictureUri;
            return this;
        }

        /**
         * Builds with no check of its fields, while Play services' Credential rejects a null or
         * empty id.
         */
        public Credential build() {
            return new Credential(mId, mName, mPassword, mAccountType, mProfilePictureUri);
        }
    }
}
