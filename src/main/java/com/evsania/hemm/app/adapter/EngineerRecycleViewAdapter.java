/*
 * Lists engineers with one checkbox each and mirrors every box into its item's click flag. Binding
 * checks the box only when the flag is "Y", and the listener added in the holder's constructor
 * writes "Y" or "" to the item at the holder's current position. Changes land in the caller's own
 * EngineerTO objects, and updateView replaces the whole list and redraws.
 */
package com.evsania.hemm.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evsania.hemm.app.R;
import com.evsania.hemm.app.to.EngineerTO;

import java.util.List;

public class EngineerRecycleViewAdapter extends
        RecyclerView.Adapter<EngineerRecycleViewAdapter.ViewHolder> {
    /**
     * Caller's list, held by reference; the checkbox listener changes items in place.
     */
    private List<EngineerTO> mEngineerTOList;
    private Context mContext;

    public EngineerRecycleViewAdapter(Context context, List<EngineerTO> engineerTOList) {
        mContext = context;
        mEngineerTOList = engineerTOList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_engineer, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EngineerTO engineerTO = mEngineerTOList.get(position);

        holder.mTxtEngineerName.setText(engineerTO.getEngineerName());

        // Any flag other than exactly "Y", including null, shows an empty box.
        if ("Y".equals(engineerTO.getClick())) {
            holder.mChkClick.setChecked(true);
        } else {
            holder.mChkClick.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mEngineerTOList.size();
    }

    public void updateView(List<EngineerTO> engineerTOList) {
        mEngineerTOList = engineerTOList;
        // Redraws every row, because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    public class ViewHolder extends
            RecyclerView.ViewHolder {
        private TextView mTxtEngineerName;
        private CheckBox mChkClick;

        public ViewHolder(View engineerRecycleView) {
            super(engineerRecycleView);

            mTxtEngineerName = (TextView) engineerRecycleView.findViewById(R.id.txt_engineer_name);
            mChkClick = (CheckBox) engineerRecycleView.findViewById(R.id.chk_click);

            // Added once per holder; getAdapterPosition at change time picks the row the recycled
            // holder currently shows.
            mChkClick.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mEngineerTOList.get(getAdapterPosition()).setClick("Y");
                    } else {
                        // An unchecked box stores "" rather than null.
                        mEngineerTOList.get(getAdapterPosition()).setClick("");
                    }
                }
            });
        }
    }
}
