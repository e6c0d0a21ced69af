/*
 * Both the closed spinner view and its drop-down rows come from getRowView, which differs between
 * them only in the platform layout it inflates. Each row's text is read from the map at that
 * position when the row is drawn.
 */
package com.evsania.hemm.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Spinner rows showing the value under one key of each map. The adapter reads the caller's list
 * itself, not a copy, so rows the caller appends later show up once it calls notifyDataSetChanged.
 */
public class StandardSpinnerAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String, String>> mList;
    /**
     * The key whose value each row shows; a map without it passes null to setText, and TextView
     * shows null as empty text.
     */
    private String mKey;

    public StandardSpinnerAdapter(Context context, List<Map<String, String>> list, String key) {
        mContext = context;
        mList = list;
        mKey = key;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        // Answers the whole map, not the shown text, so a caller can read other keys of the chosen
        // row.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Reuses convertView when the spinner passes one, else inflates layoutId without attaching it,
     * since the spinner adds the view itself. Both platform layouts hold a TextView with id text1,
     * so one lookup serves either.
     */
    private View getRowView(int position, View convertView, ViewGroup parent, int layoutId) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(mList.get(position).get(mKey));

        return view;
    }
}
