/*
 * Single store for the app's settings and the current user's login, both kept in one private
 * preferences file. init must run before getInstance is used; each setter writes one key at once,
 * and the named getters and setters wrap the generic ones with fixed keys.
 */
package com.cyrozo.keeper.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store on SharedPreferences. Absent values read as "", 0 or false.
 */
public class PreferenceManager {
    /**
     * Name of the preferences file, so every key here lives in that one file.
     */
    private static final String PREFERENCE_NAME = "saveInfo";
    private static final String SHARED_KEY_CURRENTUSER_USERNAME = "SHARED_KEY_CURRENTUSER_USERNAME";
    private static final String SHARED_KEY_CURRENTUSER_PWD = "SHARED_KEY_CURRENTUSER_PWD";
    private static final String SHARED_KEY_KEFU_ACCOUNT = "SHARED_KEY_KEFU_ACCOUNT";
    private static final String SHARED_KEY_KEFU_ACCOUNT_TYPE = "SHARED_KEY_KEFU_ACCOUNT_TYPE";

    private static PreferenceManager instance = null;
    private SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds the instance to the context's preferences. The platform hands out the same
     * preferences for the same context, so calling it again changes nothing.
     */
    public synchronized static void init(Context context) {
        instance = new PreferenceManager(context);
    }

    public synchronized static PreferenceManager getInstance() {
        // Null until init has run, so a call to any method through it before then throws.
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        // A stored 0 and an absent key read the same; getInt and getBoolean behave alike for 0 and
        // false.
        return preferences.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void clear() {
        // Removes every key in the file, the username, password and kefu account among them.
        preferences.edit().clear().apply();
    }

    public void setCurrentUserName(String username) {
        setString(SHARED_KEY_CURRENTUSER_USERNAME, username);
    }

    public String getCurrentUsername() {
        return getString(SHARED_KEY_CURRENTUSER_USERNAME);
    }

    public void setCurrentUserPwd(String pwd) {
        setString(SHARED_KEY_CURRENTUSER_PWD, pwd);
    }

    public String getCurrentUserPwd() {
        return getString(SHARED_KEY_CURRENTUSER_PWD);
    }

    public void setKefuAccount(String account) {
        setString(SHARED_KEY_KEFU_ACCOUNT, account);
    }

    public String getKefuAccount() {
        return getString(SHARED_KEY_KEFU_ACCOUNT);
    }

    public void setKefuAccountType(String type) {
        setString(SHARED_KEY_KEFU_ACCOUNT_TYPE, type);
    }

    public String getKefuAccountType() {
        return getString(SHARED_KEY_KEFU_ACCOUNT_TYPE);
    }
}
