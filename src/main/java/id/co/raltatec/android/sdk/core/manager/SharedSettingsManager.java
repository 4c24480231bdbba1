/*
 * Every public call reads the whole JSON file into a SharedSettings object, changes one of its
 * lists and writes the whole file back. Nothing is cached in memory, so each call goes to storage,
 * and a change written by another game shows up on the next call. Accounts are keyed by username
 * and game settings by product id. A save replaces the matching entry and appends the new one at
 * the end.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SGameSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Settings shared by the maker's games on this device: one JSON file on external storage holding
 * the accounts used and the per-product game settings. Without storage access reads give nothing
 * and writes are only logged.
 */
public class SharedSettingsManager {
    private static final String KTag = "MGSDK.SharedSettingsManager";
    private static SharedSettingsManager mInstance;

    public static SharedSettingsManager getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new SharedSettingsManager();
        }
        return mInstance;
    }

    /**
     * Replaces the saved account of the same username.
     */
    public void saveSharedAccount(SAccount aAccount) {
        SharedSettings settings = load();
        // Removing through the iterator avoids a ConcurrentModificationException. Every entry with
        // the same username is dropped, so duplicates collapse to one. An entry whose username is
        // null never matches and stays.
        for (Iterator<SAccount> it = settings.mAccounts.iterator(); it.hasNext(); ) {
            String username = it.next().getUsername();
            if (username != null && username.equals(aAccount.getUsername())) it.remove();
        }
        settings.mAccounts.add(aAccount);
        save(settings);
    }

    /**
     * Replaces the saved setting of the same product.
     */
    public void saveGameSetting(SGameSetting aSetting) {
        SharedSettings settings = load();
        // Only the first setting with this product id is removed. When none exists, find returns
        // null and nothing is removed, so the new setting is simply appended.
        settings.mGameSettings.remove(find(settings, aSetting.getProductId()));
        settings.mGameSettings.add(aSetting);
        save(settings);
    }

    /**
     * Returns null when the product has no setting, or when the file is missing or unreadable.
     */
    public SGameSetting getGameSettingFromProductId(long aProductId) {
        return find(load(), aProductId);
    }

    /**
     * Returns the first match in list order.
     */
    private static SGameSetting find(SharedSettings aSettings, long aProductId) {
        for (SGameSetting setting : aSettings.mGameSettings) {
            if (setting.getProductId() == aProductId) return setting;
        }
        return null;
    }

    /**
     * The path sits in a raltatec folder at the root of external storage. A new File is built on
     * each call.
     */
    private static File file() {
        return new File(new File(Environment.getExternalStorageDirectory(), "raltatec"), "shared_settings.json");
    }

    /**
     * A missing file, a read or parse error, and JSON that parses to null all give a fresh, empty
     * SharedSettings. Because every save starts from load(), an unreadable file is replaced on the
     * next save by one that holds only the new entry.
     */
    private SharedSettings load() {
        SharedSettings settings = null;
        if (file().exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file()), "UTF-8")) {
                settings = new Gson().fromJson(reader, SharedSettings.class);
            } catch (Exception e) {
                NLog.e(KTag, "Cannot read shared settings", e);
            }
        }
        return settings == null ? new SharedSettings() : settings;
    }

    private void save(SharedSettings aSettings) {
        // Creates the folder on the first save. Its result is not checked, and a failure shows up
        // as an exception from the stream below, which is only logged.
        file().getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file()), "UTF-8")) {
            new Gson().toJson(aSettings, writer);
        } catch (Exception e) {
            NLog.e(KTag, "Cannot write shared settings", e);
        }
    }

    /**
     * The JSON root object. Gson uses the default constructor, so a key missing from the file
     * keeps its empty list rather than null.
     */
    private static class SharedSettings {
        @SerializedName("accounts")
        List<SAccount> mAccounts = new ArrayList<>();

        @SerializedName("game_settings")
        List<SGameSetting> mGameSettings = new ArrayList<>();
    }
}
