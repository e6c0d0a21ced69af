package com.evsania.hemm.app.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's form requests to the server through the shared request queue, and makes the
 * background calls that follow a login (form session, MAC address, authorised programs and
 * actions). Those background calls only log a failure.
 */
public class RequestController {

	private static final String REQUEST_TAG = RequestController.class.getSimpleName();
	private static RequestController mInstance;

	private RequestController() {

	}

	public static synchronized RequestController getmInstance() {
		if (mInstance == null) {
			mInstance = new RequestController();
		}
		return mInstance;
	}

	/**
	 * POSTs params as a form to the server. The tag lets the request be found on the queue.
	 */
	public void makeStringRequest(
			Context context,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener,
			Map<String, String> params,
			String requestTag
	) {
		GenericStringRequest request = new GenericStringRequest(context, listener, errorListener, params, requestTag);
		SingletonRequestQueue.getInstance(context).addToRequestQueue(request);
	}

	/**
	 * Asks for a new form session key; the answer's "msg" holds it, as in changeWorkEnvr.
	 */
	public void createFormSession(Context context) {
		Map<String, String> mParams = new HashMap<>();
		mParams.put("action", "HUIMD010_CreateFormSession");

		makeStringRequest(context, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						ControllerApplication.getInstance().setTabkey(jsonObject.getString("msg"));
					} else {
						Log.e(REQUEST_TAG, "createFormSession failed : " + jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e(REQUEST_TAG, "createFormSession : " + e.getMessage(), e);
				}
			}
		}, new LogErrorListener("createFormSession"), mParams, REQUEST_TAG);
	}

	/**
	 * Registers this device's MAC address for the signed-in user.
	 */
	public void setMacAddress(Context context) {
		Map<String, String> mParams = new HashMap<>();
		mParams.put("action", "HUIMD010_SetMacAddress");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("macAddress", ControllerApplication.getInstance().getMacAddress());
			mParams.put("params", jsonObject.toString());
		} catch (JSONException e) {
			Log.e(REQUEST_TAG, "setMacAddress : " + e.getMessage(), e);
			return;
		}

		makeStringRequest(context, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (!jsonObject.getBoolean("success")) {
						Log.e(REQUEST_TAG, "setMacAddress failed : " + jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e(REQUEST_TAG, "setMacAddress : " + e.getMessage(), e);
				}
			}
		}, new LogErrorListener("setMacAddress"), mParams, REQUEST_TAG);
	}

	/**
	 * Loads the programs of this system the user may use ("rows" of {"pgmId"}).
	 */
	public void getAuthorizedPgm(Context context) {
		Map<String, String> mParams = new HashMap<>();
		mParams.put("action", "HUIMD010_GetAuthorizedPgm");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sysId", Configuration.SYSTEM_ID);
			mParams.put("params", jsonObject.toString());
		} catch (JSONException e) {
			Log.e(REQUEST_TAG, "getAuthorizedPgm : " + e.getMessage(), e);
			return;
		}

		makeStringRequest(context, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						ControllerApplication.getInstance().setAuthorizedPgm(getRows(jsonObject, "pgmId"));
					} else {
						Log.e(REQUEST_TAG, "getAuthorizedPgm failed : " + jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e(REQUEST_TAG, "getAuthorizedPgm : " + e.getMessage(), e);
				}
			}
		}, new LogErrorListener("getAuthorizedPgm"), mParams, REQUEST_TAG);
	}

	/**
	 * Loads the actions of this system the user may run ("rows" of {"actName"}).
	 */
	public void getAuthorizedAction(Context context) {
		Map<String, String> mParams = new HashMap<>();
		mParams.put("action", "HUIMD010_GetAuthorizedAction");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sysId", Configuration.SYSTEM_ID);
			mParams.put("params", jsonObject.toString());
		} catch (JSONException e) {
			Log.e(REQUEST_TAG, "getAuthorizedAction : " + e.getMessage(), e);
			return;
		}

		makeStringRequest(context, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						ControllerApplication.getInstance().setAuthorizedAction(getRows(jsonObject, "actName"));
					} else {
						Log.e(REQUEST_TAG, "getAuthorizedAction failed : " + jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e(REQUEST_TAG, "getAuthorizedAction : " + e.getMessage(), e);
				}
			}
		}, new LogErrorListener("getAuthorizedAction"), mParams, REQUEST_TAG);
	}

	/**
	 * The "rows" of an answer as maps holding the given key.
	 */
	private List<Map<String, String>> getRows(JSONObject jsonObject, String key) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("rows");
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			Map<String, String> map = new HashMap<>();
			map.put(key, jsonArray.getJSONObject(i).getString(key));
			list.add(map);
		}
		return list;
	}

	private static class LogErrorListener implements Response.ErrorListener {
		private String mName;

		LogErrorListener(String name) {
			mName = name;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(REQUEST_TAG, mName + " : " + error.getMessage(), error);
		}
	}
}
