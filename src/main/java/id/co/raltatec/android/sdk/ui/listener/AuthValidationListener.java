package id.co.raltatec.android.sdk.ui.listener;

/**
 * Answer of RaltatecAndroidSdk.isAuthenticationValid: true when the backend still accepts the
 * saved token.
 */
public interface AuthValidationListener {
    void onResult(boolean aIsValid);
}
