/*
 * Shared constants for the app: cookie header names, date patterns, server URLs built from the
 * build-time host, program ids with their matching resources, company and status codes, preference
 * keys, menu indices, request codes and runtime permissions. ControllerApplication walks
 * ARRAY_KEY_USER_INFO and ARRAY_KEY_ENVIRONMENT to load and save its stored values. It reads the
 * four ARRAY_*_PGM arrays by one shared index when it filters authorized programs, so those arrays
 * must stay aligned.
 */
package com.evsania.hemm.app;

import android.Manifest;

public class Configuration {

    /**
     * COOKIE_KEY is also a SharedPreferences key: clearUserInfo blanks the stored entry under this
     * name.
     */
    public static final String COOKIE_KEY = "Cookie";
    public static final String SET_COOKIE_KEY = "Set-Cookie";
    public static final String COOKIE_JSESSIONID = "JSESSIONID";

    /**
     * Datetime patterns are built by concatenation, so the standard one is "yyyy-MM-dd HH:mm:ss"
     * and the JSON one is "yyyyMMdd HH:mm:ss". The JSON variants drop the date separators only.
     */
    public static final String DATE_FORMAT_STANDARD = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT_STANDARD = DATE_FORMAT_STANDARD + " HH:mm:ss";
    public static final String DATETIME_MIN_FORMAT_STANDARD = DATE_FORMAT_STANDARD + " HH:mm";

    public static final String DATE_FORMAT_JSON = "yyyyMMdd";
    public static final String DATETIME_FORMAT_JSON = DATE_FORMAT_JSON + " HH:mm:ss";
    public static final String DATETIME_MIN_FORMAT_JSON = DATE_FORMAT_JSON + " HH:mm";

    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * Every URL derives from BuildConfig.WEB_HOST, so the build picks the server. For example,
     * APPLY_PHOTO_UPLOAD_URL becomes host +
     * "/plus/ActionDispatcher?action=HEMMD010_UploadApplyPhotoByEngNo", which embeds the program
     * id HEMMD010.
     */
    public static final String WEB_HOST = BuildConfig.WEB_HOST;
    public static final String WEB_SERVICE_URL = WEB_HOST + "/plus/ActionDispatcher";
    public static final String APPLY_PHOTO_UPLOAD_URL = WEB_SERVICE_URL +
            "?action=HEMMD010_UploadApplyPhotoByEngNo";

    public static final int REQUEST_METHOD = 1;

    public static final String APK_SAVE_FILE_NAME = "engineering_pa.apk";

    public static final String CAMERA_STORAGE_DIRECTORY = "/DCIM/Camera/";

    public static final String PACKAGE_NAME = "com.evsania.hemm.app";

    /**
     * These version values are fixed constants and are not read from the installed package.
     */
    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 5;

    /**
     * Parallel arrays: entry i of each describes the same program. setAuthorizedPgm indexes the
     * title and description arrays with the index found in ARRAY_PGM_ID, so a program added here
     * without matching entries in the other arrays throws ArrayIndexOutOfBoundsException there.
     */
    public static final String[] ARRAY_PGM_ID = { "HEMMD010" };
    public static final int[] ARRAY_ID_TITLE_PGM = { R.string.title_pgm_engineering_application };
    public static final int[] ARRAY_ID_DSCP_PGM =  { R.string.dscp_pgm_engineering_application };
    public static final int[] ARRAY_ID_IMAGE_PGM = { R.drawable.img_engineering_application };

    public static final String CODE_COMP_CODE_BKK = "ELHB1";
    public static final String CODE_COMP_CODE_KLG = "ELHK1";
    public static final String CODE_COMP_CODE_PEN = "ELHP1";
    public static final String CODE_COMP_CODE_SHG = "ELHH1";
    public static final String CODE_COMP_CODE_TCG = "ELHT1";
    public static final String CODE_COMP_CODE_TPE = "ELHS1";

    public static final String SYSTEM_ID = "HEMM";
    public static final String PGM_ID_ENGINEERING_APPLICATION = "HEMMD010";

    public static final String TAG_FRAGMENT_MAIN = "main";
    public static final String TAG_FRAGMENT_LOGIN = "login";
    public static final String TAG_FRAGMENT_CHG_ENV = "chgEnv";
    public static final String TAG_FRAGMENT_SETTINGS = "settings";

    /**
     * The same resources as index 0 of the parallel arrays, exposed individually for the single
     * program.
     */
    public static final int ID_TITLE_PGM_ENGINEERING_APPLICATION = R.string.title_pgm_engineering_application;
    public static final int ID_DSCP_PGM_ENGINEERING_APPLICATION =  R.string.dscp_pgm_engineering_application;
    public static final int ID_IMAGE_PGM_ENGINEERING_APPLICATION = R.drawable.img_engineering_application;

    public static final String TYPE_CODE_ENGINEERING_APPLICATION = "STYPE";
    public static final String STATUS_CODE_ENGINEERING_APPLICATION = "ESTUS";

    /**
     * Status values are kept as strings, so they must be compared with equals.
     */
    public static final String STATUS_ENGINEERING_APPLICATION_APPROVING = "2";
    public static final String STATUS_ENGINEERING_APPLICATION_PROCESSING = "3";
    public static final String STATUS_ENGINEERING_APPLICATION_CANCEL = "4";
    public static final String STATUS_ENGINEERING_APPLICATION_CLOSED = "5";
    public static final String STATUS_ENGINEERING_APPLICATION_COMPLETED = "6";
    public static final String STATUS_ENGINEERING_APPLICATION_RETURN = "7";
    public static final String STATUS_ENGINEERING_APPLICATION_CREATE_PR = "8";
    public static final String STATUS_ENGINEERING_APPLICATION_RECOMMENDATION = "9";

    /**
     * Colors are "#RRGGBB" strings, and only three statuses have one.
     */
    public static final String COLOR_ENGINEERING_APPLICATION_STATUS_PROCESSING = "#FFE600";
    public static final String COLOR_ENGINEERING_APPLICATION_STATUS_CANCEL = "#FF0000";
    public static final String COLOR_ENGINEERING_APPLICATION_STATUS_CLOSED = "#008800";

    /**
     * KEY_SHARE_PREFERENCES_COMP_CODE appears in both ARRAY_KEY_USER_INFO and
     * ARRAY_KEY_ENVIRONMENT. setUserInfo and setEnvironment therefore write the same stored entry,
     * and whichever commits last wins on disk. In memory, each map keeps its own copy.
     */
    public static final String KEY_SHARE_PREFERENCES_LOGIN_ID = "login";
    public static final String KEY_SHARE_PREFERENCES_PERMISSION = "permission";
    public static final String KEY_SHARE_PREFERENCES_USER_NAME = "userName";
    public static final String KEY_SHARE_PREFERENCES_COMP_CODE = "compCode";
    public static final String KEY_SHARE_PREFERENCES_DEPARTMENT = "department";
    public static final String KEY_SHARE_PREFERENCES_DIVISION = "division";
    public static final String KEY_SHARE_PREFERENCES_SECTION1 = "section1";
    public static final String KEY_SHARE_PREFERENCES_SECTION2 = "section2";

    public static final String KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME = "authorizedPgmTime";

    public static final String KEY_SHARE_PREFERENCES_COUNTRY = "country";
    public static final String KEY_SHARE_PREFERENCES_LOCATION = "location";
    public static final String KEY_SHARE_PREFERENCES_CARRIER = "carrier";
    public static final String KEY_SHARE_PREFERENCES_COMPANY = "company";
    public static final String KEY_SHARE_PREFERENCES_TABKEY = "tabkey";

    public static final int INDEX_MENU_ITEM_MAIN = 0;
    public static final int INDEX_MENU_ITEM_LOGIN = 1;
    public static final int INDEX_MENU_ITEM_CHG_ENV = 2;
    public static final int INDEX_MENU_ITEM_SETTINGS = 3;

    public static final String[] ARRAY_KEY_USER_INFO = {
            KEY_SHARE_PREFERENCES_LOGIN_ID,
            KEY_SHARE_PREFERENCES_PERMISSION,
            KEY_SHARE_PREFERENCES_USER_NAME,
            KEY_SHARE_PREFERENCES_COMP_CODE,
            KEY_SHARE_PREFERENCES_DEPARTMENT,
            KEY_SHARE_PREFERENCES_DIVISION,
            KEY_SHARE_PREFERENCES_SECTION1,
            KEY_SHARE_PREFERENCES_SECTION2
    };

    /**
     * The trailing comma is legal Java and adds no element, so this array has four keys.
     */
    public static final String[] ARRAY_KEY_ENVIRONMENT = {
            KEY_SHARE_PREFERENCES_COUNTRY,
            KEY_SHARE_PREFERENCES_LOCATION,
            KEY_SHARE_PREFERENCES_CARRIER,
            KEY_SHARE_PREFERENCES_COMP_CODE,
    };

    public static final String KEY_PARAMETER_APPLY_PHOTO = "applyPhoto";
    public static final String KEY_PARAMETER_PHOTO_APPLY_UPLOAD = "photoApplyUpload";

    public static final String KEY_PARAMETER_ENG_NO = "engNo";
    public static final String KEY_PARAMETER_ROOM_NO = "roomNo";

    /**
     * 300 by 400 pixels gives a 3:4 portrait photo.
     */
    public static final int PIXEL_PHOTO_APPLY_WIDTH = 300;
    public static final int PIXEL_PHOTO_APPLY_HEIGHT = 400;

    /**
     * These request codes must stay distinct so that returned activity results can be told apart.
     */
    public static final int REQUEST_CODE_ENGINEERING_APPLICATION_APPLY = 1;
    public static final int REQUEST_CODE_ENGINEERING_APPLICATION_MAINTAIN = 2;
    public static final int REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM = 3;

    /* ***** 許可權設定 ***** */
    public static final int REQUEST_CODE_PERMISSION_ALL = 0; // 全部許可權
    /**
     * REQUEST_CODE_PERMISSION_ALL (0) requests the whole PERMISSIONS array at once. The
     * single-permission codes equal the permission's index in PERMISSIONS plus one.
     */
    public static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1; // 讀儲存卡許可權
    public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 2; // 寫儲存卡許可權
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 3; // 拍照照許可權
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, // 讀儲存卡許可權
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 寫儲存卡許可權
            Manifest.permission.CAMERA // 拍照照許可權
    };

}
