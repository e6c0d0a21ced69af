package com.evsania.hemm.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evsania.hemm.app.R;
import com.evsania.hemm.app.dialog.RejectReasonSearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists reject reasons for the search dialog; mRejectReasonFilteredList is what is drawn and
 * clicked, and mRejectReasonList is the source that filtering reads from.
 */
public class RejectReasonSearchRecycleViewAdapter extends RecyclerView.Adapter<RejectReasonSearchRecycleViewAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    private List<String> mRejectReasonList;
    private List<String> mRejectReasonFilteredList;
    private RejectReasonSearchDialog mRejectReasonSearchDialog;

    public RejectReasonSearchRecycleViewAdapter(Context context, List<String> rejectReasonList, RejectReasonSearchDialog rejectReasonSearchDialog) {
        mContext = context;
        mRejectReasonList = rejectReasonList;
        // Both fields start as the same list instance, so the full list is shown until a filter
        // runs.
        mRejectReasonFilteredList = rejectReasonList;
        mRejectReasonSearchDialog = rejectReasonSearchDialog;
    }

    @Override
    public RejectReasonSearchRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_reject_reason_search, parent, false);
        return new RejectReasonSearchRecycleViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RejectReasonSearchRecycleViewAdapter.ViewHolder holder, int position) {
        holder.mTxtMsgContent.setText(mRejectReasonFilteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return mRejectReasonFilteredList.size();
    }

    public void updateView(List<String> rejectReasonList) {
        mRejectReasonList = rejectReasonList;
        mRejectReasonFilteredList = rejectReasonList;
        notifyDataSetChanged();  // refresh the view with the new data
    }

    /**
     * from this you search or filter list in recycleview
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // This runs on a worker thread, so the result is built apart and only
                // publishResults swaps the list that is drawn.
                List<String> filteredList;
                // An empty query restores the full list instead of matching every item.
                if (charString.isEmpty()) {
                    filteredList = mRejectReasonList;
                } else {
                    filteredList = new ArrayList<>();
                    for (String rejectReason : mRejectReasonList) {
                        // name match condition. this might differ depending on your requirement here we are using lowercase and contain for searching
                        if (rejectReason.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(rejectReason);
                        }
                    }

                    // When nothing matches, a single placeholder row is shown. Clicking it passes
                    // nothing to the dialog.
                    if(filteredList.size() == 0) {
                        filteredList.add("No item found.");
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            // Here we get the filter result and set it as the displayed list
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                mRejectReasonFilteredList =(ArrayList<String>) filterResults.values;
                // finally we need to call update method for view for getting filter data for getting updating your Recycleview
                notifyDataSetChanged();
            }
        };
    }

    /**
     * View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTxtMsgContent;

        public ViewHolder(View rejectReasonSearchRecycleView) {
            super(rejectReasonSearchRecycleView);

            mTxtMsgContent = (TextView) rejectReasonSearchRecycleView.findViewById(R.id.txt_msg_content);

            rejectReasonSearchRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position indexes the filtered list, so the value returned is the text of the row
            // the user tapped. The placeholder is not in the source list and is not returned.
            if (mRejectReasonList.contains(mRejectReasonFilteredList.get(getAdapterPosition()))) {
                mRejectReasonSearchDialog.returnRejectReason(mRejectReasonFilteredList.get(getAdapterPosition()));
            }
        }
    }
}
