/*
 * Lists work environments as buttons and, when one is tapped, asks the server to switch to it.
 * Each row is a map with country, location, carrier and compCode keys, and the button shows the
 * first three joined by dashes. A tap copies the row into the adapter's fields and posts a
 * changeWorkEnvr request through RequestController. The response listener then reads those fields
 * back to store the environment and the new tabkey in ControllerApplication and open the main
 * fragment, or it shows an alert on failure. The RecyclerView saved in onAttachedToRecyclerView
 * supplies the context for alerts and navigation.
 */
package com.evsania.hemm.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.MainActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChgEnvRecycleViewAdapter extends
        RecyclerView.Adapter<ChgEnvRecycleViewAdapter.ViewHolder> {
    private static final String REQUEST_TAG = ChgEnvRecycleViewAdapter.class.getSimpleName();

    /**
     * Held by reference and only read, so each position indexes straight into the caller's list.
     */
    private List<Map<String, String>> mEnvList;

    /**
     * Set in onAttachedToRecyclerView; the response listeners use it for the Context, the string
     * resources and the MainActivity cast.
     */
    private RecyclerView mRecyclerView;

    /**
     * Shared by every row: each click overwrites them, and the response listener reads them back
     * when the reply arrives, carrying the tapped row's values across the asynchronous request.
     */
    private String mCountry;
    private String mLocation;
    private String mCarrier;
    private String mTabkey;
    private String mCompCode;

    public ChgEnvRecycleViewAdapter(ArrayList<Map<String, String>> envList) {
        mEnvList = envList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_chg_env, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // For a row with country "TW", location "TPE" and carrier "A1" the button reads
        // "TW-TPE-A1"; a missing key shows as the text null.
        holder.mBtnLocation.setText(mEnvList.get(position).get("country") + "-"
                + mEnvList.get(position).get("location") + "-" + mEnvList.get(position).get("carrier"));
    }

    @Override
    public int getItemCount() {
        return mEnvList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept because the click callbacks run outside any bind call and still need a Context and
        // resources.
        this.mRecyclerView = recyclerView;
    }


    public class ViewHolder extends
            RecyclerView.ViewHolder implements View.OnClickListener {

        private Button mBtnLocation;

        public ViewHolder(View chgEnvRecycleView) {
            super(chgEnvRecycleView);

            mBtnLocation = (Button) chgEnvRecycleView.findViewById(R.id.btn_location);

            mBtnLocation.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition gives the row this holder shows at tap time, so a recycled holder
            // reads its current row.
            mCountry = mEnvList.get(getAdapterPosition()).get("country");
            mLocation = mEnvList.get(getAdapterPosition()).get("location");
            mCarrier = mEnvList.get(getAdapterPosition()).get("carrier");
            mCompCode = mEnvList.get(getAdapterPosition()).get("compCode");
            // A missing tabkey becomes "", so URLEncoder.encode below gets a non-null value.
            mTabkey = ControllerApplication.getInstance().getTabkey() == null ? "" : ControllerApplication.getInstance().getTabkey();

            Toast.makeText(view.getContext(), mCountry + "-" + mLocation + "-" + mCarrier + ", tabkey=" + mTabkey, Toast.LENGTH_SHORT).show();

            Map<String, String> mParams = new HashMap<>();
            // xctl names the server action; the other values are URL-encoded as UTF-8, so "New
            // York" is sent as "New+York".
            mParams.put("xctl", "changeWorkEnvr");
            try {
                // If encoding throws, the stack trace is printed and the request is still sent
                // with the parameters put before the failure.
                mParams.put("country", URLEncoder.encode(mCountry, "utf-8"));
                mParams.put("location", URLEncoder.encode(mLocation, "utf-8"));
                mParams.put("carrier", URLEncoder.encode(mCarrier, "utf-8"));
                mParams.put("tabkey", URLEncoder.encode(mTabkey, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The first listener handles a reply body and the second a network or HTTP error;
            // REQUEST_TAG is passed along as the request tag.
            RequestController.getmInstance().makeStringRequest(view.getContext(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                boolean success = false;
                                JSONObject jsonObject = new JSONObject(response);
                                // The reply must be a JSON object with a boolean success; a
                                // non-JSON body or a missing key throws JSONException and ends in
                                // the catch below.
                                success = jsonObject.getBoolean("success");
                                if (success) {
                                    Log.d(REQUEST_TAG, "Post success....");

                                    //save environment to singleton controller application
                                    Map<String, String> environmentMap = new HashMap<>();
                                    environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COUNTRY, mCountry);
                                    environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_LOCATION, mLocation);
                                    environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_CARRIER, mCarrier);
                                    environmentMap.put(Configuration.KEY_SHARE_PREFERENCES_COMP_CODE, mCompCode);
                                    ControllerApplication.getInstance().setEnvironment(environmentMap);

                                    //replace tabkey with the one returned in "msg"
                                    String newTabkey = jsonObject.getString("msg");
                                    // On success, msg carries the new tabkey rather than a
                                    // message. It is stored before the main fragment is loaded,
                                    // and that load needs the RecyclerView's context to be a
                                    // MainActivity.
                                    ControllerApplication.getInstance().setTabkey(newTabkey);

                                    ((MainActivity) (mRecyclerView.getContext())).loadFragment(Configuration.INDEX_MENU_ITEM_MAIN, Configuration.TAG_FRAGMENT_MAIN);
                                } else {
                                    // On failure, the server's msg is appended to the login-failed
                                    // text.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mRecyclerView.getContext(),
                                            mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                            mRecyclerView.getResources().getString(R.string.msg_login_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mRecyclerView.getContext(),
                                        mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                        mRecyclerView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            // The error message is appended directly after the response-error
                            // text, with no separator.
                            new GenericAlertDialog().showAlert(mRecyclerView.getContext(),
                                    mRecyclerView.getResources().getString(R.string.title_fragment_login),
                                    mRecyclerView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG);
        }
    }

}
