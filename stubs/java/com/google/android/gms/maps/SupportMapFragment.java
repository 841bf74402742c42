package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps Android API: a fragment whose view is a plain FrameLayout showing
 * its GoogleMap's markers (see GoogleMap). The map outlives the view, so markers stay when the
 * view is made again.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		if (mMap == null) mMap = new GoogleMap();
		mMap.attach(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		if (mMap != null) mMap.detach();
		super.onDestroyView();
	}

	/** The map once the fragment's view exists, else null. */
	public final GoogleMap getMap() {
		return getView() != null ? mMap : null;
	}
}
