/*
 * Lists material transactions, one row per MaterialTO, with a checkbox on each row that is not
 * closed. The checkbox writes its state into the MaterialTO at the holder's current position, so
 * the selection lives in the list passed in or given to updateView. onBindViewHolder reads that
 * same click field back when a row is shown again. updateView swaps in a whole new list and
 * redraws every row.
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
import com.evsania.hemm.app.to.MaterialTO;

import java.text.DecimalFormat;
import java.util.List;

public class MaterialRecycleViewAdapter extends RecyclerView.Adapter<MaterialRecycleViewAdapter.ViewHolder> {
    private Context mContext;
    private List<MaterialTO> mMaterialTOList;

    public MaterialRecycleViewAdapter(Context context, List<MaterialTO> materialTOList) {
        mContext = context;
        mMaterialTOList = materialTOList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_material, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MaterialTO materialTO = mMaterialTOList.get(position);

        holder.mTxtTrnsDate.setText(materialTO.getTrnsDate());
        holder.mTxtTrnsNo.setText(materialTO.getTrnsNo());
        holder.mTxtCardName.setText(materialTO.getCardName());
        holder.mTxtCodeName.setText(materialTO.getCodeName());
        // Groups thousands and keeps at most two decimals, with no trailing zeros; for example
        // 1234.5 shows as "1,234.5" and 1000 shows as "1,000".
        holder.mTxtQty.setText(new DecimalFormat("###,###.##").format(materialTO.getQty()));
        holder.mTxtClosed.setText(materialTO.getClosed());

        // Only "Y" counts as closed. INVISIBLE hides the checkbox but keeps its space, so closed
        // rows keep the same layout as open ones.
        if ("Y".equals(materialTO.getClosed())) {
            holder.mChkClick.setVisibility(View.INVISIBLE);
        } else {
            holder.mChkClick.setVisibility(View.VISIBLE);
        }

        // Both states are set explicitly because holders are reused, and a recycled box would
        // otherwise keep the tick from the row it showed before.
        if ("Y".equals(materialTO.getClick())) {
            holder.mChkClick.setChecked(true);
        } else {
            holder.mChkClick.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return mMaterialTOList.size();
    }

    public void updateView(List<MaterialTO> materialTOList) {
        mMaterialTOList = materialTOList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox mChkClick;
        private TextView mTxtTrnsDate;
        private TextView mTxtTrnsNo;
        private TextView mTxtCardName;
        private TextView mTxtCodeName;
        private TextView mTxtQty;
        private TextView mTxtClosed;

        public ViewHolder(View materialRecycleView) {
            super(materialRecycleView);
            mChkClick = (CheckBox) materialRecycleView.findViewById(R.id.chk_click);
            mTxtTrnsDate = (TextView) materialRecycleView.findViewById(R.id.txt_trns_date);
            mTxtTrnsNo = (TextView) materialRecycleView.findViewById(R.id.txt_trns_no);
            mTxtCardName = (TextView) materialRecycleView.findViewById(R.id.txt_card_name);
            mTxtCodeName = (TextView) materialRecycleView.findViewById(R.id.txt_code_name);
            mTxtQty = (TextView) materialRecycleView.findViewById(R.id.txt_qty);
            mTxtClosed = (TextView) materialRecycleView.findViewById(R.id.txt_closed);

            // The listener is attached once per holder, not on every bind, and it finds its
            // MaterialTO through getAdapterPosition each time it fires.
            mChkClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mMaterialTOList.get(getAdapterPosition()).setClick("Y");
                    } else {
                        // Unticking stores an empty string; onBindViewHolder treats anything but
                        // "Y" as unticked.
                        mMaterialTOList.get(getAdapterPosition()).setClick("");
                    }
                }
            });
        }
    }
}
