/*
 * POSTs a prebuilt multipart body with the caller's MIME type, sends the session cookie saved in
 * the default SharedPreferences, and delivers the raw NetworkResponse to the listener.
 * deliverError sorts failures by HTTP status. A 440 triggers a fresh checkpwd login with the
 * credentials held in ControllerApplication and, if that succeeds, puts this same request back on
 * the queue. A 403, a 404 or a missing response shows an alert dialog. Every path except a
 * successful re-login ends by calling the caller's error listener.
 */
package com.evsania.hemm.app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.alert.GenericAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * The error listener is kept here because deliverError is overridden and calls it directly,
     * including from inside the re-login callbacks.
     */
    private final Response.Listener<NetworkResponse> mListener;
    private final Response.ErrorListener mErrorListener;
    private final Map<String, String> mHeaders;
    private final String mMimeType;
    private final byte[] mMultipartBody;
    private String mRequestTag;
    private Context mContext;
    private SharedPreferences mPreferences;

    public MultipartRequest(
            Context context,
            String url,
            Map<String, String> headers,
            String mimeType,
            byte[] multipartBody,
            Response.Listener<NetworkResponse> listener,
            Response.ErrorListener errorListener,
            String requestTag
    ) {
        super(Method.POST, url, errorListener);
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mListener = listener;
        mErrorListener = errorListener;
        mHeaders = headers;
        mMimeType = mimeType;
        mMultipartBody = multipartBody;
        mRequestTag = requestTag;
        // The re-login request below reuses this tag, so cancelling the tag also cancels a
        // re-login that is still in progress.
        setTag(requestTag);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Follows the same cookie step as GenericStringRequest: the immutable empty default map is
        // replaced by a HashMap, then the cookie saved in preferences, if any, is sent under
        // COOKIE_KEY.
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
            StringBuilder builder = new StringBuilder();
            builder.append(cookie);
            Log.d(mRequestTag, "Put cookie.");
            headers.put(Configuration.COOKIE_KEY, builder.toString());
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // The caller's MIME type becomes the Content-Type; for multipart data it has to carry the
        // boundary that separates the parts in mMultipartBody.
        return mMimeType;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mMultipartBody;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try
        {
            // Decoding the body with the charset named in the headers throws for an unknown
            // charset. Any exception here becomes a ParseError; otherwise the response passes on
            // unchanged, with its cache entry parsed from its headers.
            new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(
                    response,
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // This runs only after a successful parse. The listener gets the whole NetworkResponse, so
        // the status, headers and raw bytes are left for the caller to interpret.
        mListener.onResponse(response);
    }

    /**
     * Handle errors; logs in again and, once logged in, resends the request when the session has expired
     * @param error VolleyError
     */
    @Override
    public void deliverError(VolleyError error) {

        // A null networkResponse means no HTTP status reached the request, as with no connection
        // or a timeout, and this case goes to the no-internet alert at the end.
        if(error.networkResponse!=null){
            int statusCode = error.networkResponse.statusCode;
            switch (statusCode){
                // Session timed out
                case 440:
                    // A 440 status is handled by replaying the stored login id, and the password
                    // kept under the PERMISSION key, to checkpwd.
                    final Map<String, String> userInfoMap = ControllerApplication.getInstance().getUserInfo();
                    final String loginId = userInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID);
                    final String pwd = userInfoMap.get(Configuration.KEY_SHARE_PREFERENCES_PERMISSION);
                    // With a login id of "?" no re-login is tried, and the 440 error goes straight
                    // to the caller.
                    if(!"?".equals(loginId)) {
                        Map<String, String> params = new HashMap<>();
                        params.put("xctl", "checkpwd");
                        params.put("id", loginId);
                        params.put("pwd", pwd);
                        params.put("macAddress", ControllerApplication.getInstance().getMacAddress());

                        // The re-login is a plain GenericStringRequest, so a Set-Cookie in its
                        // reply becomes the stored cookie that the requeued request then sends.
                        GenericStringRequest loginRequest = new GenericStringRequest(
                                mContext,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // A missing success flag or a missing profile field
                                            // among the eleven throws JSONException, which shows
                                            // an alert and passes the original 440 error to the
                                            // caller without storing anything.
                                            boolean success = jsonObject.getBoolean("success");

                                            if (success) {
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

                                                // Store user info in the application
                                                Map<String, String> userInfoMap = new HashMap<>();
                                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_LOGIN_ID, loginId);
                                                // The password stored back is the one that was just
                                                // replayed, not a value taken from the reply.
                                                userInfoMap.put(Configuration.KEY_SHARE_PREFERENCES_PERMISSION, pwd);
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
                                                // Resend request with the new session
                                                SingletonRequestQueue.getInstance(mContext).addToRequestQueue(MultipartRequest.this);
                                            } else {
                                                // A rejected login shows an alert with the server's
                                                // msg and hands the caller the original 440 error,
                                                // not a new one.
                                                String msg = jsonObject.getString("msg");
                                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_fragment_login),
                                                        mContext.getResources().getString(R.string.msg_login_failed) + " " + msg);
                                                mErrorListener.onErrorResponse(error);
                                            }

                                        } catch (JSONException e) {
                                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_fragment_login),
                                                    mContext.getResources().getString(R.string.msg_json_exception));
                                            mErrorListener.onErrorResponse(error);
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // In this listener, error is the re-login request's own
                                        // failure, which shadows the 440 error, and it is this
                                        // failure that reaches the caller.
                                        Log.e(mRequestTag, error.getMessage(), error);
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_fragment_login),
                                                mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                                        mErrorListener.onErrorResponse(error);
                                    }
                                },
                                params,
                                mRequestTag);
                        // Re-login
                        SingletonRequestQueue.getInstance(mContext).addToRequestQueue(loginRequest);
                    } else {
                        mErrorListener.onErrorResponse(error);
                    }
                    break;
                // A 403 or a 404 first shows its own alert and then still calls the caller's error
                // listener; any other status goes to the caller with no alert.
                case 403:
                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_forbidden),
                            mContext.getResources().getString(R.string.msg_no_authorization));
                    mErrorListener.onErrorResponse(error);
                    break;
                case 404:
                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_page_not_found),
                            mContext.getResources().getString(R.string.msg_page_not_found));
                    mErrorListener.onErrorResponse(error);
                    break;
                default:
                    mErrorListener.onErrorResponse(error);
                    break;
            }
        }else{
            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_no_internet_connection),
                    mContext.getResources().getString(R.string.msg_no_internet_connection));
            mErrorListener.onErrorResponse(error);
        }
    }
}
