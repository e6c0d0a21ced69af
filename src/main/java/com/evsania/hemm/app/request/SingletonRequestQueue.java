package com.evsania.hemm.app.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley RequestQueue of the app, built on the application context so it outlives
 * the activities that use it.
 */
public class SingletonRequestQueue {

	private static SingletonRequestQueue mInstance;
	private RequestQueue mRequestQueue;

	private SingletonRequestQueue(Context context) {
		Context appContext = context.getApplicationContext();
		// Built from HurlStack directly: Volley.newRequestQueue(Context) also refers to the Apache
		// HttpClient stack.
		mRequestQueue = new RequestQueue(
				new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		mRequestQueue.start();
	}

	public static synchronized SingletonRequestQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SingletonRequestQueue(context);
		}
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}

	/**
	 * Cancels the queued and running requests with this tag; their listeners are not called.
	 */
	public void cancelAll(Object tag) {
		mRequestQueue.cancelAll(tag);
	}
}
