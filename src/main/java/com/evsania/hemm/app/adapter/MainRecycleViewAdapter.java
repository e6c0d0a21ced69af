/*
 * Shows one row per authorized program, taking the image from the int array at the same position
 * and the name and description from each map's "pgmName" and "pgmDscp" keys. The list and the
 * array are kept as the references passed in. A tap on a row opens EngineeringApplicationActivity
 * only when that row's "pgmId" equals Configuration.PGM_ID_ENGINEERING_APPLICATION; a tap on any
 * other row does nothing.
 */
package com.evsania.hemm.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.EngineeringApplicationActivity;
import com.evsania.hemm.app.R;

import java.util.List;
import java.util.Map;

public class MainRecycleViewAdapter extends RecyclerView.Adapter<MainRecycleViewAdapter.ViewHolder> {

    List<Map<String, String>> mAuthorizedPgmList;
    /**
     * Indexed by the same position as the list, so it needs at least as many entries as the list
     * has maps; a shorter array throws when a later row is bound.
     */
    private int[] mArrayImg;
    private Context mContext;

    public MainRecycleViewAdapter(Context context, List<Map<String, String>> authorizedPgmList, int[] arrayImg) {
        mContext = context;
        mAuthorizedPgmList = authorizedPgmList;
        mArrayImg = arrayImg;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_main, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mImgFunc.setImageResource(mArrayImg[position]);
        holder.mTxtFunc.setText(mAuthorizedPgmList.get(position).get("pgmName"));
        holder.mTxtDscp.setText(mAuthorizedPgmList.get(position).get("pgmDscp"));
    }

    @Override
    public int getItemCount() {
        return mAuthorizedPgmList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mImgFunc;
        private TextView mTxtFunc;
        private TextView mTxtDscp;

        public ViewHolder(View mainRecycleView) {
            super(mainRecycleView);
            mImgFunc = (ImageView) mainRecycleView.findViewById(R.id.img_func);
            mTxtFunc = (TextView) mainRecycleView.findViewById(R.id.txt_func);
            mTxtDscp = (TextView) mainRecycleView.findViewById(R.id.txt_dscp);
            // The whole row view is the click target, and the holder itself is its listener.
            mainRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so the entry matches the row as
            // it stands now. Calling equals on the constant means a map without "pgmId" simply
            // fails the test.
            if (Configuration.PGM_ID_ENGINEERING_APPLICATION.equals(mAuthorizedPgmList.get(getAdapterPosition()).get("pgmId"))) {
                Intent intent = new Intent();
                intent.setClass(mContext, EngineeringApplicationActivity.class);
                mContext.startActivity(intent);
            }
        }
    }
}
