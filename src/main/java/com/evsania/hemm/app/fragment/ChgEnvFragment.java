/*
 * Lists the user's environments, each a map of country, location, carrier and compCode, fetched
 * with the action HUIMD010_GetUserEnvr. onCreateView inflates the layout, gives the RecyclerView
 * an adapter over an empty list and sends the request. The success callback builds a fresh list
 * and, when it has rows, sets a new adapter on the same RecyclerView through mView. A false
 * "success", a JSON error or a network error each show an alert. onDestroyView cancels requests
 * sent under REQUEST_TAG, the same tag used in onCreateView.
 */
package com.evsania.hemm.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.adapter.ChgEnvRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.request.SingletonRequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChgEnvFragment extends Fragment {

    /**
     * Shared by the request sent in onCreateView and the cancel in onDestroyView, and used as the
     * log tag.
     */
    private static final String REQUEST_TAG = ChgEnvFragment.class.getSimpleName();

    private SharedPreferences mPreferences;

    private View mView;
    /**
     * Replaced with a new list when a response arrives; the adapter set in onCreateView keeps the
     * first, empty list.
     */
    private ArrayList<Map<String, String>> mEnvList;

    /**
     * Creates a new fragment on every call, so a screen opened again, or in a new activity, holds
     * no view or activity of an earlier one.
     */
    public static ChgEnvFragment newInstance() {
        return new ChgEnvFragment();
    }

    public ChgEnvFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_chg_env, container, false);

        // Initialize RecyclerView
        RecyclerView recyclerViewChgEnv =
                (RecyclerView) mView.findViewById(R.id.recycle_view_chg_env);

        recyclerViewChgEnv.setLayoutManager(new LinearLayoutManager(getContext()));

        // Sets an adapter at once so the RecyclerView has one before the response arrives.
        mEnvList = new ArrayList<Map<String, String>>();
        recyclerViewChgEnv.setAdapter(new ChgEnvRecycleViewAdapter(mEnvList));

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HUIMD010_GetUserEnvr");

        // Sent again each time the view is created, so a recreated view reloads the list.
        RequestController.getmInstance().makeStringRequest(getContext(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        JSONArray jsonArray = jsonObject.getJSONArray("rows");
                        Log.d(REQUEST_TAG, "length : " + String.valueOf(jsonArray.length()));

                        // A new list is built instead of filling the one held by the first
                        // adapter. That first adapter is never told its data changed.
                        mEnvList = new ArrayList<Map<String, String>>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectEnv = jsonArray.getJSONObject(i);
                            Map<String, String> userEnv = new HashMap<>();
                            // Each row needs all four string keys; a missing one throws
                            // JSONException, which ends the loop and shows the JSON alert.
                            userEnv.put("country", jsonObjectEnv.getString("country"));
                            userEnv.put("location", jsonObjectEnv.getString("location"));
                            userEnv.put("carrier", jsonObjectEnv.getString("carrier"));
                            userEnv.put("compCode", jsonObjectEnv.getString("compCode"));
                            mEnvList.add(userEnv);
                            Log.d(REQUEST_TAG, jsonObjectEnv.getString("location"));
                        }

                        // Found again through mView because this runs in a callback after
                        // onCreateView has returned. The layout manager is also replaced.
                        RecyclerView recyclerViewChgEnv = (RecyclerView) mView.findViewById(R.id.recycle_view_chg_env);
                        recyclerViewChgEnv.setLayoutManager(new LinearLayoutManager(getContext()));

                        // With zero rows, the first adapter over the empty list stays in place and
                        // no message is shown.
                        if (mEnvList != null && mEnvList.size() > 0) {
                            Log.d(REQUEST_TAG, "mEnvList > 0, go adapter");
                            recyclerViewChgEnv.setAdapter(new ChgEnvRecycleViewAdapter(mEnvList));
                        }
                    }
                    else {
                        // A false "success" shows the server's "msg" after the failure text. If
                        // "msg" is missing, the catch below handles it.
                        String msg = jsonObject.getString("msg");
                        new GenericAlertDialog().showAlert(getContext(),
                                getResources().getString(R.string.title_fragment_chg_env),
                                getResources().getString(R.string.msg_chg_env_failed) + " " + msg);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    new GenericAlertDialog().showAlert(getContext(),
                            getResources().getString(R.string.title_fragment_chg_env),
                            getResources().getString(R.string.msg_json_exception));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error's message is appended directly to the response-error text, with
                // no separator.
                Log.e(REQUEST_TAG, error.getMessage(), error);

                new GenericAlertDialog().showAlert(getContext(),
                        getResources().getString(R.string.title_fragment_chg_env),
                        getResources().getString(R.string.msg_response_error) + error.getMessage());
            }
        }, mParams, REQUEST_TAG);

        return mView;
    }

    /**
     * A list request still under way goes with the view: its answer would find the fragment
     * detached. The next onCreateView asks again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SingletonRequestQueue.getInstance(getContext()).cancelAll(REQUEST_TAG);
    }
}
