/*
 * Shows strings in a searchable list and hands the tapped one back to a ContentSearchDialog. Two
 * list references are kept: the source list from the constructor or updateView, and the filtered
 * list that rows are drawn and counted from. getFilter gives a case-insensitive substring filter
 * whose result replaces the filtered list and redraws every row. An empty query restores the
 * source list, and a tap returns a row's text only if the source list holds it.
 */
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
import com.evsania.hemm.app.dialog.ContentSearchDialog;

import java.util.ArrayList;
import java.util.List;

public class ContentSearchRecycleViewAdapter extends
        RecyclerView.Adapter<ContentSearchRecycleViewAdapter.ViewHolder> implements Filterable {
    /**
     * Unfiltered source; the filter searches it and onClick checks taps against it.
     */
    private List<String> mContentSearchList;
    /**
     * Starts as the same reference as the source list and is only replaced, never changed in
     * place.
     */
    private List<String> mContentSearchFilteredList;

    private Context mContext;
    private ContentSearchDialog mContentSearchDialog;

    public ContentSearchRecycleViewAdapter(Context context, List<String> contentSearchList, ContentSearchDialog contentSearchDialog) {
        mContext = context;
        mContentSearchList = contentSearchList;
        mContentSearchFilteredList = contentSearchList;
        mContentSearchDialog = contentSearchDialog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_content_search, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String content = mContentSearchFilteredList.get(position);

        holder.mTxtMsgContent.setText(content);
    }

    @Override
    public int getItemCount() {
        return mContentSearchFilteredList.size();
    }

    /**
     * Resets both lists to the new one, so any active filter is dropped until the filter runs
     * again.
     */
    public void updateView(List<String> contentSearchList) {
        mContentSearchList = contentSearchList;
        mContentSearchFilteredList = contentSearchList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it keeps no state of its own beyond reading and
        // replacing the adapter's two lists.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // This runs on a worker thread, so the result is built apart and only
                // publishResults swaps the list the rows read.
                List<String> filteredList;
                if (charString.isEmpty()) {
                    // An empty query hands back the source list itself, not a copy.
                    filteredList = mContentSearchList;
                } else {
                    filteredList = new ArrayList<>();
                    for (String content : mContentSearchList) {
                        // case-insensitive "contains" match
                        if (content.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(content);
                        }
                    }

                    // show a placeholder entry when nothing matches
                    if (filteredList.size() == 0) {
                        // The placeholder is shown as an ordinary row, but tapping it passes
                        // nothing to the dialog.
                        filteredList.add("No item found.");
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs this on the UI thread, so the list swap and the redraw happen
                // together for the rows.
                mContentSearchFilteredList = (ArrayList<String>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends
            RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTxtMsgContent;

        public ViewHolder(View contentSearchRecycleView) {
            super(contentSearchRecycleView);

            mTxtMsgContent = (TextView)contentSearchRecycleView.findViewById(R.id.txt_msg_content);

            contentSearchRecycleView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The text is taken from the filtered list, so it matches what the tapped row shows. The
            // placeholder is not in the source list and is not returned.
            if (mContentSearchList.contains(mContentSearchFilteredList.get(getAdapterPosition()))) {
                // The same position is read again here, so the returned text is the one just
                // checked.
                mContentSearchDialog.returnContent(mContentSearchFilteredList.get(getAdapterPosition()));
            }
        }
    }
}
