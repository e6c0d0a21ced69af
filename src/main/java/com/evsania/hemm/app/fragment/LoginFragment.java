/*
 * Lets the user sign in. The login button posts the typed id, the password and the device MAC
 * address to the web service through RequestController. A successful JSON reply is copied into
 * ControllerApplication as a user-info map and an environment map, follow-up requests are fired,
 * and MainActivity switches to the main fragment. Rejections, bad replies and transport failures
 * each end in an alert dialog instead. Requests carry REQUEST_TAG so onDestroyView can cancel any
 * that are still pending, and preference changes rewrite the two text lines in the drawer header.
 */
package com.evsania.hemm.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.MainActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.request.SingletonRequestQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must be MainActivity, because both click handlers cast getContext() to it
 * to switch fragments and onCreateView casts the activity to AppCompatActivity to find the drawer.
 */
public class LoginFragment extends Fragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Button mBtnLogin;
	private Button mBtnCancel;
	private EditText mEdtUserName;
	private EditText mEdtPassword;
	private NavigationView mNavigationView;
	private TextView mTxtCurrUserName;
	private TextView mTxtCurrEnv;
	/**
	 * Holds the password captured when the login button is clicked, so the response listener can
	 * store it under the PERMISSION key later. A second click before the first reply arrives
	 * overwrites it, so the earlier reply would store the newer password.
	 */
	private String mTempPassword;
	private SharedPreferences mPreferences;
	/**
	 * Serves as the tag for the log calls and as the Volley tag on every login request, which lets
	 * onDestroyView cancel them as a group.
	 */
	private static final String REQUEST_TAG = LoginFragment.class.getSimpleName();

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	public LoginFragment() {

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		// Get user info in nav header
		mNavigationView = (NavigationView) ((AppCompatActivity)getActivity()).findViewById(R.id.nav_view);
		// Takes the user and environment TextViews from header index 0 of the activity's drawer;
		// onSharedPreferenceChanged writes to them later.
		mTxtCurrUserName = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_user_name);
		mTxtCurrEnv = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.txt_curr_env);

		findViewsById(view);

		// Hide soft keyboard when the empty space of the layout is touched
		view.findViewById(R.id.line_login).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Util.hideSoftKeyboard(v);
				// Returning false leaves the touch unconsumed, so the layout still gets its normal
				// touch handling after the keyboard is hidden.
				return false;
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A sign-in still under way goes with the view: its answer would find the fragment detached.
		SingletonRequestQueue.getInstance(getContext()).cancelAll(REQUEST_TAG);
	}

	private void findViewsById(View view) {
		mEdtUserName = (EditText) view.findViewById(R.id.edt_user_name);
		mEdtPassword = (EditText) view.findViewById(R.id.edt_password);
		mBtnLogin = (Button) view.findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(btnLoginOnClick);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(btnCancelOnClick);

	}
	/******************************************************************************************
	 *	Button Action
	 ******************************************************************************************/
	private View.OnClickListener btnLoginOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hide soft keyboard when user clicks the login button
			Util.hideSoftKeyboard(v);
			String userName = mEdtUserName.getText().toString();
			String password = mEdtPassword.getText().toString();
			mTempPassword = password;

			// These are the form parameters of the POST: xctl selects the server action checkpwd,
			// and the MAC address held by ControllerApplication is sent along with the
			// credentials.
			Map<String, String> mParams = new HashMap<>();
			mParams.put("xctl", "checkpwd");
			mParams.put("id", userName);
			mParams.put("pwd", password);
			mParams.put("macAddress", ControllerApplication.getInstance().getMacAddress());

			// The tag passed last lets onDestroyView cancel this request. The first listener
			// handles a reply body, and the second handles a transport or HTTP failure.
			RequestController.getmInstance().makeStringRequest(
					getContext(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// getBoolean throws JSONException if success is absent or cannot
								// be read as a boolean, which lands in the catch below and shows
								// the JSON error alert.
								boolean success = jsonObject.getBoolean("success");

								if (success) {
									// Each getString throws if its key is missing, so a success
									// reply that lacks any one of these eleven fields stores
									// nothing and falls through to the JSON error alert.
									String loginId = jsonObject.getString("loginId");
									String userName = jsonObject.getString("userName");
									String company = jsonObject.getString("company");
									String department = jsonObject.getString("department");
									String division = jsonObject.getString("division");
									String section1 = jsonObject.getString("section1");
									String section2 = jsonObject.getString("section2");

									String country = jsonObject.getString("country");
									String location = jsonObject.getString("location");
									String carrier = jsonObject.getString("carrier");
									String compCode = jsonObject.getString("compCode");

									Log.d(REQUEST_TAG, "Post success....");
									// Store user info in the application
									Map<String, String> userInfoMap = new HashMap<>();
									// The user-info map holds the login identity and organisation
									// fields, with the password captured at click time under the
									// PERMISSION key; country, location, carrier and company code
									// go to a separate environment map.
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID, loginId);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_PERMISSION, mTempPassword);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_USER_NAME, userName);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_COMPANY, company);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_DEPARTMENT, department);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_DIVISION, division);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_SECTION1, section1);
									userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_SECTION2, section2);
									ControllerApplication.getInstance().setUserInfo(userInfoMap);

									Map<String, String> environmentMap = new HashMap<>();
									environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COUNTRY, country);
									environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_LOCATION, location);
									environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_CARRIER, carrier);
									environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE, compCode);
									ControllerApplication.getInstance().setEnvironment(environmentMap);

									// The fields and the current tabkey are cleared only after
									// both maps are stored. The session, MAC address and
									// authorization requests are then issued in order before the
									// main fragment is loaded.
									mEdtUserName.setText("");
									mEdtPassword.setText("");
									// Clear current pgm tabkey
									ControllerApplication.getInstance().setTabkey("");

									// Request form session ID
									RequestController.getmInstance().createFormSession(getContext());
									// Set mac address
									RequestController.getmInstance().setMacAddress(getContext());
									// getAuthorizedPgm
									RequestController.getmInstance().getAuthorizedPgm(getContext());
									// getAuthorizedAction
									RequestController.getmInstance().getAuthorizedAction(getContext());
									// Set main fragment
									((MainActivity)getContext()).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, Configuration.TAG_FRAGMENT_MAIN);
								} else {
									// On a rejected login, the server's msg text is appended after
									// the generic failure message, and nothing in
									// ControllerApplication is changed.
									String msg = jsonObject.getString("msg");
									new GenericAlertDialog().showAlert(getContext(), getResources().getString(R.string.title_fragment_login),
											getResources().getString(R.string.msg_login_failed) + " " + msg);
								}

							} catch (JSONException e) {
								new GenericAlertDialog().showAlert(getContext(), getResources().getString(R.string.title_fragment_login),
										getResources().getString(R.string.msg_json_exception));
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(REQUEST_TAG, error.getMessage(), error);
							new GenericAlertDialog().showAlert(getContext(), getResources().getString(R.string.title_fragment_login),
									getResources().getString(R.string.msg_response_error) + error.getMessage());
						}
					},
					mParams,
					REQUEST_TAG);
		}
	};
	private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The fields are always cleared. Leaving the screen is allowed only when
			// ControllerApplication already holds a login id other than "?"; otherwise an alert
			// asks the user to log in first.
			mEdtUserName.setText("");
			mEdtPassword.setText("");
			if(!"?".equals(ControllerApplication.getInstance().getLoginId())) {
				((MainActivity)getContext()).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, Configuration.TAG_FRAGMENT_MAIN);
			}else{
				new GenericAlertDialog().showAlert(getContext(), getResources().getString(R.string.title_fragment_login),
						getResources().getString(R.string.msg_must_login_first));
			}
		}
	};

	/******************************************************************************************
	 *	SharedPreferenceChangeListener
	 ******************************************************************************************/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only two keys trigger an update. The user name key copies its value into the header, and
		// "xxxxxx" is shown when the value is absent.
		if(key.equals(Configuration.KEY_SHARE_PREFERENCES_USER_NAME))
			mTxtCurrUserName.setText(sharedPreferences.getString(key, "xxxxxx"));
		// The environment line is refreshed only when the company code key changes, and it then
		// reads country, location and carrier as they stand; for example, TW, A and B give
		// "TW-A-B". A change to just one of those three leaves the line unchanged until compCode
		// changes.
		if(key.equals(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE))
			mTxtCurrEnv.setText(sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_COUNTRY, "xxxxxx")
					+ "-" + sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_LOCATION, "xxxxxx")
					+ "-" + sharedPreferences.getString(Configuration.KEY_SHARE_PREFERENCES_CARRIER, "xxxxxx"));
	}
}
