/*
 * Carries one observation between the app and the server as JSON. JsonUtil reads and writes only
 * its Expose fields, with createdate in the form yyyy-MM-dd HH:mm:ss. BS keeps one pending
 * instance on disk and resends it until the server returns its own copy.
 */
package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One observation. The app sets the gauge, terminal, value, comment, photo and measure time; the server
 * adds the id, createdate, level, the title and content texts and the photo's image_url.
 */
public class DataGauge {
	@Expose
	private String id;
	@Expose
	private String gaugeid;
	@Expose
	private String termid;
	/**
	 * Has a setter but no getter; Gson still writes it because the field is exposed.
	 */
	@Expose
	private String areaid;
	@Expose
	private int type;
	@Expose
	private int level;
	/**
	 * Boxed, so an observation may carry no value at all; a JSON null maps to null here.
	 */
	@Expose
	private Double repval;
	@Expose
	private String comment;
	/**
	 * BS uploads the kept photo only while this is null, then stores the file name the server
	 * returned, so a retry in the same run skips the upload.
	 */
	@Expose
	private String picfname;
	/**
	 * Also the id of the local history row that BS.SendDGTask stamps with its send time after a
	 * successful send.
	 */
	@Expose
	private long measureTime;
	/**
	 * The poll in BS compares this value to pick the newest report, and a successful send copies
	 * the server's value into the kept observation.
	 */
	@Expose
	private Date createdate;
	@Expose
	private String title_en;
	@Expose
	private String title_jp;
	@Expose
	private String title_na;
	@Expose
	private String content_en;
	@Expose
	private String content_jp;
	@Expose
	private String content_na;
	@Expose
	private String image_url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGaugeid() {
		return gaugeid;
	}

	public void setGaugeid(String gaugeid) {
		this.gaugeid = gaugeid;
	}

	public String getTermid() {
		return termid;
	}

	public void setTermid(String termid) {
		this.termid = termid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Double getRepval() {
		return repval;
	}

	public void setRepval(Double repval) {
		this.repval = repval;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPicfname() {
		return picfname;
	}

	public void setPicfname(String picfname) {
		this.picfname = picfname;
	}

	public long getMeasureTime() {
		return measureTime;
	}

	public void setMeasureTime(long measureTime) {
		this.measureTime = measureTime;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public String getTitle_en() {
		return title_en;
	}

	public void setTitle_en(String title_en) {
		this.title_en = title_en;
	}

	public String getTitle_jp() {
		return title_jp;
	}

	public void setTitle_jp(String title_jp) {
		this.title_jp = title_jp;
	}

	public String getTitle_na() {
		return title_na;
	}

	public void setTitle_na(String title_na) {
		this.title_na = title_na;
	}

	public String getContent_en() {
		return content_en;
	}

	public void setContent_en(String content_en) {
		this.content_en = content_en;
	}

	public String getContent_jp() {
		return content_jp;
	}

	public void setContent_jp(String content_jp) {
		this.content_jp = content_jp;
	}

	public String getContent_na() {
		return content_na;
	}

	public void setContent_na(String content_na) {
		this.content_na = content_na;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
}
