package com.evsania.hemm.app.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;

import java.util.ArrayList;
import java.util.Collections;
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
		send(context, "createFormSession", "HUIMD010_CreateFormSession", null, new OnSuccess() {
			@Override
			public void onSuccess(JSONObject jsonObject) throws JSONException {
				ControllerApplication.getInstance().setTabkey(jsonObject.getString("msg"));
			}
		});
	}

	/**
	 * Registers this device's MAC address for the signed-in user.
	 */
	public void setMacAddress(Context context) {
		send(context, "setMacAddress", "HUIMD010_SetMacAddress",
				Collections.singletonMap("macAddress", ControllerApplication.getInstance().getMacAddress()),
				new OnSuccess() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
					}
				});
	}

	/**
	 * Loads the programs of this system the user may use ("rows" of {"pgmId"}).
	 */
	public void getAuthorizedPgm(Context context) {
		send(context, "getAuthorizedPgm", "HUIMD010_GetAuthorizedPgm",
				Collections.singletonMap("sysId", Configuration.SYSTEM_ID), new OnSuccess() {
					@Override
					public void onSuccess(JSONObject jsonObject) throws JSONException {
						ControllerApplication.getInstance().setAuthorizedPgm(getRows(jsonObject, "pgmId"));
					}
				});
	}

	/**
	 * Loads the actions of this system the user may run ("rows" of {"actName"}).
	 */
	public void getAuthorizedAction(Context context) {
		send(context, "getAuthorizedAction", "HUIMD010_GetAuthorizedAction",
				Collections.singletonMap("sysId", Configuration.SYSTEM_ID), new OnSuccess() {
					@Override
					public void onSuccess(JSONObject jsonObject) throws JSONException {
						ControllerApplication.getInstance().setAuthorizedAction(getRows(jsonObject, "actName"));
					}
				});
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

	/**
	 * Sends one background call (its params, if any, as a JSON string under "params") and hands a
	 * successful answer on; a failure, a success:false or an unreadable answer is only logged.
	 */
	private void send(Context context, final String name, String action, Map<String, String> params,
			final OnSuccess onSuccess) {
		Map<String, String> mParams = new HashMap<>();
		mParams.put("action", action);
		if (params != null) {
			mParams.put("params", new JSONObject(params).toString());
		}

		makeStringRequest(context, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						onSuccess.onSuccess(jsonObject);
					} else {
						Log.e(REQUEST_TAG, name + " failed : " + jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e(REQUEST_TAG, name + " : " + e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(REQUEST_TAG, name + " : " + error.getMessage(), error);
			}
		}, mParams, REQUEST_TAG);
	}

	private interface OnSuccess {
		void onSuccess(JSONObject jsonObject) throws JSONException;
	}
}
