/*
 * Lists engineers with one checkbox each and keeps every item's click flag in step with its box.
 * onBindViewHolder checks the box when the flag is "Y", and a listener set once per holder writes
 * "Y" or "" back to the item at the holder's current position. The list is the caller's own, so
 * those flags are visible to whoever holds it, and updateView swaps in a new list and redraws all
 * rows.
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
import com.evsania.hemm.app.to.EngineerAssignTO;

import java.util.List;

public class EngineerAssignRecycleViewAdapter extends
        RecyclerView.Adapter<EngineerAssignRecycleViewAdapter.ViewHolder> {
    /**
     * Held by reference; checkbox changes are written into these items.
     */
    private List<EngineerAssignTO> mEngineerAssignTOList;
    private Context mContext;

    public EngineerAssignRecycleViewAdapter(Context context, List<EngineerAssignTO> engineerAssignTOList) {
        mContext = context;
        mEngineerAssignTOList = engineerAssignTOList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_engineer_assign, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EngineerAssignTO engineerAssignTO = mEngineerAssignTOList.get(position);

        holder.mTxtEngineerName.setText(engineerAssignTO.getEngineerName());

        // Only exactly "Y" counts as checked; null, "" or "y" leave the box clear.
        if ("Y".equals(engineerAssignTO.getClick())) {
            holder.mChkClick.setChecked(true);
        } else {
            holder.mChkClick.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mEngineerAssignTOList.size();
    }

    public void updateView(List<EngineerAssignTO> engineerAssignTOList) {
        mEngineerAssignTOList = engineerAssignTOList;
        // Takes the new list by reference and redraws every row from it.
        notifyDataSetChanged();
    }

    public class ViewHolder extends
            RecyclerView.ViewHolder {
        private CheckBox mChkClick;
        private TextView mTxtEngineerName;

        public ViewHolder(View engineerAssignRecycleView) {
            super(engineerAssignRecycleView);

            mChkClick = (CheckBox) engineerAssignRecycleView.findViewById(R.id.chk_click);
            mTxtEngineerName = (TextView) engineerAssignRecycleView.findViewById(R.id.txt_engineer_name);

            // Set once in the constructor; the item is looked up by getAdapterPosition when the
            // box changes, so a recycled holder writes to the row it now shows.
            mChkClick.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mEngineerAssignTOList.get(getAdapterPosition()).setClick("Y");
                    } else {
                        // Unchecking stores an empty string rather than null.
                        mEngineerAssignTOList.get(getAdapterPosition()).setClick("");
                    }
                }
            });
        }
    }
}
