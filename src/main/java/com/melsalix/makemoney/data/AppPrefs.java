/*
 * Keeps the user's state in the app's default SharedPreferences: registration ids, referral,
 * invite and rating flags, point balance and conversion rate, last claim time and the FCM token. A
 * single instance is created by getInstance and shared across the process. Share and invite URLs
 * are built from the stored user id, which reads as "0" until saveUserInfo runs. It also keeps a
 * hidden marker file on external storage holding the unique id; writeInstallFile writes it, and
 * hasInstallFile and readInstallFile check or read it back.
 */
package com.melsalix.makemoney.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class AppPrefs {

    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static AppPrefs instance;
    private SharedPreferences prefs;
    private String packageName;

    private AppPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        packageName = context.getPackageName();
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * Static form of getReferralUrl; both append the stored user id as the ref query value.
     */
    public static String getInviteUrl(Context context) {
        return "http://rewards.example/app.php?ref=" + getInstance(context).getUserId();
    }

    public String getReferralUrl() {
        return "http://rewards.example/app.php?ref=" + getUserId();
    }

    public boolean setReferral(String referral) {
        // commit writes synchronously and returns false if the write failed. The FCM flag and
        // token setters use apply instead and report nothing.
        return prefs.edit().putString("ref", referral).commit();
    }

    /**
     * Creates the Android folder under external storage if needed and overwrites .android_in with
     * the stored unique id. Any failure is caught and printed. That includes getUniqid returning
     * null, which happens after the file is created and opened, so the file is left empty.
     */
    public void writeInstallFile() {
        try {
            File installDir = new File(Environment.getExternalStorageDirectory(), "Android");
            installDir.mkdirs();
            File installFile = new File(installDir, ".android_in");
            installFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(installFile)) {
                String id = getUniqid();
                fos.write(id.getBytes(), 0, id.getBytes().length);
            }
            Log.i("AppLog", "install complete file created");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Checks only that the file exists at the path writeInstallFile uses, so an empty file still
     * counts.
     */
    public boolean hasInstallFile() {
        File installFile = new File(Environment.getExternalStorageDirectory(), "Android/.android_in");
        return installFile.exists();
    }

    /**
     * Returns the file's trimmed text; throws if the file is missing or cannot be read.
     */
    public String readInstallFile() throws Exception {
        File installFile = new File(Environment.getExternalStorageDirectory(), "Android/.android_in");
        return readFile(installFile);
    }

    public String getReferral() {
       // Empty string when no referral was saved.
       return prefs.getString("ref","");
    }

    /**
     * All four fields go into one commit, so they are stored together. isRegistered and getUniqid
     * depend on the uniqid written here.
     */
    public void saveUserInfo(String uuid, String name, String uniqid, String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uuid", uuid);
        editor.putString("uniqid", uniqid);
        editor.putString("id", userId);
        editor.putString("name", name);
        editor.commit();
    }

    public String getUserId() {
        // Falls back to "0" before registration, so the referral, invite and profile URLs then end
        // in 0.
        return prefs.getString("id", "0");
    }

    public String getProfileUrl() {
        return "http://rewards.example/".concat(getUserId());
    }

    /**
     * Float division by the saved rate, then truncation: 250 points at rate 100 gives 2. With no
     * rate saved the rate is 0, so any positive points give Integer.MAX_VALUE and 0 points give 0.
     */
    public int convertPoints(int points) {
        return (int) (points / getConversion());
    }

    public boolean isRegistered() {
        // Registration is judged only by a stored uniqid, not by the user id.
        return prefs.getString("uniqid", null) != null;
    }

    public boolean setFbInvited(boolean value) {
        return prefs.edit().putBoolean("InviteFb", value).commit();
    }

    public boolean isMarketInvited() {
        return prefs.getBoolean("InviteM", false);
    }

    public boolean setMarketInvited(boolean value) {
        return prefs.edit().putBoolean("InviteM", value).commit();
    }

    public int getGoogleInvites() {
        return prefs.getInt("InviteG", 0);
    }

    public boolean setGoogleInvites(int count) {
        return prefs.edit().putInt("InviteG", count).commit();
    }

    /**
     * Read then write: adds count to the stored total, so 3 stored plus 2 gives 5.
     */
    public boolean addGoogleInvites(int count) {
        return prefs.edit().putInt("InviteG", getGoogleInvites() + count).commit();
    }

    public boolean isFbLiked() {
        return prefs.getBoolean("fbliked", false);
    }

    public boolean setFbLiked(boolean value) {
        return prefs.edit().putBoolean("fbliked", value).commit();
    }

    public boolean isPlayRated() {
        return prefs.getBoolean("playRated", false);
    }

    /**
     * Writes the same value to both keys in one commit, keeping them in step.
     */
    public boolean setPlayRated(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("marketRatingHasRequestedNotToDisturb", value);
        editor.putBoolean("playRated", value);
        return editor.commit();
    }

    public String getUniqid() {
        return prefs.getString("uniqid", null);
    }

    public boolean setGcmEnabled(boolean value) {
        return prefs.edit().putBoolean("gcm", value).commit();
    }

    /**
     * Rate and balance are saved together; convertPoints and getPoints read them back.
     */
    public void saveConversion(float conversion, int points) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("conversion", conversion);
        editor.putInt("points", points);
        editor.commit();
    }

    public float getConversion() {
        return prefs.getFloat("conversion", 0);
    }

    public int getPoints() {
        return prefs.getInt("points", 0);
    }

    public void markClaimed() {
        // Stores wall-clock time in milliseconds for canClaim to compare against.
        prefs.edit().putLong("lastclaim", System.currentTimeMillis()).commit();
    }

    public boolean canClaim() {
        // True when more than 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the last
        // claim. With no claim stored the default of 0 makes it true. A clock set before the
        // stored time makes the difference negative and returns false.
        return (System.currentTimeMillis() - prefs.getLong("lastclaim", 0)) > 24 * 60 * 60 * 1000;
    }

    public void setEmail(String email) {
        prefs.edit().putString("email", email).commit();
    }

    /**
     * Reads the file line by line and joins the lines with newlines, using the platform default
     * charset. It then trims the result, so inner line breaks are kept but leading and trailing
     * whitespace is dropped. Opening a missing file throws to the caller.
     */
    public static String readFile(File file) throws Exception {
        FileInputStream fin = new FileInputStream(file);
        String ret = null;
        if (fin != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(fin);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString).append("\n");
            }
            fin.close();
            ret = stringBuilder.toString();
        }
        return ret.trim();
    }

    /**
     * Fixed invite sentence followed directly by the profile URL; AppHelper logs this before
     * launching an invite.
     */
    public static String getShareMessage(Context context) {
        String inviteMessage = "Get UNLIMITED FREE 3G, 4G and Talktime recharge with this app ";
        return new StringBuilder().append(inviteMessage).append(getInstance(context).getProfileUrl()).toString();
    }

    /**
     * Share card whose link is the referral URL, so visits through it carry this user's id.
     */
    public ShareLinkContent buildShareContent() {
        return new ShareLinkContent.Builder()
                .setContentTitle("Get FREE 3G, 4G and Talktime Recharge")
                .setContentDescription("Get UNLIMITED FREE 3G, 4G and Talktime recharge with the app. Its simple and FREE, Download Now.")
                .setImageUrl(Uri.parse("http://rewards.example/images/fb_invite_image.png"))
                .setContentUrl(Uri.parse(getReferralUrl()))
                .build();
    }

    /**
     * Set by FcmRegistrationIntent only after the server answers true to a token upload.
     */
    public boolean isFcmUploaded() {
        return prefs.getBoolean("fcup", false);
    }

    public void setFcmUploaded() {
        // apply writes in the background and does not report success.
        prefs.edit().putBoolean("fcup", true).apply();
    }

    /**
     * null until a token has been saved.
     */
    public String getFcmToken() {
        return prefs.getString("fcm", null);
    }

    public void setFcmToken(String token) {
        prefs.edit().putString("fcm", token).apply();
    }
}
