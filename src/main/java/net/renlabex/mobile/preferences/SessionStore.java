/*
 * Keeps the signed-in session as string values in the "session" preference file through
 * PreferencesManager. The token and its secret are always written together. The verifier and the
 * user JSON are written separately. getInstance builds a new wrapper on every call, so all
 * instances read and write the same stored values.
 */
package net.renlabex.mobile.preferences;

import android.content.Context;

import net.renlabex.mobile.utils.PreferencesManager;

/**
 * The signed-in session kept across starts: the OAuth access token, the verifier and the user's
 * identity. Logging out clears it.
 */
public class SessionStore {

    private final PreferencesManager prefs;

    private SessionStore(Context context) {
        // Every key this class writes lives in this one file, which is why clear can drop the
        // whole session at once.
        prefs = new PreferencesManager(context, "session", true);
    }

    public static SessionStore getInstance(Context context) {
        return new SessionStore(context.getApplicationContext());
    }

    public void clear() {
        // Removes every key in the file, including the user fields, the token and the verifier.
        prefs.clear();
    }

    public String getToken() {
        return prefs.getString("token");
    }

    public String getTokenSecret() {
        return prefs.getString("token_secret");
    }

    /**
     * Writes both parts under separate keys. getTokenSecret is only meaningful when it is paired
     * with the token saved in the same call.
     */
    public void setToken(String token, String tokenSecret) {
        prefs.putString("token", token);
        prefs.putString("token_secret", tokenSecret);
    }

    public String getVerifier() {
        return prefs.getString("verifier");
    }

    public void setVerifier(String verifier) {
        prefs.putString("verifier", verifier);
    }

    /**
     * The signed-in user as JSON.
     */
    public String getUser() {
        return prefs.getString("user");
    }

    public void setUser(String userJson) {
        prefs.putString("user", userJson);
    }

    /**
     * The id, username, avatar URLs and stats have setters only in this class; they are stored
     * here but never read back through it.
     */
    public void setUserId(String userId) {
        prefs.putString("user_id", userId);
    }

    public void setUsername(String username) {
        prefs.putString("username", username);
    }

    public String getUserNick() {
        return prefs.getString("user_nick");
    }

    public void setUserNick(String nick) {
        prefs.putString("user_nick", nick);
    }

    public void setUserAvatar(String avatarUrl) {
        prefs.putString("user_avatar", avatarUrl);
    }

    public void setUserAvatarBig(String avatarUrl) {
        prefs.putString("user_avatar_big", avatarUrl);
    }

    /**
     * The user's stats as JSON.
     */
    public void setUserStats(String statsJson) {
        prefs.putString("user_stats", statsJson);
    }
}
