/*
 * Stores the signed-in user's fields in a private SharedPreferences file named "user". Getters
 * return null when a value is unset, except type, which defaults to "mobile", and isFirstLogin,
 * which defaults to false. Setters use apply, so the disk write happens later but later getters
 * see the new value at once. One instance, bound to the application context, is cached and shared.
 */
package com.dortevex.ccds.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前用户，保存在 SharedPreferences 中，每个应用一个。
 */
public class User {

    private static User mUser;

    private final Context mContext;

    private final SharedPreferences mPreferences;

    private User(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static synchronized User get(Context context) {
        // The instance is rebuilt whenever the application context differs, for example under a
        // new test Application. Holding the application context rather than an activity keeps no
        // screen alive.
        if (mUser == null || mUser.mContext != context.getApplicationContext()) {
            mUser = new User(context.getApplicationContext());
        }
        return mUser;
    }

    public String getUsername() {
        return mPreferences.getString("username", null);
    }

    public void setUsername(String username) {
        // apply writes to disk in the background. A getter called right after already returns the
        // new value.
        mPreferences.edit().putString("username", username).apply();
    }

    public String getPassword() {
        return mPreferences.getString("password", null);
    }

    public void setPassword(String password) {
        mPreferences.edit().putString("password", password).apply();
    }

    public String getUserId() {
        return mPreferences.getString("userid", null);
    }

    public void setUserId(String userId) {
        mPreferences.edit().putString("userid", userId).apply();
    }

    public String getVerifyid() {
        return mPreferences.getString("verifyid", null);
    }

    public void setVerifyid(String verifyid) {
        mPreferences.edit().putString("verifyid", verifyid).apply();
    }

    /** 是否已同意用户协议（首次启动时为 false）。 */
    public boolean getIsFirstLogin() {
        return mPreferences.getBoolean("isFirstLogin", false);
    }

    public void setIsFirstLogin(boolean isFirstLogin) {
        mPreferences.edit().putBoolean("isFirstLogin", isFirstLogin).apply();
    }

    /** 账号类型，与 getAccountType 是同一个值。 */
    public void setUserType(String type) {
        mPreferences.edit().putString("type", type).apply();
    }

    public String getAccountType() {
        // Returns "mobile" until setUserType is first called.
        return mPreferences.getString("type", "mobile");
    }
}
