/*
 * Shows material search results with current and safety quantities, and a text filter narrows
 * them. Two list references are kept: the full list from the constructor or updateView, and the
 * filtered list that binding, counting and clicks all read. Both point to the same object until a
 * non-empty query runs. A query matches the code without regard to case, or the name with case,
 * and no match leaves a single placeholder row. A tap on a real row hands its code and name back
 * to MaterialSearchDialog.
 */
package com.evsania.hemm.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evsania.hemm.app.R;
import com.evsania.hemm.app.dialog.MaterialSearchDialog;
import com.evsania.hemm.app.to.MaterialSearchTO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MaterialSearchRecycleViewAdapter extends RecyclerView.Adapter<MaterialSearchRecycleViewAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    private List<MaterialSearchTO> mMaterialSearchTOList;
    /**
     * Starts as the same object as the full list and is replaced only by publishResults or
     * updateView.
     */
    private List<MaterialSearchTO> mMaterialSearchTOFilteredList;
    private MaterialSearchDialog mMaterialSearchDialog;

    public MaterialSearchRecycleViewAdapter(Context context, List<MaterialSearchTO> materialSearchTOList, MaterialSearchDialog materialSearchDialog) {
        mContext = context;
        mMaterialSearchTOList = materialSearchTOList;
        mMaterialSearchTOFilteredList = materialSearchTOList;
        mMaterialSearchDialog = materialSearchDialog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_material_search, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MaterialSearchTO materialSearchTO = mMaterialSearchTOFilteredList.get(position);

        holder.mTxtCode.setText(materialSearchTO.getCode());
        holder.mTxtCodeName.setText(materialSearchTO.getCodeName());
        holder.mTxtCurrentQty.setText(new DecimalFormat("###,###.##").format(materialSearchTO.getCurrentQty()));
        holder.mTxtSafeQty.setText(new DecimalFormat("###,###.##").format(materialSearchTO.getSafeQty()));
        // Rows whose warning is "Y" get the alert background with white text. Both branches set
        // background and colour so a reused holder does not keep the last row's alert styling.
        if ("Y".equals(materialSearchTO.getWarning())) {
            holder.mTxtCurrentQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edt_background_read_only_alert));
            holder.mTxtCurrentQty.setTextColor(Color.WHITE);
        } else {
            holder.mTxtCurrentQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edt_background_read_only));
            holder.mTxtCurrentQty.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return mMaterialSearchTOFilteredList.size();
    }

    /**
     * Points both references at the new list, which drops any earlier filter result until the
     * filter runs again.
     */
    public void updateView(List<MaterialSearchTO> materialSearchTOList) {
        mMaterialSearchTOList = materialSearchTOList;
        mMaterialSearchTOFilteredList = materialSearchTOList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, but every one reads and writes this adapter's two
        // list fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list without copying it. This runs on a worker
                // thread, so the result is built apart and only publishResults swaps the list
                // that is displayed.
                String charString = charSequence.toString();
                List<MaterialSearchTO> filteredList;
                if (charString.isEmpty()) {
                    filteredList = mMaterialSearchTOList;
                } else {
                    filteredList = new ArrayList<>();
                    for (MaterialSearchTO materialSearchTO : mMaterialSearchTOList) {
                        // The code is lowercased on both sides, so "ab" matches "AB12". The name
                        // is checked against the raw query with its case kept, so "ab" does not
                        // match a name that holds only "AB".
                        if (materialSearchTO.getCode().toLowerCase().contains(charString.toLowerCase()) || materialSearchTO.getCodeName().contains(charSequence)) {
                            filteredList.add(materialSearchTO);
                        }
                    }

                    // The placeholder has only its code set, so its text appears in the code
                    // column. Its other fields keep whatever a new MaterialSearchTO holds.
                    if (filteredList.size() == 0) {
                        MaterialSearchTO noItemTO = new MaterialSearchTO();
                        noItemTO.setCode("No item found.");
                        filteredList.add(noItemTO);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            // An empty query hands back the full list itself, so the cast to ArrayList holds only
            // when the list given to the constructor or updateView is an ArrayList.
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Applies the result on the UI thread and redraws.
                mMaterialSearchTOFilteredList = (ArrayList<MaterialSearchTO>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTxtCode;
        private TextView mTxtCodeName;
        private TextView mTxtCurrentQty;
        private TextView mTxtSafeQty;

        public ViewHolder(View materialSearchRecycleView) {
            super(materialSearchRecycleView);
            mTxtCode = (TextView) materialSearchRecycleView.findViewById(R.id.txt_code);
            mTxtCodeName = (TextView) materialSearchRecycleView.findViewById(R.id.txt_code_name);
            mTxtCurrentQty = (TextView) materialSearchRecycleView.findViewById(R.id.txt_current_qty);
            mTxtSafeQty = (TextView) materialSearchRecycleView.findViewById(R.id.txt_safe_qty);
            // The whole row is clickable, and the holder handles the click.
            materialSearchRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Hands the clicked row's code and name back to the dialog that owns this adapter. The
            // placeholder is not in the full list and is not handed back.
            if (mMaterialSearchTOList.contains(mMaterialSearchTOFilteredList.get(getAdapterPosition()))) {
                // The code and name are read from the filtered list at the position current at the
                // tap, so they match the row as now displayed.
                mMaterialSearchDialog.returnCode(
                        mMaterialSearchTOFilteredList.get(getAdapterPosition()).getCode(),
                        mMaterialSearchTOFilteredList.get(getAdapterPosition()).getCodeName());
            }
        }
    }
}
