package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API: a marker on the map. It keeps its own state and
 * leaves info windows to the map that made it (its Host).
 */
public final class Marker {

	/** The map side of a marker; implemented by the stand-in GoogleMap only. */
	public interface Host {
		void showInfoWindow(Marker marker);
		void hideInfoWindow(Marker marker);
		boolean isInfoWindowShown(Marker marker);
		void remove(Marker marker);
	}

	private final Host mHost;
	private final LatLng mPosition;
	private String mSnippet;
	private final BitmapDescriptor mIcon;

	/** Made by the map in addMarker; apps do not call this. */
	public Marker(Host host, MarkerOptions options) {
		mHost = host;
		mPosition = options.getPosition();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	/** MarkerOptions takes no title, so a marker has none. */
	public String getTitle() {
		return null;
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

	/** A marker cannot be hidden, so it is always visible. */
	public boolean isVisible() {
		return true;
	}

	/** Takes the marker and its info window off the map. */
	public void remove() {
		mHost.remove(this);
	}

	public void showInfoWindow() {
		mHost.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mHost.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return mHost.isInfoWindowShown(this);
	}
}
