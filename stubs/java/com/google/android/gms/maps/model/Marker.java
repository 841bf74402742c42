package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API: a marker on the map. It keeps its own state and
 * leaves drawing, info windows and removal to the map that made it (its Host).
 */
public final class Marker {

	/** The map side of a marker; implemented by the stand-in GoogleMap only. */
	public interface Host {
		void onMarkerChanged(Marker marker);
		void showInfoWindow(Marker marker);
		void hideInfoWindow(Marker marker);
		boolean isInfoWindowShown(Marker marker);
		void removeMarker(Marker marker);
	}

	private final Host mHost;
	private final String mId;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mRemoved;

	/** Made by the map in addMarker; apps do not call this. */
	public Marker(Host host, String id, MarkerOptions options) {
		mHost = host;
		mId = id;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		if (position == null) throw new IllegalArgumentException("position");
		mPosition = position;
		mHost.onMarkerChanged(this);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	/** The icon given, or null for a default marker. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mHost.onMarkerChanged(this);
	}

	/** A marker is visible until it is removed. */
	public boolean isVisible() {
		return !mRemoved;
	}

	public void showInfoWindow() {
		if (!mRemoved) mHost.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mHost.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return !mRemoved && mHost.isInfoWindowShown(this);
	}

	public void remove() {
		if (mRemoved) return;
		mHost.removeMarker(this);
		mRemoved = true;
	}

	@Override
	public String toString() {
		return "Marker{" + mId + ", " + mPosition + ", title=" + mTitle + "}";
	}
}
