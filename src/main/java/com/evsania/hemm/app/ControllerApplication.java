/*
 * Application subclass that holds session state for the whole process. At startup it installs a
 * cookie manager that accepts all cookies, loads user info and environment values from default
 * SharedPreferences into maps, and resolves the MAC address. The setters write the preferences,
 * committing synchronously, and the maps together, while the authorized program and action lists
 * live only in memory. Other code reaches this object through getInstance, which returns null
 * until onCreate has run.
 */
package com.evsania.hemm.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evsania.hemm.app.util.MacAddressUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerApplication extends Application {

    /**
     * Assigned in onCreate and null before then.
     */
    private static ControllerApplication mInstance;

    private SharedPreferences mPreferences;

    /**
     * Keyed by Configuration's key arrays, with "?" marking a value that was never stored or has
     * been cleared.
     */
    private Map<String, String> mUserInfoMap;
    private Map<String, String> mEnvironmentMap;
    private String mMacAddress;
    /**
     * These lists are not persisted, so after a process restart they are empty until
     * setAuthorizedPgm or setAuthorizedAction runs again.
     */
    private List<Map<String, String>> mAuthorizedPgmList;
    private List<Map<String, String>> mAuthorizedActionList;
    /**
     * mTabkey is not loaded in onCreate, so getTabkey returns null after a restart even when
     * preferences hold a value.
     */
    private String mTabkey;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInstance = this;

        // Passing null as the store gives CookieManager its default in-memory store. Installing it
        // as the default handler lets HttpURLConnection requests send back cookies such as
        // JSESSIONID, and ACCEPT_ALL keeps cookies from any host.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mUserInfoMap = new HashMap<>();

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_USER_INFO.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_USER_INFO[sIdx];
            // The "?" default means that getLoginId yields "?" rather than null when no one has
            // logged in.
            mUserInfoMap.put(key, mPreferences.getString(key, "?"));
        }

        // Get environment to HashMap
        mEnvironmentMap = new HashMap<>();

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_ENVIRONMENT.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[sIdx];
            mEnvironmentMap.put(key, mPreferences.getString(key, "?"));
        }

        //取得本機Mac Address
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

        mMacAddress = MacAddressUtils.recupAdresseMAC(wm);
        if( mMacAddress == null ) {
            mMacAddress = "No MAC address.";
        }

        mAuthorizedPgmList = new ArrayList<>();
        mAuthorizedActionList = new ArrayList<>();
    }

    public static synchronized ControllerApplication getInstance()
    {
        return mInstance;
    }

    /**
     * A key absent from userInfoMap is stored as null. In SharedPreferences that removes the
     * entry, so the next startup reloads it as "?" while the in-memory map holds null. Keys
     * outside ARRAY_KEY_USER_INFO are ignored.
     */
    public void setUserInfo(Map<String, String> userInfoMap) {

        SharedPreferences.Editor editor = mPreferences.edit();

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_USER_INFO.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_USER_INFO[sIdx];
            editor.putString(key, userInfoMap.get(key));
            mUserInfoMap.put(key, userInfoMap.get(key));
        }

        // commit writes synchronously and blocks the calling thread until the disk write finishes.
        editor.commit();
    }

    /**
     * Resets both maps to "?", blanks the stored cookie entry and empties both authorized lists.
     * The cookie store installed in onCreate is left as it is.
     */
    public void clearUserInfo() {

        SharedPreferences.Editor editor = mPreferences.edit();

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_USER_INFO.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_USER_INFO[sIdx];
            editor.putString(key, "?");
            mUserInfoMap.put(key, "?");
        }

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_ENVIRONMENT.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[sIdx];
            editor.putString(key, "?");
            mEnvironmentMap.put(key, "?");
        }

        editor.putString(Configuration.COOKIE_KEY,"");
        editor.commit();

        mAuthorizedPgmList = new ArrayList<>();
        mAuthorizedActionList = new ArrayList<>();
    }

    /**
     * Same pattern as setUserInfo. Because of the shared comp code key, this overwrites the
     * company code stored by setUserInfo.
     */
    public void setEnvironment(Map<String, String> environmentMap) {

        SharedPreferences.Editor editor = mPreferences.edit();

        for(int sIdx = 0; sIdx < Configuration.ARRAY_KEY_ENVIRONMENT.length; ++sIdx) {
            String key = Configuration.ARRAY_KEY_ENVIRONMENT[sIdx];
            editor.putString(key, environmentMap.get(key));
            mEnvironmentMap.put(key, environmentMap.get(key));
        }

        editor.commit();
    }

    /**
     * Returns the live map, so a caller's edits change memory but not preferences.
     */
    public Map<String, String> getUserInfo() {
        return mUserInfoMap;
    }

    public Map<String, String> getEnvironment() {
        return mEnvironmentMap;
    }

    /**
     * Reads the environment copy of the company code, not the user-info copy.
     */
    public String getCompCode() {

        return mEnvironmentMap.get(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE);
    }

    public String getLoginId() {
        return mUserInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID);
    }

    public String getMacAddress() { return mMacAddress; }

    /**
     * FirebaseInstanceId.getToken returns null while the token has not yet been generated.
     */
    public String getToken() {
        return  FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Builds a new list but shares the caller's map objects. A null actionList throws.
     */
    public void setAuthorizedAction(List<Map<String, String>> actionList) {
        mAuthorizedActionList = new ArrayList<>();
        for (Map<String, String> actionMap : actionList) {
            mAuthorizedActionList.add(actionMap);
        }
    }

    /**
     * A null actionName throws. The whole list is scanned with no early exit, matching on the
     * "actName" key.
     */
    public boolean checkAuthorizedAction(String actionName) {

        boolean isAuthorizedAction = false;

        for (Map<String, String> map : mAuthorizedActionList) {
            if (actionName.equals(map.get("actName"))) {
                isAuthorizedAction = true;
            }
        }

        return isAuthorizedAction;
    }

    /**
     * Keeps only entries whose "pgmId" appears in ARRAY_PGM_ID and replaces names with local
     * string resources. For example, input [{pgmId=HEMMD010}, {pgmId=X}] yields one entry with the
     * title and description resources at index 0. Duplicate ids in the input produce duplicate
     * entries.
     */
    public void setAuthorizedPgm(List<Map<String, String>> pgmList) {

        mAuthorizedPgmList = new ArrayList<>();

        for(Map<String, String> pgmMap :pgmList) {
            for (int idx = 0; idx < Configuration.ARRAY_PGM_ID.length; idx++) {
                if (Configuration.ARRAY_PGM_ID[idx].equals(pgmMap.get("pgmId"))) {
                    Map<String, String> authorizedPgmMap = new HashMap<>();
                    authorizedPgmMap.put("pgmId", pgmMap.get("pgmId"));
                    authorizedPgmMap.put("pgmName", getResources().getString(Configuration.ARRAY_ID_TITLE_PGM[idx]));
                    authorizedPgmMap.put("pgmDscp", getResources().getString(Configuration.ARRAY_ID_DSCP_PGM[idx]));

                    mAuthorizedPgmList.add(authorizedPgmMap);
                }
            }
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        // The timestamp is saved even when the filtered list ends up empty.
        editor.putString(Configuration.KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME, Util.getTodayDateTime());
        editor.commit();

        Log.d("ControllerApplication", "size : " + mAuthorizedPgmList.size());
    }

    public List<Map<String, String>> getAuthorizedPgm() {return mAuthorizedPgmList; }

    /**
     * The value goes to preferences too, but getTabkey reads only the field.
     */
    public void setTabkey(String tabkey) {
        mTabkey = tabkey;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(Configuration.KEY_SHARE_PREFERENCES_TABKEY, tabkey);
        editor.commit();
    }

    public String getTabkey() {return mTabkey;}
}
