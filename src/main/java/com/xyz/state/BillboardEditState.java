/*
 * Holds the draft of a billboard item being edited in one shared instance for the whole process,
 * so every editor screen reads and writes the same fields. getInstance creates the instance lazily
 * under the class lock, but the getters and setters are not synchronized. Photos are kept in two
 * ordered lists, head then tail, which getTotalPhotos and getPhotoCount combine. Videos sit in a
 * list whose first entry getVideo returns. clear resets the draft but leaves sessionId untouched.
 */
package com.xyz.state;

import com.xyz.together.billboard.VideoUploadDirItemsActivity;

import java.util.ArrayList;
import java.util.List;

public class BillboardEditState {
	private String sessionId = null;
	/**
	 * The single shared instance, null until the first getInstance call.
	 */
	private static BillboardEditState itemState;
	private String itemId = null;
	private String itemType = null;
	private String timeKey = null;

	/**
	 * These photo and video limits are public and mutable, and nothing in this class checks counts
	 * against them.
	 */
	public static int MAX_PHOTO_COUNT = 9;
	public static int MAX_VIDEO_COUNT = 1;
	
	/**
	 * Text fields default to empty strings, and ids such as provinceId and cityId default to null;
	 * clear restores these same defaults.
	 */
	private String catNames = "";
	private String catIds = "";
	private String title = "";
	private String tags = "";
	private String detail = "";
	private String provinceId = null;
	private String cityId = null;
	private String countyId = "";
	private String neighbor = "";
	private String neighborName = "";

	private String relItemId = null;
	private String relItemType = null;

	private String address = "";
	private String locText = "";

	private List<String> headPhotos = new ArrayList<String>();
	private List<String> tailPhotos = new ArrayList<String>();

	private String insertType;

	/**
	 * Synchronizing on the class means two threads calling this at the same moment still receive
	 * one instance.
	 */
	public static synchronized BillboardEditState getInstance() {
		if (itemState == null) {
			itemState = new BillboardEditState();
		}
		return itemState;
	}

	/**
	 * Private, so getInstance is the only way to obtain the state.
	 */
	private BillboardEditState() {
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

	public void setItemType(String type){
		itemType = type;
	}
	
	public String getItemType(){
		return itemType;
	}
	
	public String getTimeKey() {
		return timeKey;
	}

	public void setTimeKey(String id) {
		timeKey = id;
	}

	public void setRelItemId(String val) {
		relItemId = val;
	}

	public String getRelItemId() {
		return relItemId;
	}

	public void setRelItemType(String catId) {
		relItemType = catId;
	}

	public String getRelItemType() {
		return relItemType;
	}

	public String getCatNames() {
		return catNames;
	}

	public void setCatNames(String names) {
		catNames = names;
	}
	
	public String getCatIds() {
		return catIds;
	}

	public void setCatIds(String ids) {
		catIds = ids;
	}
	
	public String getLocText() {
		return locText;
	}

	public void setLocText(String txt) {
		this.locText = txt;
	}

	public String getItemPhotoIds(){
		return itemPhotoIds;
	}
	
	public void setItemPhotoIds(String ids){
		itemPhotoIds = ids;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String id) {
		provinceId = id;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String id) {
		cityId = id;
	}

	public String getCountyId() {
		return countyId;
	}

	public void setCountyId(String id) {
		this.countyId = id;
	}

	public String getNeighbor() {
		return neighbor;
	}

	public void setNeighbor(String id) {
		this.neighbor = id;
	}

	public String getNeighborName() {
		return neighborName;
	}

	public void setNeighborName(String val) {
		this.neighborName = val;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	private String videoUrl = "";
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String url) {
		videoUrl = url;
	}
	
	public String getInsertType() {
		return insertType;
	}

	public void setInsertType(String type) {
		insertType = type;
	}

	/**
	 * Returns the live list, so changes a caller makes here alter the draft directly.
	 */
	public List<String> getHeadPhotos() {
		return headPhotos;
	}

	/**
	 * Stores the caller's list itself, so a later clear empties that caller's list as well. A null
	 * list makes getPhotoCount, getTotalPhotos and clear throw.
	 */
	public void setHeadPhotos(List<String> photos) {
		headPhotos = photos;
	}

	public List<String> getTailPhotos() {
		return tailPhotos;
	}

	public void setTailPhotos(List<String> photos) {
		tailPhotos = photos;
	}

	private List<VideoUploadDirItemsActivity.VideoBean> videos = new ArrayList<VideoUploadDirItemsActivity.VideoBean>();
	/**
	 * Stores the caller's list; setVideo and clear then change that same list in place.
	 */
	public void setVideos(List<VideoUploadDirItemsActivity.VideoBean> data) {
		this.videos = data;
	}

	/**
	 * Clears the list before adding, so at most one video is kept.
	 */
	public void setVideo(VideoUploadDirItemsActivity.VideoBean data) {
		videos.clear();
		videos.add(data);
	}

	public List<VideoUploadDirItemsActivity.VideoBean> getVideos() {
		return videos;
	}

	public VideoUploadDirItemsActivity.VideoBean getVideo() {
		// Returns null when no video has been set.
		return videos.size() > 0 ? videos.get(0) : null;
	}

	/**
	 * Builds a new list with the head photos first, for example head [a, b] and tail [c] give [a,
	 * b, c]; changing it leaves the draft unchanged.
	 */
	public List<String> getTotalPhotos() {
		List<String> photos = new ArrayList<String>();
		photos.addAll(headPhotos);
		photos.addAll(tailPhotos);
		return photos;
	}

	public int getPhotoCount() {
		return tailPhotos.size() + headPhotos.size();
	}

	/**
	 * Empties the photo and video lists in place instead of replacing them. sessionId and the
	 * instance itself survive, so the next draft starts from the same session.
	 */
	public void clear() {
		itemId = null;
		itemType = null;
		timeKey = null;
		title = "";
		catNames = "";
		catIds = "";
		tags = "";
		detail = "";
		provinceId = null;
		cityId = null;
		countyId = "";
		neighbor = "";
		neighborName = "";
		address = "";
		locText = "";
		itemPhotoIds = "";
		uploadingCount = 0;
		insertType = "";
		videoUrl = "";
		relItemId = null;
		relItemType = null;
		headPhotos.clear();
		tailPhotos.clear();
		videos.clear();
	}

	/**
	 * Reset to zero by clear, but otherwise only stored and returned here.
	 */
	private int uploadingCount = 0;
	public int getUploadingCount() {
		return uploadingCount;
	}

	public void setUploadingCount(int uploadingCount){
		this.uploadingCount = uploadingCount;
	}

	/**
	 * Starts as an empty string, and clear sets it back to empty rather than to null.
	 */
	private String itemPhotoIds = "";

}
