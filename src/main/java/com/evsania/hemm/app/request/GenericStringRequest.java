/*
 * Sends a form-encoded POST to Configuration.WEB_SERVICE_URL and carries the web session from one
 * request to the next through the default SharedPreferences. Each reply whose Set-Cookie value
 * starts with the JSESSIONID prefix is saved, and getHeaders adds the saved value to every later
 * request of this type.
 */
package com.evsania.hemm.app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evsania.hemm.app.Configuration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GenericStringRequest extends StringRequest {

	private Context mContext;
	private Response.Listener<String> mListener;
	private Map<String, String> mParams;
	private String mRequestTag;
	private SharedPreferences mPreferences;
	static RequestFuture<String> future = RequestFuture.newFuture();

	public GenericStringRequest (
			Context context,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener,
			Map<String, String> params,
			String requestTag
	) {
		// The base listener is null because replies are delivered through the overridden
		// deliverResponse, which calls the listener kept in mListener.
		super(
				Method.POST,
				Configuration.WEB_SERVICE_URL,
				null,
				errorListener
		);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;
		mListener = listener;
		mParams = params;
		mRequestTag = requestTag;
		// The tag lets callers cancel this request together with others of the same group through
		// the queue's cancelAll.
		setTag(mRequestTag);

	}
	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Map<String, String> headers = response.headers;
		Log.d(mRequestTag, "headers contain Set-Cookie : " + headers.containsKey(Configuration.SET_COOKIE_KEY));
		// Only a Set-Cookie value that starts with the JSESSIONID prefix replaces the stored
		// cookie, and other cookies are ignored. commit writes synchronously, so a request built
		// right afterwards already sees the new value.
		if( headers.containsKey(Configuration.SET_COOKIE_KEY) && headers.get(Configuration.SET_COOKIE_KEY).startsWith(Configuration.COOKIE_JSESSIONID) ) {
			Log.d(mRequestTag, "Get set cookie.");
			String cookie = headers.get(Configuration.SET_COOKIE_KEY);
			if (cookie.length() > 0) {
				SharedPreferences.Editor prefEditor = mPreferences.edit();
				prefEditor.putString(Configuration.COOKIE_KEY, cookie);
				prefEditor.commit();
				Log.d(mRequestTag, "Set cookie.");
			}
		}
		return super.parseNetworkResponse(response);
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		// Volley's default header map is the immutable empty map, so it is replaced with a HashMap
		// before the cookie can be put into it.
		if( headers == null
				|| headers.equals(Collections.emptyMap())
				) {
			headers = new HashMap<String, String>();
		}
		// Put cookie
		String cookie = mPreferences.getString(Configuration.COOKIE_KEY, "");
		Log.d(mRequestTag, "Cookie stored : " + (cookie.length() > 0));
		if( cookie.length() > 0 ) {
			StringBuilder builder = new StringBuilder();
			builder.append(cookie);
			Log.d(mRequestTag, "Put cookie.");
			headers.put(Configuration.COOKIE_KEY, builder.toString());
		}
		return headers;
	}
	public Response.Listener<String> getListener(){
		return mListener;
	}
	public Context getContext() {
		return mContext;
	}
	public String getRequestTag() {
		return mRequestTag;
	}
}
