/*
 * Builds the home screen as a vertical RecyclerView listing the programs the user is authorized
 * for, each paired with an icon found by matching its pgmId against Configuration's program id
 * table.
 */
package com.evsania.hemm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.adapter.MainRecycleViewAdapter;

import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment {

	private static MainFragment mInstance;
	private View mView;

	public MainFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_main, container, false);

		// Icons are matched by position. For each program map, the index k of its pgmId in
		// ARRAY_PGM_ID selects ARRAY_ID_IMAGE_PGM[k]; for example, a second program whose pgmId
		// sits at k = 3 gets arrayImg[1] = ARRAY_ID_IMAGE_PGM[3]. An unmatched pgmId leaves 0, and
		// if an id appears twice the last match wins.
		List<Map<String,String>> mAuthorizedPgmList = ControllerApplication.getInstance().getAuthorizedPgm();
		int[] arrayImg = new int[mAuthorizedPgmList.size()];
		int i = 0;
		for(Map<String, String> pgmMap : mAuthorizedPgmList){
			for(int k = 0; k < Configuration.ARRAY_PGM_ID.length; k++){
				if(Configuration.ARRAY_PGM_ID[k].equals(pgmMap.get("pgmId"))){
					arrayImg[i] = Configuration.ARRAY_ID_IMAGE_PGM[k];
				}
			}
			i++;
		}

		RecyclerView recyclerViewMain = (RecyclerView) mView.findViewById(R.id.recycle_view_main);
		recyclerViewMain.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerViewMain.setAdapter(new MainRecycleViewAdapter(getContext(), mAuthorizedPgmList, arrayImg));

		return mView;
	}
}
