/*
 * One shared instance is filled by init from the app's manifest meta-data, its package version
 * name and a first-launch stamp kept in shared preferences. The getters and sendStat read those
 * fields, so init must run before any of them. Times are whole seconds since the epoch, which lets
 * the elapsed-time getters subtract a stored stamp from now(). sendStat posts a form body to the
 * stat address with a fresh PTHttpClient that has no handler, so the reply is ignored.
 */
package com.qualarel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The app's settings, from the manifest's meta-data, its counters, and the stat requests. */
public class PTStat {

    public static final String action_download_more_games = "download_more_games";

    private static final PTStat instance = new PTStat();

    private Context mContext;
    private String mGameId;
    private String mChannelId;
    private String mShowAd;
    private String mStatUrl;
    private String mVersion;
    private long mBuildTime;
    private long mFirstLaunchTime;
    private Locale mOriginalLocale;

    public static PTStat getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Kept as the application context so the singleton does not hold on to whichever component
        // called init.
        mContext = context.getApplicationContext();
        // Only the first init records the locale, so a later init after the default locale has
        // changed keeps the one seen first.
        if (mOriginalLocale == null) {
            mOriginalLocale = Locale.getDefault();
        }
        PackageManager packageManager = mContext.getPackageManager();
        try {
            Bundle metaData = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // String.valueOf turns a missing key into the text "null" rather than null, and
            // numeric meta-data into its decimal text.
            mGameId = String.valueOf(metaData.get("pt_game_id"));
            mChannelId = String.valueOf(metaData.get("pt_channel_id"));
            mShowAd = String.valueOf(metaData.get("pt_show_ad"));
            // A missing or non-numeric pt_build_time makes parseLong throw NumberFormatException.
            mBuildTime = Long.parseLong(String.valueOf(metaData.get("pt_build_time")));
            // getString gives null when the key is absent or its value is not a string.
            mStatUrl = metaData.getString("pt_stat_url");
            mVersion = packageManager.getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences preferences = mContext.getSharedPreferences("PTStat", Context.MODE_PRIVATE);
        // The stamp is written once per install, so later inits read back the first run's time;
        // apply saves asynchronously, but the change is already visible to the getLong below.
        if (!preferences.contains("first_launch_time")) {
            preferences.edit().putLong("first_launch_time", now()).apply();
        }
        mFirstLaunchTime = preferences.getLong("first_launch_time", 0);
    }

    private static long now() {
        // Whole seconds; both elapsed-time getters depend on this unit.
        return System.currentTimeMillis() / 1000;
    }

    public String getMGameId() {
        return mGameId;
    }

    public String getMChannelId() {
        return mChannelId;
    }

    public String getMShowAd() {
        return mShowAd;
    }

    public String getMVersion() {
        return mVersion;
    }

    public Locale getMOriginalLocale() {
        return mOriginalLocale;
    }

    public String getMRegionId() {
        // Country of the locale saved by the first init, or an empty string if that locale has
        // none.
        return mOriginalLocale.getCountry();
    }

    public long getSecondSinceBuild() {
        return now() - mBuildTime;
    }

    public long getMTimeSinceFirstLaunch() {
        return now() - mFirstLaunchTime;
    }

    public String getInstallAppsString(boolean includeSystemApps) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0)) {
            // A package counts as non-system when FLAG_SYSTEM is clear; with includeSystemApps
            // every listed package is kept, and the names are joined with commas, as in "a.b,c.d".
            if (includeSystemApps || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(info.packageName);
            }
        }
        return TextUtils.join(",", names);
    }

    public void sendStat(String action, String gameId) {
        // Example: action download_more_games, gameId 1 and a stored game id of 1001 give
        // action=download_more_games&game_id=1&launch_game_id=1001.
        new PTHttpClient().sendHttpRequest(mStatUrl, "action=" + action + "&game_id=" + gameId + "&launch_game_id=" + mGameId);
    }
}
