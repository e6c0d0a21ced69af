/*
 * Shows the header details of one engineering application, picked by an engineering number taken
 * from the launching intent, above three tabs (assign, material, process), each given that same
 * number. onCreate binds the toolbar and the header text views, builds the pager adapter and then
 * calls loadData. loadData sends one string request through RequestController, naming a server
 * action and carrying JSON parameters. Its success listener fills the header views from the
 * response, and every failure path shows a GenericAlertDialog. The header views must be bound
 * before loadData runs, because its listener writes into them.
 */
package com.evsania.hemm.app;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.BlankFragment;
import com.evsania.hemm.app.fragment.EngineeringApplicationAssignFragment;
import com.evsania.hemm.app.fragment.EngineeringApplicationMaterialFragment;
import com.evsania.hemm.app.fragment.EngineeringApplicationProcessFragment;
import com.evsania.hemm.app.request.RequestController;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationMaintainActivity extends AppCompatActivity {
    /**
     * Content root of the activity, used only as the source of a Context and Resources for the
     * alert dialogs.
     */
    private View mView;
    // Tag for requests and logging
    private static final String REQUEST_TAG = EngineeringApplicationMaintainActivity.class.getSimpleName();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout mTabLayout;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Engineering number read from the intent extras; it is sent in the request and handed to
     * every tab fragment through the adapter.
     */
    private String mEngNo;
    /**
     * Header views, looked up once in onCreate and written by the loadData success listener;
     * mTxtLabRoomNo is the label for mTxtRoomNo and is shown or hidden together with it.
     */
    private TextView mTxtEngNo;
    private TextView mTxtSDate;
    private TextView mTxtRoomNo;
    private TextView mTxtLabRoomNo;
    private TextView mTxtTrnsDeptName;
    private TextView mTxtApplicant;
    private TextView mTxtContent;
    private TextView mTxtDealDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_engineering_application_maintain);
        initToolbar(R.id.toolbar_engineering_application_maintain,
                R.id.txt_title_engineering_application_maintain,
                this.getResources().getString(R.string.title_act_engineering_application_maintain));
        mView = this.findViewById(android.R.id.content);
        // Touching the main container hides the soft keyboard; returning false leaves the touch
        // unconsumed, so child views still receive it.
        this.findViewById(R.id.line_engineering_application_maintain)
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Util.hideSoftKeyboard(v);
                        return false;
                    }
                });

        // The launching intent must carry extras containing this key, because getExtras() returns
        // null when there are none and the value is used in loadData.
        mEngNo = this.getIntent().getExtras().getString(Configuration.KEY_PARAMETER_ENG_NO);
        mTxtEngNo = (TextView) findViewById(R.id.txt_eng_no);
        // The number is shown at once, before the request for the other fields completes.
        mTxtEngNo.setText(mEngNo);
        mTxtSDate = (TextView) findViewById(R.id.txt_s_date);
        mTxtLabRoomNo = (TextView) findViewById(R.id.txt_lab_room_no);
        mTxtRoomNo = (TextView) findViewById(R.id.txt_room_no);
        mTxtTrnsDeptName = (TextView) findViewById(R.id.txt_trns_dept_name);
        mTxtApplicant = (TextView) findViewById(R.id.txt_applicant);
        mTxtContent = (TextView) findViewById(R.id.txt_content);
        mTxtDealDate = (TextView) findViewById(R.id.txt_deal_date);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter =
                new SectionsPagerAdapter(this, getSupportFragmentManager(), mEngNo);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pgr_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.tab_type);
        // The tab labels come from the adapter's getPageTitle, and selecting a tab moves the
        // pager.
        mTabLayout.setupWithViewPager(mViewPager);
        // Keeps the keyboard closed when the screen opens, even if a child view takes focus.
        this.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Called last, so that every view the response listener writes to is already bound.
        this.loadData();
    }

    /**
     * Builds a form map with "action" naming the server operation and "params" holding a JSON
     * string of company code and engineering number, then hands it to RequestController under
     * REQUEST_TAG. The result arrives later in listener or errListener, so this method returns
     * before any field is filled; calling it again refetches and overwrites the header.
     */
    public void loadData() {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetEngineeringApplicationByEngNo");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode",
                    ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo", mEngNo.toString());

            // The whole JSON object goes as one string value, e.g. {"compCode":..., "engNo":...}.
            mParams.put("params", jsonObject.toString());

            // Listeners
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // A missing "success" key throws JSONException and ends in the JSON error
                        // alert below.
                        boolean bSuccess = jsonObject.getBoolean("success");

                        if (bSuccess) {
                            try {
                                // The date is reformatted for display; if the formatter throws
                                // ParseException, the raw server string is shown instead.
                                mTxtSDate.setText(Util.getDatetimeMinFormatStandard(
                                        Util.defaultString(jsonObject.getString("sDate"))));
                            } catch (ParseException pe) {
                                mTxtSDate.setText(jsonObject.getString("sDate"));
                            }
                            // A missing "roomNo" key throws here, before the visibility check
                            // below runs.
                            mTxtRoomNo.setText(jsonObject.getString("roomNo"));
                            // An empty or null roomNo hides both the room label and its value, so
                            // no bare label is shown.
                            if (jsonObject.isNull("roomNo") ||
                                    "".equals(jsonObject.getString("roomNo"))) {
                                mTxtLabRoomNo.setVisibility(View.GONE);
                                mTxtRoomNo.setVisibility(View.GONE);
                            } else {
                                mTxtLabRoomNo.setVisibility(View.VISIBLE);
                                mTxtRoomNo.setVisibility(View.VISIBLE);
                            }

                            mTxtTrnsDeptName
                                    .setText(jsonObject.getString("trnsDeptName"));
                            // Department name and applicant are limited to one line and cut with a
                            // trailing ellipsis, while content may wrap.
                            mTxtTrnsDeptName.setMaxLines(1);
                            mTxtTrnsDeptName.setEllipsize(TextUtils.TruncateAt.END);

                            mTxtApplicant
                                    .setText(jsonObject.getString("applicant"));
                            mTxtApplicant.setMaxLines(1);
                            mTxtApplicant.setEllipsize(TextUtils.TruncateAt.END);

                            mTxtContent.setText(jsonObject.getString("content"));

                            try {
                                mTxtDealDate.setText(Util.getDatetimeMinFormatStandard(
                                        Util.defaultString(jsonObject.getString("dealDate"))));
                            } catch (ParseException pe) {
                                mTxtDealDate.setText(jsonObject.getString("dealDate"));
                            }
                        } else {
                            // On a reported failure, the server's "msg" is appended after a space
                            // to the localized failure text, and no field is changed.
                            String strMsg = jsonObject.getString("msg");
                            new GenericAlertDialog().showAlert(
                                    mView.getContext(),
                                    mView.getResources().getString(
                                            R.string.title_get_engineering_application),
                                    mView.getResources().getString(
                                            R.string.msg_get_engineering_application_failed)
                                            + " " + strMsg);
                        }
                    } catch (JSONException jsone) {
                        // Any missing key or malformed body ends here; fields set before the
                        // failing key keep their new values.
                        new GenericAlertDialog().showAlert(
                                mView.getContext(),
                                mView.getResources().getString(
                                        R.string.title_get_engineering_application),
                                mView.getResources().getString(
                                        R.string.msg_json_exception));
                    }
                }
            };

            Response.ErrorListener errListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(REQUEST_TAG, volleyError.getMessage(),
                            volleyError);
                    // The Volley message is appended with no separator after the localized error
                    // text.
                    new GenericAlertDialog().showAlert(
                            mView.getContext(),
                            mView.getResources().getString(
                                    R.string.title_get_engineering_application),
                            mView.getResources().getString(
                                    R.string.msg_response_error)
                                    + Util.defaultString(volleyError.getMessage()));
                }
            };

            // String request
            RequestController.getmInstance().makeStringRequest(
                    this,
                    listener,
                    errListener,
                    mParams, REQUEST_TAG
            );

        } catch (JSONException jsone) {
            // Only the JSON put calls can throw here, so in that case no request is sent at all.
            new GenericAlertDialog()
                    .showAlert(
                            mView.getContext(),
                            mView.getResources().getString(
                                    R.string.title_get_engineering_application),
                            this.getResources().getString(
                                    R.string.msg_json_exception));
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        private FragmentManager mFragmentManager;
        /**
         * Copy of the engineering number, passed to each tab fragment's newInstance.
         */
        private String mEngNo;

        public SectionsPagerAdapter(Context context, FragmentManager fmgr, String engNo) {
            super(fmgr);
            mContext = context;
            mFragmentManager = fmgr;
            mEngNo = engNo;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            switch (pos) {
                case 0: // Assign
                    fragment = EngineeringApplicationAssignFragment.newInstance(mEngNo);
                    break;
                case 1: // Material
                    fragment =
                            EngineeringApplicationMaterialFragment.newInstance(mEngNo);
                    break;
                case 2: // Process
                    fragment = EngineeringApplicationProcessFragment.newInstance(mEngNo);
                    break;
                default:
                    fragment = BlankFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three tabs; it must agree with the cases in getItem and getPageTitle, or
            // the pager would show blank pages or untitled tabs.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays null for positions outside 0–2, which gives an untitled tab.
            String strPageTitle = null;
            switch (position) {
                case 0:
                    strPageTitle = EngineeringApplicationMaintainActivity.this
                            .getResources().getString(
                                    R.string.tab_title_assign);
                    break;
                case 1:
                    strPageTitle = EngineeringApplicationMaintainActivity.this
                            .getResources().getString(
                                    R.string.tab_title_material);
                    break;
                case 2:
                    strPageTitle = EngineeringApplicationMaintainActivity.this
                            .getResources().getString(
                                    R.string.tab_title_process);
                    break;
            }
            return strPageTitle;
        }
    }


    /**
     * Writes the title into the custom TextView, installs the toolbar as the action bar, enables
     * the up arrow and turns off the built-in title, so only the custom TextView shows text; it
     * returns the toolbar for further setup.
     */
    public Toolbar initToolbar(int tbrId, int txtTitleId, String title) {
        Toolbar toolbar = (Toolbar) findViewById(tbrId);
        TextView txtTitle = (TextView) findViewById(txtTitleId);
        txtTitle.setText(title);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                bResult = true;
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
                break;

        }
        return bResult;
    }

}
