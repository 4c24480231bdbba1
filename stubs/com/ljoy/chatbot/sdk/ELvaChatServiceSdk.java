// Stand-in for the AIHelp (ELva) support chat SDK (not served from Maven Central): init reports
// onInitialized on the main looper; the chat screens asked for are kept in REQUESTS.
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import id.co.raltatec.android.common.NLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the AIHelp SDK, which opens its chat screens, this stub only records each requested
 * screen in REQUESTS and logs it. Init only checks its three arguments and posts onInitialized to
 * the main looper.
 */
public class ELvaChatServiceSdk {
    private static final String KTag = "ELvaChatServiceSdk";

    public interface OnInitializationCallback {
        void onInitialized();
    }

    /** Each asked screen as {method, arguments...}, in order. */
    public static final List<List<String>> REQUESTS = Collections.synchronizedList(new ArrayList<List<String>>());
    private static OnInitializationCallback sCallback;

    public static void setOnInitializedCallback(OnInitializationCallback aCallback) {
        sCallback = aCallback;
    }

    public static void init(Activity aActivity, String aAppKey, String aDomain, String aAppId) {
        if (TextUtils.isEmpty(aAppKey) || TextUtils.isEmpty(aDomain) || TextUtils.isEmpty(aAppId)) {
            throw new IllegalArgumentException("appKey, domain and appId are required");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sCallback != null) {
                    sCallback.onInitialized();
                }
            }
        });
    }

    public static void setName(String aName) {
    }

    public static void showElva(String aUserName, String aUserId, String aServerId, String aShowConversationFlag) {
        ask("showElva", aUserName, aUserId, aServerId, aShowConversationFlag);
    }

    public static void showElvaOP(String aUserName, String aUserId, String aServerId, String aShowConversationFlag) {
        ask("showElvaOP", aUserName, aUserId, aServerId, aShowConversationFlag);
    }

    public static void showConversation(String aUserName, String aServerId) {
        ask("showConversation", aUserName, aServerId);
    }

    private static void ask(String... aCall) {
        REQUESTS.add(Arrays.asList(aCall));
        NLog.d(KTag, Arrays.toString(aCall));
    }
}
