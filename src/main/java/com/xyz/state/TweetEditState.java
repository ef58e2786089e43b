/*
 * Holds the draft of one post or item being composed, as a single shared instance reached through
 * getInstance, with text fields, location ids, category, pricing and schedule strings, local photo
 * entries, uploaded photo data and an optional video. Editor screens read and write it through
 * plain getters and setters, so every screen sees the same draft. clear() returns most fields to
 * their defaults between drafts but leaves the session id, the uploading counter and the dialog
 * flag as they are. Lists and JSON arrays are handed out by reference, so changes made through a
 * returned object change the draft itself.
 */
package com.xyz.state;

import com.xyz.app.constant.LesConst;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TweetEditState {
	
	/**
	 * Upper bounds for attached photos and videos; they are public, static and not final, and no
	 * method in this class compares the lists against them.
	 */
	public static int MAX_PHOTO_COUNT = 9;
	public static int MAX_VIDEO_COUNT = 1;
	
	/**
	 * Not touched by clear(), so it carries over from one draft to the next until set again.
	 */
	private String sessionId = null;
	
	private String bizId = null;

	/**
	 * Starts as null rather than an empty string, as do bizId and the four location ids, and
	 * clear() puts null back, so a null check tells whether these have been set.
	 */
	private String itemId = null;
	private String cats = "";
	private String catsName = "";
	private String title = "";
	private JSONArray outboundSkills = null;
	private JSONArray inboundSkills = null;
	private String detail = "";
	private String prices = "";
	private String auctionStepPrice = "";
	private String beginsDate = "";
	private String beginsTime = "";
	private String endsDate = "";
	private String endsTime = "";
	private String countryId = null;
	private String provinceId = null;
	private String cityId = null;
	private String countyId = null;
	private String neighbor = "";
	private String neighborName = "";
	private String address = "";
	private String exchangeCat = "";
	private String exchangeDesc = "";
	private String tradeReasonDesc = "";
	private String recommendDesc = "";
	/**
	 * Numbers are kept as strings; a new or cleared draft has a delivery fee of "0" and an
	 * inventory of "1", while the price fields start empty.
	 */
	private String deliveryFee = "0";
	private String inventory = "1";
	/**
	 * Starts as an empty string but clear() sets it to "sell", so a draft that has been cleared at
	 * least once differs here from a brand-new instance.
	 */
	private String itemType = "";
	private int itemNew = 0;
	private String circleId = "";
	private String circleName = "";
	private String priceOri = "";
	private String newPercentage = "";
	private String applierType = "";
	private String joinType = "";
	/**
	 * Defaults to "feed" both at construction and after clear().
	 */
	private String contentType = "feed";

	/**
	 * Local photo entries, held apart from itemPhotosUploaded; nothing in this class keeps the two
	 * in step.
	 */
	private List<String> itemPhotos = new ArrayList<String>();
	private JSONArray itemPhotosUploaded = new JSONArray();
	/**
	 * Held as a list although setVideo keeps at most one entry in it.
	 */
	private List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
	private String videoUrl = "";
	
	/*
	 * 正在上传的附件个数
	 * */
	private int uploadingCount = 0;
	/**
	 * Both the starting value and the value clear() restores come from LesConst.NO.
	 */
	private int addPro = LesConst.NO;
	/**
	 * Not reset by clear(), so once set to true it stays true across drafts until set again.
	 */
	private boolean picUploadingDialogShowed = false;

	/**
	 * Created lazily by getInstance and then kept for the life of the class, so every caller
	 * shares this one draft.
	 */
	private static TweetEditState itemState = null;
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private TweetEditState() {
	}


	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getApplierType() {
		return applierType;
	}
	public void setApplierType(String applierType) {
		this.applierType = applierType;
	}
	public String getJoinType() {
		return joinType;
	}
	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}
	public String getNeighborName() {
		return neighborName;
	}

	public void setNeighborName(String neighborName) {
		this.neighborName = neighborName;
	}

	/**
	 * Returns the live array; clear() swaps in a new array instead of emptying this one, so a
	 * reference taken before clear() still holds the old contents.
	 */
	public JSONArray getItemPhotosUploaded() {
		return itemPhotosUploaded;
	}

	public void setItemPhotosUploaded(JSONArray itemPhotosUploaded) {
		this.itemPhotosUploaded = itemPhotosUploaded;
	}

	public boolean isPicUploadingDialogShowed() {
		return picUploadingDialogShowed;
	}

	public void setPicUploadingDialogShowed(boolean picUploadingDialogShowed) {
		this.picUploadingDialogShowed = picUploadingDialogShowed;
	}

	/**
	 * Synchronized on the class, so two threads calling it at the same moment cannot both see null
	 * and build two instances.
	 */
	public static synchronized TweetEditState getInstance() {
		if (itemState == null) {
			itemState = new TweetEditState();
		}
		return itemState;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getCats() {
		return cats;
	}

	public void setCats(String cats) {
		this.cats = cats;
	}

	public String getCatsName() {
		return catsName;
	}

	public void setCatsName(String catsName) {
		this.catsName = catsName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JSONArray getOutboundSkills() {
		return outboundSkills;
	}

	public void setOutboundSkills(JSONArray outboundSkills) {
		this.outboundSkills = outboundSkills;
	}

	public JSONArray getInboundSkills() {
		return inboundSkills;
	}

	public void setInboundSkills(JSONArray inboundSkills) {
		this.inboundSkills = inboundSkills;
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

	public void setPrices(String prices) {
		this.prices = prices;
	}

	public String getAuctionStepPrice() {
		return auctionStepPrice;
	}

	public void setAuctionStepPrice(String auctionStepPrice) {
		this.auctionStepPrice = auctionStepPrice;
	}

	public String getBeginsDate() {
		return beginsDate;
	}

	public void setBeginsDate(String beginsDate) {
		this.beginsDate = beginsDate;
	}

	public String getBeginsTime() {
		return beginsTime;
	}

	public void setBeginsTime(String beginsTime) {
		this.beginsTime = beginsTime;
	}

	public String getEndsDate() {
		return endsDate;
	}

	public void setEndsDate(String endsDate) {
		this.endsDate = endsDate;
	}

	public String getEndsTime() {
		return endsTime;
	}

	public void setEndsTime(String endsTime) {
		this.endsTime = endsTime;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCountyId() {
		return countyId;
	}

	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}

	public String getNeighbor() {
		return neighbor;
	}

	public void setNeighbor(String neighbor) {
		this.neighbor = neighbor;
	}

	public String getAddress() {
		return address;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}
	public String getCircleId() {
		return circleId;
	}
	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}
	public String getCircleName() {
		return circleName;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	public List<String> getItemPhotos() {
		return itemPhotos;
	}

	/**
	 * Stores the caller's list itself rather than a copy; a later clear() empties that same list,
	 * and passing null makes getPhotoCount throw NullPointerException.
	 */
	public void setItemPhotos(List<String> itemPhotos) {
		this.itemPhotos = itemPhotos;
	}
	
	/**
	 * Returns the same list object as getItemPhotos, not a copy and not a merge with the uploaded
	 * photos.
	 */
	public List<String> getTotalPhotos() {
		return itemPhotos;
	}
	
	public int getPhotoCount() {
		return itemPhotos.size();
	}

	/**
	 * Clears before adding, so after this call the list holds exactly this one video; passing null
	 * leaves a single null entry, which getVideo then returns.
	 */
	public void setVideo(MyVideoBean video) {
		videos.clear();
		videos.add( video );
	}
	
	public List<MyVideoBean> getVideos() {
		return videos;
	}
	
	/**
	 * Returns null when no video is held, for example after clear(), instead of throwing on an
	 * empty list.
	 */
	public MyVideoBean getVideo() {
		if( videos.size() > 0 ) {
			return videos.get(0);
		} else {
			return null;
		}
		
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Resets the draft in place field by field; the photo and video lists are emptied in place, so
	 * callers holding those lists see them empty, while the uploaded-photo array is replaced with
	 * a new one.
	 */
	public void clear(){
		bizId = null;
		itemId = null;
		title = "";
		cats = "";
		catsName = "";
		outboundSkills = null;
		inboundSkills = null;
		detail = "";
		prices = "";
		auctionStepPrice = "";
		beginsDate = "";
		beginsTime = "";
		endsDate = "";
		endsTime = "";
		countryId = null;
		provinceId = null;
		cityId = null;
		countyId = null;
		neighbor = "";
		neighborName = "";
		address = "";
		exchangeCat = "";
		exchangeDesc = "";
		deliveryFee = "0";
		inventory = "1";
		itemType = "sell";
		itemNew = 0;
		circleId = "";
		circleName = "";
		videoUrl = "";
		tradeReasonDesc = "";
		recommendDesc = "";
		priceOri = "";
		newPercentage = "";
		applierType = "";
		joinType = "";
		contentType = "feed";
		addPro = LesConst.NO;
		itemPhotos.clear();
		itemPhotosUploaded = new JSONArray();
		videos.clear();
	}

	public int getAddPro() {
		return addPro;
	}

	public void setAddPro(int addPro) {
		this.addPro = addPro;
	}

	public int getUploadingCount() {
		return uploadingCount;
	}

	/**
	 * Plain setter with no increment or decrement here, so the new count is worked out elsewhere
	 * and written back whole; clear() leaves it unchanged.
	 */
	public void setUploadingCount(int uploadingCount) {
		this.uploadingCount = uploadingCount;
	}

	public String getExchangeCat() {
		return exchangeCat;
	}

	public void setExchangeCat(String exchangeCat) {
		this.exchangeCat = exchangeCat;
	}
	public String getExchangeDesc() {
		return exchangeDesc;
	}

	public void setTradeReasonDesc(String tradeReasonDesc) {
		this.tradeReasonDesc = tradeReasonDesc;
	}
	public String getTradeReasonDesc() {
		return tradeReasonDesc;
	}
	public void setRecommendDesc(String recommendDesc) {
		this.recommendDesc = recommendDesc;
	}
	public String getRecommendDesc() {
		return recommendDesc;
	}
	public void setExchangeDesc(String exchangeDesc) {
		this.exchangeDesc = exchangeDesc;
	}

	public String getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(String deliveryFee) {
		this.deliveryFee = deliveryFee;
	}
	
	public String getNewPercentage() {
		return newPercentage;
	}

	public void setNewPercentage(String newPercentage) {
		this.newPercentage = newPercentage;
	}
	
	public String getPriceOri() {
		return priceOri;
	}

	public void setPriceOri(String priceOri) {
		this.priceOri = priceOri;
	}

	public String getInventory() {
		return inventory;
	}

	public void setInventory(String inventory) {
		this.inventory = inventory;
	}
	/**
	 * Kept as an int starting at 0 and reset to 0 by clear().
	 */
	public int getItemNew() {
		return itemNew;
	}

	public void setItemNew(int itemNew) {
		this.itemNew = itemNew;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
