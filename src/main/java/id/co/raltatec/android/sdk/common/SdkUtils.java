/*
 * Static helpers shared by the SDK's screens and managers. The string ids are fixed once, when the
 * class first loads, through ViewUtil.getStringId. A single static ProgressDialog is the loading
 * dialog for every activity: showLoadingDialog and hideLoadingDialog share it, and a show from
 * another activity first dismisses the old one. validateResponse turns an HTTP status and body
 * into a user message or null, and callers parse the body only after it returns null. The other
 * helpers read JSON lists from string resources, download and save images, read query strings and
 * check permissions.
 */
package id.co.raltatec.android.sdk.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;

/**
 * Dialog, response, resource, file and permission helpers shared by the SDK. The string ids are
 * looked up by name in the SDK's resources (0 when absent).
 */
public class SdkUtils {
    private static final String KTag = "MGSDK.SdkUtils";

    /**
     * Each id is read during static initialization, so a name missing from the resources leaves 0
     * here for the whole process.
     */
    public static final int lblCantReadMessage = ViewUtil.getStringId("lblCantReadMessage");
    public static final int lblConnectionProblem = ViewUtil.getStringId("lblConnectionProblem");
    public static final int mgGpgsAchievementLevel = ViewUtil.getStringId("mgGpgsAchievementLevel");
    public static final int mgGpgsAchievementVip = ViewUtil.getStringId("mgGpgsAchievementVip");
    public static final int mgGpgsLeaderboard = ViewUtil.getStringId("mgGpgsLeaderboard");
    public static final int mgReloginConfirm = ViewUtil.getStringId("mgReloginConfirm");
    public static final int msgAskingPhonePermissions = ViewUtil.getStringId("msgAskingPhonePermissions");
    public static final int msgAskingStoragePermissions = ViewUtil.getStringId("msgAskingStoragePermissions");
    public static final int msgConnectingToRaltatec = ViewUtil.getStringId("msgConnectingToRaltatec");
    public static final int msgErrorServer = ViewUtil.getStringId("msgErrorServer");
    public static final int msgFailedToConnectPleaseTryAgain = ViewUtil.getStringId("msgFailedToConnectPleaseTryAgain");
    public static final int msgInvalidToken = ViewUtil.getStringId("msgInvalidToken");
    public static final int msgLogoutConfirm = ViewUtil.getStringId("msgLogoutConfirm");
    public static final int msgNoTopupOptions = ViewUtil.getStringId("msgNoTopupOptions");
    public static final int msgPasswordChanged = ViewUtil.getStringId("msgPasswordChanged");
    public static final int msgPhoneNumberRequired = ViewUtil.getStringId("msgPhoneNumberRequired");
    public static final int msgRatingMessage = ViewUtil.getStringId("msgRatingMessage");
    public static final int msgRatingMessageFinish = ViewUtil.getStringId("msgRatingMessageFinish");
    public static final int msgServerNotSelected = ViewUtil.getStringId("msgServerNotSelected");
    public static final int msgSignatureTimeout = ViewUtil.getStringId("msgSignatureTimeout");
    public static final int msgTopupThankyou = ViewUtil.getStringId("msgTopupThankyou");
    public static final int msgUnknownProblem = ViewUtil.getStringId("msgUnknownProblem");
    public static final int msgUpdateAvailable = ViewUtil.getStringId("msgUpdateAvailable");
    public static final int msgUpdateRequired = ViewUtil.getStringId("msgUpdateRequired");
    public static final int msgWelcomeUsername = ViewUtil.getStringId("msgWelcomeUsername");

    /**
     * The one loading dialog on screen; a new show on the same activity only changes its text.
     */
    private static ProgressDialog mLoadingDialog;

    /**
     * Reuses the current dialog when it belongs to aActivity and only updates its message and
     * cancelability; a dialog owned by another activity is dismissed and a new one is created for
     * aActivity.
     */
    public static void showLoadingDialog(Activity aActivity, String aMessage, boolean aCancelable) {
        if (mLoadingDialog != null && mLoadingDialog.getOwnerActivity() != aActivity) {
            hideLoadingDialog(aActivity);
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(aActivity);
            mLoadingDialog.setOwnerActivity(aActivity);
            mLoadingDialog.setIndeterminate(true);
        }
        mLoadingDialog.setMessage(aMessage);
        mLoadingDialog.setCancelable(aCancelable);
        // Not shown while the activity is finishing or when it is already up, so repeated calls on
        // one activity only change the text.
        if (!aActivity.isFinishing() && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public static void showConnectingToPlatformDialog(Activity aActivity, boolean aCancelable) {
        // The connecting message is a format string, and the name of the platform selected in the
        // manifest fills its placeholder.
        showLoadingDialog(aActivity, String.format(aActivity.getString(msgConnectingToRaltatec),
                getPlatformName(aActivity)), aCancelable);
    }

    /**
     * The activity argument isn't used: the static dialog is dismissed whichever activity owns it.
     */
    public static void hideLoadingDialog(Activity aActivity) {
        if (mLoadingDialog != null) {
            try {
                // If dismiss throws, the error is only logged, and the field is cleared either
                // way, so the next show builds a new dialog.
                mLoadingDialog.dismiss();
            } catch (Exception e) {
                NLog.d(KTag, "Loading dialog already gone: " + e.getMessage());
            }
            mLoadingDialog = null;
        }
    }

    public static void showStatusDialog(Activity aActivity, String aMessage, boolean aCancelable) {
        StatusDialogFragment.newInstance(aActivity, aMessage, aCancelable).showDialog(aActivity.getFragmentManager());
    }

    public static void showTopToast(Activity aActivity, String aMessage) {
        Toast toast = Toast.makeText(aActivity, aMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Null when the status is 2xx and the body parses as a backend reply (or is an image, such as
     * a profile picture), else a message for the user. It shows nothing itself.
     */
    public static String validateResponse(Context aContext, int aStatusCode, byte[] aResponse) {
        String error = null;
        // A negative status means no HTTP reply at all and gives the connection-problem text; any
        // status outside 200..299, for example 404, gives the server-error text followed by "
        // (404)".
        if (aStatusCode < 0) {
            error = aContext.getString(lblConnectionProblem);
        } else if (aStatusCode < 200 || aStatusCode > 299) {
            error = aContext.getString(msgErrorServer) + " (" + aStatusCode + ")";
        } else if (MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class) == null && !isImage(aResponse)) {
            error = aContext.getString(lblCantReadMessage);
        }
        if (error != null) NLog.d(KTag, "validateResponse: " + error);
        return error;
    }

    private static boolean isImage(byte[] aBody) {
        try {
            // guessContentTypeFromStream checks the first bytes for known formats and returns null
            // for unknown ones; a null body makes the ByteArrayInputStream constructor throw,
            // which the catch turns into false.
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(aBody));
            return type != null && type.startsWith("image/");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The string resource holds the list as JSON; null when it is absent or unreadable.
     */
    public static SAchievementList getAchievements(Context aContext, int aResId) {
        return fromJsonResource(aContext, aResId, SAchievementList.class);
    }

    public static SLeaderboardList getLeaderboards(Context aContext, int aResId) {
        return fromJsonResource(aContext, aResId, SLeaderboardList.class);
    }

    /**
     * Any exception, such as an id with no string or malformed JSON, is logged and gives null.
     */
    private static <T> T fromJsonResource(Context aContext, int aResId, Class<T> aClass) {
        try {
            return new Gson().fromJson(aContext.getString(aResId), aClass);
        } catch (Exception e) {
            NLog.e(KTag, "Cannot read resource " + aResId, e);
            return null;
        }
    }

    /**
     * Blocking download; call it off the main thread. Null on any failure.
     */
    public static Bitmap getBitmapFromURL(String aUrl) {
        // try-with-resources closes the stream even when decoding fails; decodeStream returns null
        // for data it can't decode, so a null result doesn't always mean something was logged.
        try (InputStream in = new URL(aUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            NLog.e(KTag, "Cannot download " + aUrl, e);
            return null;
        }
    }

    public static String getFileNameFromUrl(String aUrl) {
        return Uri.parse(aUrl).getLastPathSegment();
    }

    public static boolean isFileExist(Activity aActivity, String aFileName) {
        // Looks in the app's private files directory, where saveImageToInternal writes.
        return aFileName != null && new File(aActivity.getFilesDir(), aFileName).exists();
    }

    public static void saveImageToInternal(Activity aActivity, Bitmap aImage, String aFileName) {
        // MODE_PRIVATE replaces any existing file of that name; PNG is lossless, so the quality of
        // 100 has no effect, and a failure is only logged, without telling the caller.
        try (FileOutputStream out = aActivity.openFileOutput(aFileName, Context.MODE_PRIVATE)) {
            aImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            NLog.e(KTag, "Cannot save " + aFileName, e);
        }
    }

    /** The API level's code name: the Build.VERSION_CODES field whose value is SDK_INT, or null. */
    public static String getOsVersionName() {
        String name = null;
        try {
            // The loop doesn't stop at a match, so when several constants share the SDK_INT value,
            // the last one that getFields returns wins.
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    name = field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            NLog.e(KTag, "getOsVersionName: " + e.getMessage());
        }
        return name;
    }

    public static boolean isPermissionGranted(Context aContext, String aPermission) {
        return ContextCompat.checkSelfPermission(aContext, aPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openApplicationDetails(Activity aActivity, int aRequestCode) {
        // Opens the system settings page for this app; the result comes back to the activity's
        // onActivityResult with aRequestCode.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", aActivity.getPackageName(), null));
        aActivity.startActivityForResult(intent, aRequestCode);
    }

    /**
     * Value of aName in a query string ("a=1&b=2", optionally after a '?'); null when absent.
     */
    public static String getQueryParameter(String aQuery, String aName) {
        if (aQuery == null) return null;
        // Without a '?', indexOf gives -1 and substring(0) keeps the whole text; "x?a=1&b=2" keeps
        // "a=1&b=2".
        for (String pair : aQuery.substring(aQuery.indexOf('?') + 1).split("&")) {
            int i = pair.indexOf('=');
            // For aName "b", the pair "b=2" has '=' at i=1 and gives "2"; pairs with no name
            // before '=' are skipped, values are not URL-decoded, and the first match wins.
            if (i > 0 && pair.substring(0, i).equals(aName)) return pair.substring(i + 1);
        }
        return null;
    }

    public static String getPlatformName(Activity aActivity) {
        return ManifestData.getPlatform(aActivity).getName();
    }
}
