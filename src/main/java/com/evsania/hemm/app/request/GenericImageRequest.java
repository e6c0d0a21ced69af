package com.evsania.hemm.app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.evsania.hemm.app.Configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An image got by POSTing form params (action, params) to the server with the stored session
 * cookie, as GenericStringRequest does; the answer is decoded into a Bitmap no larger than
 * maxWidth x maxHeight.
 */
public class GenericImageRequest extends ImageRequest {

	private Map<String, String> mParams;
	private String mRequestTag;
	private SharedPreferences mPreferences;

	public GenericImageRequest(
			Context context,
			Response.Listener<Bitmap> listener,
			int maxWidth,
			int maxHeight,
			ImageView.ScaleType scaleType,
			Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener,
			Map<String, String> params,
			String requestTag
	) {
		super(Configuration.WEB_SERVICE_URL, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mParams = params;
		mRequestTag = requestTag;
		setTag(mRequestTag);
		// Every image comes from the same URL and differs only by its POSTed params, so a cached
		// answer would stand for another image.
		setShouldCache(false);
	}

	@Override
	public int getMethod() {
		return Method.POST;
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		if( headers == null
				|| headers.equals(Collections.emptyMap())
				) {
			headers = new HashMap<String, String>();
		}
		// Put cookie
		String cookie = mPreferences.getString(Configuration.COOKIE_KEY, "");
		Log.d(mRequestTag, "Cookie stored : " + (cookie.length() > 0));
		if( cookie.length() > 0 ) {
			headers.put(Configuration.COOKIE_KEY, cookie);
		}
		return headers;
	}
}
