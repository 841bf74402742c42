package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A measuring point. Type 1 is a water-level gauge (cm), 0 a rain gauge (mm). bandval holds the
 * thresholds "notice,attention,caution,warning,danger"; level_note labels levels 1 to 5.
 */
public class Gauge extends NamedItem {
	@Expose
	private String id;
	@Expose
	private int type;
	@Expose
	private String areaid;
	@Expose
	private double lat;
	@Expose
	private double lon;
	@Expose
	private String bandval;
	@Expose
	private String[] level_note = new String[0];
	@Expose
	private int marker_id;
	@Expose
	private int marker_size;
	@Expose
	private double marker_height;

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getAreaid() {
		return areaid;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getBandval() {
		return bandval;
	}

	public String[] getLevel_note() {
		return level_note == null ? new String[0] : level_note;
	}

	public int getMarker_id() {
		return marker_id;
	}

	public int getMarker_size() {
		return marker_size;
	}

	public double getMarker_height() {
		return marker_height;
	}
}
