/*
 * Runs the app's main navigation-drawer screen. onCreate reads the stored user info: a login id of
 * "?" sends it to the login page, and any other id shows the main page while the stored
 * credentials are re-checked with the server. Drawer taps and preference changes both go through
 * loadFragment, which records the page in the static index and tag, checks the menu item, sets the
 * title and posts the fragment swap to the main thread. A successful login reply stores user and
 * environment maps in the application object, and any failure falls back to the login page.
 * processIntent, run on start and resume, opens another activity named in the launching intent.
 */
package com.evsania.hemm.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.BlankFragment;
import com.evsania.hemm.app.fragment.ChgEnvFragment;
import com.evsania.hemm.app.fragment.LoginFragment;
import com.evsania.hemm.app.fragment.MainFragment;
import com.evsania.hemm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static state shared by loadFragment and onSharedPreferenceChanged: the drawer menu position
     * and fragment tag of the page on screen. onCreate resets both, so a new instance never starts
     * on another instance's page.
     */
    public static int mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
    // tags used to attach the fragments
    public static String mCurrFragmentTag = Configuration.TAG_FRAGMENT_MAIN;

    // user name
    private TextView mTxtCurrUserName;
    /**
     * Shows country, location and carrier joined by hyphens, set at startup and again when the
     * company-code preference changes.
     */
    private TextView mTxtCurrEnv;

    // toolbar titles respected to selected nav menu item
    private String[] mActivityTitles;
    private ArrayAdapter mArrayAdapterPgm;

    private NavigationView mNavigationView;

    /**
     * Created in onCreate on the main thread, so runnables posted by loadFragment run there once
     * the current message has finished.
     */
    private Handler mHandler;

    // Shared Preferences Reference
    private SharedPreferences mPreferences;

    private TextView mTxtAppTitle;

    /**
     * Password given to the latest login call, held so the asynchronous success listener can store
     * it in the user info along with the server's answer.
     */
    private String mTempPassword;

    /**
     * Used both as the log tag and as the tag attached to this screen's server requests.
     */
    private static final String REQUEST_TAG = MainActivity.class.getSimpleName();

    /**
     * Replaced on every onResume, so the update check repeats each time the screen returns to the
     * foreground.
     */
    private UpdateManager mUpdateManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Asks for any missing permissions; the answer arrives later in onRequestPermissionsResult
        // and nothing below waits for it.
        checkPermissions();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Listens on the default preferences so that writes under the watched keys refresh the
        // drawer header or reload the page.
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The drawer header's first view holds the title, user name and environment text views; a
        // title T becomes "T (V)" with V the configured version name.
        mTxtAppTitle        = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_app_title);
        mTxtAppTitle.setText(mTxtAppTitle.getText().toString() + " (" + Configuration.VERSION_NAME + ")");

        mTxtCurrUserName    = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_user_name);
        mTxtCurrEnv         = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_env);

        mCurrNavItemIndex   = Configuration.INDEX_MENU_ITEM_MAIN;
        mCurrFragmentTag    = Configuration.TAG_FRAGMENT_MAIN;

        Map<String, String> userInfoMap = ControllerApplication.getInstance().getUserInfo();
        String  loginId     = userInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID);
        String  password    = userInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_PERMISSION);


        // A stored login id of "?" is treated as no login, so the login page is chosen. Any other
        // id shows the main page at once, fills the header from the stored values and re-validates
        // them with the server in the background.
        if ("?".equals(loginId)) {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_LOGIN;
            mCurrFragmentTag = Configuration.TAG_FRAGMENT_LOGIN;
        } else {
            mCurrNavItemIndex = Configuration.INDEX_MENU_ITEM_MAIN;
            mCurrFragmentTag = Configuration.TAG_FRAGMENT_MAIN;

            mTxtCurrUserName.setText(userInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_USER_NAME));

            Map<String, String> environmentMap = ControllerApplication.getInstance().getEnvironment();
            mTxtCurrEnv.setText(environmentMap.get(Configuration.KEY_SHARE_PREFERENCES_COUNTRY) + "-" + environmentMap.get(Configuration.KEY_SHARE_PREFERENCES_LOCATION) + "-" + environmentMap.get(Configuration.KEY_SHARE_PREFERENCES_CARRIER));

            // The reply arrives asynchronously; on failure its listeners replace whatever page
            // loadFragment has shown by then with the login page.
            login(loginId, password);

        }

        mHandler            = new Handler();
        // Must be loaded before initToolbar, which shows the array's first entry as the initial
        // title.
        mActivityTitles     = getResources().getStringArray(R.array.nav_item_activity_titles);


        // toolbar
        Toolbar toolbar = initToolbar(R.id.toolbar);

        // navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's home button to the drawer; syncState draws the icon that matches the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        // load navigation menu
        loadFragment(mCurrNavItemIndex, mCurrFragmentTag);

        // onResume runs right after onCreate and starts another check with a fresh manager.
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo();

        // onStart calls this too; the first call strips the extras, so the second finds none and
        // returns.
        processIntent();
    }

    /**
     * Sends the id, the password and the device MAC address with xctl=checkpwd. On success the
     * reply's fields are split into a user map (login id, this password, name and organisation
     * units) and an environment map (country, location, carrier, company code), both handed to the
     * application object, and then three follow-up requests are issued. A false success flag,
     * unparsable JSON or a network error each show an alert and swap in the login page.
     */
    public void login(String loginId, String password) {
        mTempPassword = password;

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("xctl", "checkpwd");
        mParams.put("id", loginId);
        mParams.put("pwd", password);
        mParams.put("macAddress", ControllerApplication.getInstance().getMacAddress());

        RequestController.getmInstance().makeStringRequest(this,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean and each getString below throw JSONException when a key
                            // is missing or has the wrong type, so an incomplete success reply
                            // ends in the catch branch before anything is stored.
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                String loginId      = jsonObject.getString("loginId");
                                String userName     = jsonObject.getString("userName");
                                String  company     = jsonObject.getString("company");
                                String  department  = jsonObject.getString("department");
                                String  division    = jsonObject.getString("division");
                                String  section1    = jsonObject.getString("section1");
                                String  section2    = jsonObject.getString("section2");
                                String  country     = jsonObject.getString("country");
                                String  location    = jsonObject.getString("location");
                                String  carrier     = jsonObject.getString("carrier");
                                String  compCode    = jsonObject.getString("compCode");

                                Map<String, String> userInfoMap = new HashMap<String, String>();
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID, loginId);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_PERMISSION, mTempPassword);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_USER_NAME, userName);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_COMPANY, company);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_DEPARTMENT, department);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_DIVISION, division);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_SECTION1, section1);
                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_SECTION2, section2);

                                ControllerApplication.getInstance().setUserInfo(userInfoMap);

                                Map<String, String> environmentMap = new HashMap<String, String>();
                                environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COUNTRY, country);
                                environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_LOCATION, location);
                                environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_CARRIER, carrier);
                                environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE, compCode);

                                ControllerApplication.getInstance().setEnvironment(environmentMap);

                                // Issued only after both maps are stored, so any of these requests
                                // that reads the application's user info or environment sees this
                                // login's values.
                                RequestController.getmInstance().setMacAddress(getApplicationContext());
                                RequestController.getmInstance().getAuthorizedPgm(getApplicationContext());
                                RequestController.getmInstance().getAuthorizedAction(getApplicationContext());

                            } else {
                                String msg = jsonObject.getString("msg");

                                // The server's msg text is appended to the generic failure text
                                // after a space.
                                new GenericAlertDialog().showAlert(MainActivity.this,
                                        getResources().getString(R.string.title_fragment_login),
                                        getResources().getString(R.string.msg_login_failed) + " " + msg
                                );

                                Fragment fragment = new LoginFragment();
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                fragmentTransaction.replace(R.id.frame_layout_main, fragment, Configuration.TAG_FRAGMENT_MAIN);
                                // commitAllowingStateLoss lets the swap go ahead even when the
                                // reply arrives after the activity has saved its state, where
                                // commit would throw IllegalStateException.
                                fragmentTransaction.commitAllowingStateLoss();

                                // Checks the login entry directly, without going through
                                // loadFragment, so the static index and tag keep their previous
                                // values.
                                mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);

                            }

                        } catch (JSONException e) {
                            new GenericAlertDialog().showAlert(MainActivity.this,
                                    getResources().getString(R.string.title_fragment_login),
                                    getResources().getString(R.string.msg_json_exception)
                            );

                            Fragment fragment = new LoginFragment();
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                            fragmentTransaction.replace(R.id.frame_layout_main, fragment, Configuration.TAG_FRAGMENT_MAIN);
                            fragmentTransaction.commitAllowingStateLoss();

                            mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(REQUEST_TAG, error.getMessage(), error);

                        // When the error carries no message, the alert text ends with "null".
                        new GenericAlertDialog().showAlert(MainActivity.this,
                                getResources().getString(R.string.title_fragment_login),
                                getResources().getString(R.string.msg_response_error) + error.getMessage()
                        );

                        Fragment fragment = new LoginFragment();
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.frame_layout_main, fragment, Configuration.TAG_FRAGMENT_MAIN);
                        fragmentTransaction.commitAllowingStateLoss();

                        mNavigationView.getMenu().getItem(Configuration.INDEX_MENU_ITEM_LOGIN).setChecked(true);

                    }
                },
                mParams,
                REQUEST_TAG
        );
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is tested on its own; the "xxxxxx" default appears only when the change removed
        // the key.
        if (key.equals(Configuration.KEY_SHARE_PREFERENCES_USER_NAME)) {
            mTxtCurrUserName.setText(sharedPreferences.getString(key, "xxxxxx"));
        }

        // Recreates the page on screen from the static index and tag once this value is written.
        if (key.equals(Configuration.KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME)) {
            loadFragment(mCurrNavItemIndex, mCurrFragmentTag);
        }

        // Only the company-code key refreshes the header, which then reads country, location and
        // carrier as stored at that moment; a change to one of those three keys alone does not
        // update it.
        if (key.equals(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE)) {
            mTxtCurrEnv.setText(sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_COUNTRY, "xxxxxx")  + "-" +
                    sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_LOCATION, "xxxxxx") + "-" +
                    sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_CARRIER, "xxxxxx")
            );
        }
    }

    /**
     * Records the page in the static fields, checks its menu item and sets its title at once, then
     * defers the fragment replacement to the handler. navItemIndex must be a valid position in
     * both the drawer menu and the titles array, or getItem or the array lookup throws.
     */
    public void loadFragment(int navItemIndex, String fragmentTag) {

        mCurrNavItemIndex   = navItemIndex;
        mCurrFragmentTag    = fragmentTag;

        selectNavMenu(navItemIndex);

        setToolbarTitle(R.id.toolbar, navItemIndex);

        // Copies the index and tag when posted, so changes to the static fields before it runs
        // don't change which page it installs.
        class PendingRunnable implements Runnable {
            private int navItemIndex;
            private String fragmentTag;
            public PendingRunnable(int navItemIndex, String fragmentTag) {
                this.navItemIndex = navItemIndex;
                this.fragmentTag = fragmentTag;
            }
            @Override
            public void run() {
                    // launch menu's according to selected item
                    if (!isDestroyed()) {

                        // A new fragment is built on every load, so reloading the same page drops
                        // its previous state.
                        Fragment currFragment   = getFragment(navItemIndex);

                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.frame_layout_main, currFragment, fragmentTag);
                        fragmentTransaction.commitAllowingStateLoss();

                    }
            }
        }

        mHandler.post(new PendingRunnable(navItemIndex, fragmentTag));

        //refresh toolbar menu
        invalidateOptionsMenu();
    }

    /**
     * Maps a menu position to a new fragment; any position other than main, login or
     * change-environment gets a blank fragment.
     */
    private Fragment getFragment(int navItemIndex) {
        Fragment fragment;

        switch (navItemIndex) {
            case Configuration.INDEX_MENU_ITEM_MAIN:
                fragment = new MainFragment();
                break;
            case Configuration.INDEX_MENU_ITEM_LOGIN:
                fragment = LoginFragment.newInstance();
                break;
            case Configuration.INDEX_MENU_ITEM_CHG_ENV:
                fragment = ChgEnvFragment.newInstance();
                break;
            default:
                fragment = BlankFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the toolbar shows no options.
        return true;
    }

    /**
     * An unrecognised item id keeps the previous page values, so that page is reloaded. Choosing
     * login only queues the logout request and clears the local user info at once, without waiting
     * for the reply.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_main) {

            mCurrNavItemIndex   = Configuration.INDEX_MENU_ITEM_MAIN;
            mCurrFragmentTag    = Configuration.TAG_FRAGMENT_MAIN;

        } else if (id == R.id.nav_login) {

            logout();
            ControllerApplication.getInstance().clearUserInfo();

            mCurrNavItemIndex   = Configuration.INDEX_MENU_ITEM_LOGIN;
            mCurrFragmentTag    = Configuration.TAG_FRAGMENT_LOGIN;

        }

        else if (id == R.id.nav_chg_env) {

            mCurrNavItemIndex   = Configuration.INDEX_MENU_ITEM_CHG_ENV;
            mCurrFragmentTag    = Configuration.TAG_FRAGMENT_CHG_ENV;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Checks the tapped item; loadFragment then checks the item at the stored position as
        // well.
        item.setChecked(true);

        loadFragment(mCurrNavItemIndex, mCurrFragmentTag);
        return true;
    }

    private void selectNavMenu(int navItemIndex) {
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().getItem(navItemIndex).setChecked(true);
        mCurrNavItemIndex = navItemIndex;
    }

    /**
     * Finds the title view by its fixed id and shows mActivityTitles[navItemIndex], so index 1
     * shows the array's second entry. It also hides the action bar's own title so that only this
     * view shows.
     */
    public void setToolbarTitle(int tbrId, int navItemIndex) {
        TextView textView = (TextView) findViewById(R.id.txt_title);

        textView.setText(mActivityTitles[navItemIndex]);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Needs mActivityTitles already loaded, because it shows entry 0 as the starting title before
     * loadFragment sets the proper one.
     */
    public Toolbar initToolbar(int tbrId) {
        Toolbar toolbar = (Toolbar) findViewById(tbrId);
        TextView textView = (TextView) findViewById(R.id.txt_title);

        textView.setText(mActivityTitles[0]);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return toolbar;
    }

    /**
     * Queues an xctl=logout request that asks for JSON; a reply is ignored, and only a failure is
     * reported in an alert.
     */
    public void logout() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("xctl", "logout");
        mParams.put("type", "json");

        RequestController.getmInstance().makeStringRequest(this,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(REQUEST_TAG, error.getMessage(), error);

                        new GenericAlertDialog().showAlert(MainActivity.this,
                                getResources().getString(R.string.title_fragment_logout),
                                getResources().getString(R.string.msg_response_error) + error.getMessage()
                        );

                    }
                },
                mParams,
                REQUEST_TAG
        );



    }



    @Override
    protected void onStart() {

        super.onStart();

        processIntent();

    }

    /**
     * Opens the activity named by the fully qualified class name in the launching intent's
     * activity extra, passing engNo on under KEY_PARAMETER_ENG_NO. Nothing happens unless both msg
     * and activity are present and a login is stored; msg is used only in that presence test.
     */
    private void processIntent() {

        Intent  intent      = getIntent();
        String  msg         = intent.getStringExtra("msg");
        String  activity    = intent.getStringExtra("activity");
        String  engNo       = intent.getStringExtra("engNo");

        // The extras are removed before any check, so each request is acted on once even though
        // both onStart and onResume call this.
        intent.removeExtra("msg");
        intent.removeExtra("activity");
        intent.removeExtra("engNo");

        if (msg == null || activity == null) {
            return;
        }

        String loginId  = ControllerApplication.getInstance().getUserInfo().get(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID);

        if ("?".equals(loginId)) {
            return;
        }

        try {

            // Loads the class without running its static initialisers; a class that is not an
            // Activity is reported the same way as a missing one.
            Class<?> targetClass    = Class.forName(activity, false, getClassLoader());
            if (!Activity.class.isAssignableFrom(targetClass)) {
                throw new ClassNotFoundException(activity);
            }

            Intent  targetIntent    = new Intent(this, targetClass);

            Bundle  bundle          = new Bundle();
            bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);
            targetIntent.putExtras(bundle);
            // The same bundle goes into the intent extras and into startActivity's options
            // argument.
            startActivity(targetIntent, bundle);

        } catch (ClassNotFoundException e) {

            new GenericAlertDialog().showAlert(this,
                    "Error",
                    "Class not found ! " + activity
            );

        }




    }

    /**
     * Collects every entry of Configuration.PERMISSIONS not yet granted and requests them together
     * under REQUEST_CODE_PERMISSION_ALL; when none are missing, no request is made. It always
     * returns true.
     */
    private boolean checkPermissions() {
        List<String> permissionsNeedList = new ArrayList<>();

        for (String permission : Configuration.PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedList.add(permission);
                Log.d(REQUEST_TAG, "permission need : " + permission);
            }
        }

        if (!permissionsNeedList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeedList.toArray(new String[permissionsNeedList.size()]),  Configuration.REQUEST_CODE_PERMISSION_ALL);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(REQUEST_TAG, "" + requestCode);

        switch (requestCode) {
            case Configuration.REQUEST_CODE_PERMISSION_ALL:
                ArrayList<String>   notAllowPermissionList = new ArrayList<>();

                // An interrupted request delivers empty arrays, so nothing is reported. Otherwise
                // each denied permission is collected; with three requested and one denied, the
                // toast lists just that one in brackets, as ArrayList.toString formats it.
                if (grantResults.length > 0) {
                    for(int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            notAllowPermissionList.add(permissions[i]);

                            Log.d(REQUEST_TAG, "not allow : " + permissions[i]);
                        }
                    }

                    if (notAllowPermissionList.size() > 0) {
                        Toast.makeText(this, getResources().getString(R.string.msg_permission_not_allow_list) + "\n" + notAllowPermissionList.toString(), Toast.LENGTH_LONG).show();
                    }

                }
            default:
        }
    }

}
