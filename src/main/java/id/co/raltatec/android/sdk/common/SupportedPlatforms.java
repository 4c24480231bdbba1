package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;

/**
 * The platforms (backends) the SDK can talk to. The manifest's PLATFORM index picks one; its API
 * address is the API_ADDRESS meta-data, defaulting to the platform's own address.
 */
public class SupportedPlatforms {

    private static final String KApiAddressKey = "id.co.raltatec.android.sdk.API_ADDRESS";

    public enum PlatformType {
        KRaltatec(0);

        private final int mValue;

        PlatformType(int aValue) {
            mValue = aValue;
        }

        /**
         * An unknown index gives the default platform.
         */
        public static PlatformType fromValue(int aValue) {
            for (PlatformType type : values()) {
                if (type.mValue == aValue) return type;
            }
            return KRaltatec;
        }
    }

    public static class Platform {
        private final String mKey;
        private final String mName;
        private final String mApiAddress;
        private final String mSupportEmailAddress;

        Platform(String aKey, String aName, String aApiAddress, String aSupportEmailAddress) {
            mKey = aKey;
            mName = aName;
            mApiAddress = aApiAddress;
            mSupportEmailAddress = aSupportEmailAddress;
        }

        public String getKey() {
            return mKey;
        }

        public String getName() {
            return mName;
        }

        public String getApiAddress() {
            return mApiAddress;
        }

        public String getSupportEmailAddress() {
            return mSupportEmailAddress;
        }
    }

    public static Platform getPlatform(Context aContext, PlatformType aType) {
        // KRaltatec is the only platform so far.
        return new Platform("raltatec", "Raltatec",
                ManifestReader.getString(aContext, KApiAddressKey, "https://api.sdk-platform.example/v1"),
                "support@sdk-platform.example");
    }
}
