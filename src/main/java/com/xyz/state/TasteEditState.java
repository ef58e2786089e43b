package com.xyz.state;

import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Process-wide holder of the taste item being edited, so a draft survives leaving the edit screen
 * for the photo pickers and coming back. There is a single lazily created instance; getters return
 * the live field objects.
 */
public class TasteEditState {
	/**
	 * The single instance, created by the first getInstance call.
	 */
	private static TasteEditState itemState;

	/**
	 * sessionId, itemId, provinceId and cityId start as null; the text fields start empty.
	 */
	private String sessionId = null;
	private String itemId = null;
	private String catIds = "";
	private String insertType = "";
	private String title = "";
	private String detail = "";
	private String prices = "";
	private String locText = "";
	private String provinceId = null;
	private String cityId = null;
	private List<String> tailPhotos = new ArrayList<String>();
	private JSONArray itemPhotosUploaded = new JSONArray();
	/**
	 * Only the first entry is ever read, through getVideo.
	 */
	private List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
	private String itemPhotoIds = "";
	private String videoUrl = "";

	/**
	 * synchronized covers only the creation of the instance. Field access after that is not
	 * locked.
	 */
	public static synchronized TasteEditState getInstance() {
		// Callers share this one object, so one screen's edits are seen by all the others.
		if (itemState == null)
			itemState = new TasteEditState();

		return itemState;
	}

	private TasteEditState() {
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getCatIds() {
		return catIds;
	}

	public void setCatIds(String catIds) {
		this.catIds = catIds;
	}

	public String getInsertType() {
		return insertType;
	}

	public void setInsertType(String insertType) {
		this.insertType = insertType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPrices() {
		return prices;
	}

	public String getLocText() {
		return locText;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public List<String> getTailPhotos() {
		return tailPhotos;
	}

	public JSONArray getItemPhotosUploaded() {
		return itemPhotosUploaded;
	}

	/**
	 * The first video, or null when the list is empty.
	 */
	public MyVideoBean getVideo() {
		return videos.size() > 0 ? videos.get(0) : null;
	}

	public String getItemPhotoIds() {
		return itemPhotoIds;
	}

	public void setItemPhotoIds(String itemPhotoIds) {
		this.itemPhotoIds = itemPhotoIds;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * A new list each time, holding the photos taken for the item.
	 */
	public List<String> getTotalPhotos() {
		// A copy, so adding to or removing from the result leaves the draft unchanged.
		List<String> totalPhotos = new ArrayList<String>();
		totalPhotos.addAll(tailPhotos);
		return totalPhotos;
	}

	public int getPhotoCount() {
		// Always equal to the size of getTotalPhotos.
		return tailPhotos.size();
	}

	/**
	 * Every field returns to its initial value except sessionId, which is kept. The lists are
	 * emptied in place.
	 */
	public void clear() {
		this.itemId = null;
		this.catIds = "";
		this.insertType = "";
		this.title = "";
		this.detail = "";
		this.prices = "";
		this.locText = "";
		this.provinceId = null;
		this.cityId = null;
		this.itemPhotoIds = "";
		this.videoUrl = "";
		// Emptied in place, so a list obtained earlier through getTailPhotos is emptied too.
		this.tailPhotos.clear();
		// Replaced rather than emptied: an array obtained earlier keeps its old entries.
		this.itemPhotosUploaded = new JSONArray();
		this.videos.clear();
	}
}
