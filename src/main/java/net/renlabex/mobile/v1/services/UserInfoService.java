/*
 * Loads and stores a user's profile. It takes "userId" from the extras, or resolves it from
 * "userNick" through the API when the id is absent. It then fetches the profile and stores it
 * together with its avatar, stats and range. The resolved id and the profile's nick are written
 * back into the intent, and the intent's extras go out in a USER_INFO_RELOAD local broadcast. It
 * manages its own ORMLite helper, taken on first use and released in onDestroy.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.UserInfoDao;
import net.renlabex.mobile.v1.db.dto.Range;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.db.dto.UserInfoAvatar;
import net.renlabex.mobile.v1.db.dto.UserStats;

public class UserInfoService extends AbstractIntentService {
    private static final String TAG = UserInfoService.class.getSimpleName();

    /**
     * Null until getDatabase first runs, and set back to null after it is released in onDestroy.
     */
    private DB database2;

    public UserInfoService() {
        super(TAG);
        database2 = null;
    }

    public UserInfoService(String tag) {
        super(tag);
        database2 = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userId;
        try {
            // A null intent or null extras throws here. The catch below then shows the HTTP error
            // message and no reload broadcast is sent.
            userId = intent.getExtras().getString("userId");
            String nick = intent.getExtras().getString("userNick");
            // The nick is looked up only when the id is null or empty and the nick is non-empty.
            // When both are present, the id wins and the API is not asked.
            if((userId == null || userId.isEmpty()) && nick != null && !nick.isEmpty()) {
                userId = UserApi.getUserIdByNick(nick);
            }
            if(userId != null && !userId.isEmpty()) {
                // The values are written into the incoming intent because the reload broadcast
                // copies that intent's extras.
                intent.putExtra("userId", userId);
                UserInfo userInfo = UserApi.getUserProfile(userId);
                saveUserInfo(userInfo);
                // A null profile is skipped by storeUserInfo but makes this call throw, which
                // lands in the catch and skips the broadcast.
                intent.putExtra("userNick", userInfo.getNick());
            }
            // Also sent when no id could be found, with the extras unchanged.
            sendUserInfoReload(intent);
        } catch (Exception exception) {
            sendMessage(R.string.msg_http_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        }
    }

    private void sendUserInfoReload(Intent intent) {
        Intent broadcast = new Intent("USER_INFO_RELOAD");
        if(intent.getExtras() != null){
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void saveUserInfo(UserInfo userInfo){
        storeUserInfo(getDatabase(), userInfo);
    }

    /**
     * Gives the avatar the user's id, then writes the avatar, stats and range before the user
     * record. The writes are not in a transaction, so earlier writes stay if a later one throws.
     * Any exception is logged and swallowed.
     */
    public static void storeUserInfo(DB appDatabase, UserInfo userInfo) {
        if (userInfo != null) {
            try {
                UserInfoDao userInfoDa = appDatabase.getUserInfoDao();
                if (userInfo.getAvatar() != null) {
                    userInfo.getAvatar().setId(userInfo.getId());
                    storeAvatar(appDatabase, userInfo.getAvatar());
                }
                storeUserStats(appDatabase, userInfo.getUserStats());
                storeRange(appDatabase, userInfo.getRange());
                userInfoDa.createOrUpdate(userInfo);
                RenlabexLog.debugWithDetail(TAG, "storeInfo", "saved info(" +
                        userInfo.getId() + ")");
            } catch (Exception exception) {
                RenlabexLog.debugWithDetail(TAG, "storeInfo", "info error " + exception.getMessage());
            }
        }
    }

    protected static void storeAvatar(DB appDatabase,UserInfoAvatar avatar) {
        appDatabase.getUserInfoAvatarDao().createOrUpdate(avatar);
    }

    protected static void storeUserStats(DB appDatabase, UserStats userStats){
        appDatabase.getUserStatsDao().createOrUpdate(userStats);
    }

    protected static void storeRange(DB appDatabase, Range range){
        appDatabase.getRangeDao().createOrUpdate(range);
    }

    @Override
    protected DB getDatabase() {
        if(database2 == null) {
            database2 = OpenHelperManager.getHelper(App.getInstance(), DB.class);
        }
        return database2;
    }

    @Override
    public void onDestroy() {
        // Releases only a helper this instance acquired, so each getHelper is matched by exactly
        // one releaseHelper.
        if (database2 != null) {
            OpenHelperManager.releaseHelper();
            database2 = null;
        }
        super.onDestroy();
    }
}
