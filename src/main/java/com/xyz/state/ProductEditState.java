/*
 * Holds the draft of one product listing as a single object shared across the process, so separate
 * screens can fill it in through the setters and read it back later without passing data between
 * them. getInstance creates the object on first use, and it lasts until the process ends. clear()
 * puts almost every field back to its starting value, so the next draft begins empty. Getters hand
 * out the live lists and JSONArray objects, so changes a caller makes to them change the shared
 * draft.
 */
package com.xyz.state;

import com.xyz.app.constant.LesConst;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProductEditState {
	/**
	 * The single shared instance; it is null until the first getInstance call.
	 */
	private static ProductEditState proState;
	/**
	 * These limits are kept here for other code to read; nothing in this class checks the photo or
	 * video lists against them, and since they are not final they can be reassigned at run time.
	 */
	public static int MAX_PHOTO_COUNT  = 9;

	public static int MAX_TASK_PHOTO_COUNT  = 1;
	public static int MAX_VIDEO_COUNT  = 1;
	/**
	 * clear() does not touch sessionId, so it carries over from one draft to the next.
	 */
	private String sessionId = null;
	private String bizId = null;
	private String proId = null;
	private String cats = "";
	private String catsName = "";
	private String title = "";
	private String tags = "";
	/**
	 * clear() assigns a new JSONArray here rather than emptying this one, so a caller still
	 * holding the array from getLinks keeps its old contents.
	 */
	private JSONArray links = new JSONArray();
	private String detail = "";
	private String prices = "";
	private String boundaryPrices = "";
	/**
	 * The step price starts at "0.1", and clear() restores that same value rather than an empty
	 * string.
	 */
	private String auctionStepPrice = "0.1";
	private String auctionBeginsDate = "";
	private String auctionBeginsTime = "";
	private String auctionEndsDate = "";
	private String auctionEndsTime = "";
	/**
	 * The four location ids start as null, while most other text fields start as "", so code
	 * reading them must allow for null.
	 */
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
	 * deliveryFee starts at "0" and inventory at "1", and clear() restores both, so a fresh draft
	 * reads those values rather than empty strings.
	 */
	private String deliveryFee = "0";
	private String inventory = "1";
	/**
	 * itemType defaults to "sell"; like tradeType's "normal" below, clear() resets it to this
	 * value instead of blank.
	 */
	private String itemType = "sell";
	private String productType = "";
	private String postTime = "";
	private String checkTime = "";
	private String maxCount = "";
	private String supports = "";
	private String recharge = "";
	private int itemNew = 0;
	private String circleId = "";
	private String circleName = "";
	private String priceOri = "";
	private String newPercentage = "";
	private String tradeType = "normal";
	private String supportOffer = "";
	private String supportCheck = "";

	private String timeBeginsDate = "";
	private String timeBeginsTime = "";
	private String timeEndsDate = "";
	private String timeEndsTime = "";

	/**
	 * These are the local photo entries for the draft; getTotalPhotos returns this same list and
	 * getPhotoCount returns its size.
	 */
	private List<String> proPhotos = new ArrayList<String>();

	/**
	 * This array is separate from proPhotos: each is set and reset on its own, and getPhotoCount
	 * counts only proPhotos.
	 */
	private JSONArray  proPhotosUploaded  =  new JSONArray();

	/**
	 * setVideo leaves this list with exactly one element; getVideos hands out the live list.
	 */
	private List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
	/**
	 * videoUrl is a plain string kept apart from the videos list, and setVideo does not change it.
	 */
	private String videoUrl = "";
	private JSONArray proSteps = new JSONArray();

	/**
	 * clear() does not reset this count, so a value set during one draft is still there after the
	 * next clear; the class only stores the number the caller sets.
	 */
	private int uploadingCount = 0;
	
	/**
	 * Starts at LesConst.NO, and clear() puts it back to that value.
	 */
	private int addPro = LesConst.NO;
	/**
	 * Like sessionId and uploadingCount, clear() leaves this flag unchanged.
	 */
	private boolean picUploadingDialogShowed = false;

	public String getSessionId(){
		return sessionId;
	}

	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}

	public String getSupportOffer() {
		return supportOffer;
	}

	public void setSupportOffer(String supportOffer) {
		this.supportOffer = supportOffer;
	}

	public String getSupportCheck() {
		return supportCheck;
	}

	public void setSupportCheck(String supportCheck) {
		this.supportCheck = supportCheck;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	
	public void setRecharge(String recharge){
		this.recharge = recharge;
	}

	public String getRecharge(){
		return recharge;
	}

	public void setProductType(String productType){
		this.productType = productType;
	}

	public String getProductType(){
		return productType;
	}

	public void setPostTime(String postTime){
		this.postTime = postTime;
	}

	public String getPostTime(){
		return postTime;
	}

	public void setCheckTime(String checkTime){
		this.checkTime = checkTime;
	}

	public String getCheckTime(){
		return checkTime;
	}

	public void setMaxCount(String maxCount){
		this.maxCount = maxCount;
	}

	public String getMaxCount(){
		return maxCount;
	}

	public void setSupports(String supports){
		this.supports = supports;
	}

	public String getSupports(){
		return supports;
	}

	public String getNeighborName() {
		return neighborName;
	}

	public void setNeighborName(String neighborName) {
		this.neighborName = neighborName;
	}

	public JSONArray getProPhotosUploaded() {
		return proPhotosUploaded;
	}

	public void setProPhotosUploaded(JSONArray proPhotosUploaded) {
		this.proPhotosUploaded = proPhotosUploaded;
	}

	public boolean isPicUploadingDialogShowed() {
		return picUploadingDialogShowed;
	}

	public void setPicUploadingDialogShowed(boolean picUploadingDialogShowed) {
		this.picUploadingDialogShowed = picUploadingDialogShowed;
	}

	/**
	 * The constructor is private, so getInstance is the only way to get the object.
	 */
	private ProductEditState(){
	}

	/**
	 * Creation is lazy and runs under the class lock, so two threads making the first call at the
	 * same time still get the same object; later calls return the stored instance.
	 */
	public static synchronized ProductEditState getInstance(){
		if(proState == null)
			proState = new ProductEditState();

		return proState;
	}

	public String getBizId(){
		return bizId;
	}

	public void setBizId(String bizId){
		this.bizId = bizId;
	}

	public String getProId(){
		return proId;
	}

	public void setProId(String proId){
		this.proId = proId;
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

	public String getTitle(){
		return title;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public JSONArray getLinks() {
		return links;
	}

	public void setLinks(JSONArray links) {
		this.links = links;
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

	public String getBoundaryPrices() {
		return boundaryPrices;
	}

	public void setBoundaryPrices(String boundaryPrices) {
		this.boundaryPrices = boundaryPrices;
	}

	public String getAuctionStepPrice() {
		return auctionStepPrice;
	}

	public void setAuctionStepPrice(String auctionStepPrice) {
		this.auctionStepPrice = auctionStepPrice;
	}

	public String getAuctionBeginsDate() {
		return auctionBeginsDate;
	}

	public void setAuctionBeginsDate(String auctionBeginsDate) {
		this.auctionBeginsDate = auctionBeginsDate;
	}

	public String getAuctionBeginsTime() {
		return auctionBeginsTime;
	}

	public void setAuctionBeginsTime(String auctionBeginsTime) {
		this.auctionBeginsTime = auctionBeginsTime;
	}

	public String getAuctionEndsDate() {
		return auctionEndsDate;
	}

	public void setAuctionEndsDate(String auctionEndsDate) {
		this.auctionEndsDate = auctionEndsDate;
	}

	public String getAuctionEndsTime() {
		return auctionEndsTime;
	}

	public void setAuctionEndsTime(String auctionEndsTime) {
		this.auctionEndsTime = auctionEndsTime;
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

	public void setAddress(String address){
		this.address  = address;
	}

	public String getAddress(){
		return address;
	}
	/**
	 * 设置所在圈子
	 */
	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}
	
	/**
	 * 获取所在圈子
	 */
	public String getCircleId() {
		return circleId;
	}
	
	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getCircleName() {
		return circleName;
	}

	public List<String> getProPhotos() {
		return proPhotos;
	}

	/**
	 * Stores the caller's list object, not a copy, and a later clear() empties it in place, so the
	 * caller's list is emptied too.
	 */
	public void setProPhotos(List<String> proPhotos) {
		this.proPhotos = proPhotos;
	}

	/**
	 * Returns the same live list as getProPhotos, not a combined copy, because products keep only
	 * this one photo list.
	 */
	public List<String> getTotalPhotos() {
		return proPhotos;
	}
	
	/**
	 * Counts proPhotos only; proPhotosUploaded is not included.
	 */
	public int getPhotoCount() {
		return proPhotos.size();
	}

	/**
	 * Empties the list and then adds the argument, so afterwards getVideos has one element and
	 * getVideo returns it; a null argument is stored as that one element.
	 */
	public void setVideo(MyVideoBean video){
		this.videos.clear();
		this.videos.add(video);
	}


	public List<MyVideoBean> getVideos(){
		return this.videos;
	}

	/**
	 * Returns the first video, or null when the list is empty, so callers must check for null
	 * before use.
	 */
	public MyVideoBean getVideo(){
		return videos.size() > 0 ? videos.get(0) : null; 
	}

	/**
	 * Resets the draft for a new product: each field assigned here goes back to its declared
	 * starting value, while sessionId, uploadingCount and picUploadingDialogShowed are not
	 * assigned and keep their values.
	 */
	public void clear(){
		// bizId and proId go back to null, not empty strings, as do the four location ids below,
		// matching their declarations.
		this.bizId = null;
		this.proId = null;
		this.title = "";
		this.cats = "";
		this.catsName = "";
		this.tags = "";
		this.links = new JSONArray();
		this.detail = "";
		this.prices = "";
		this.boundaryPrices = "";
		this.auctionStepPrice = "0.1";
		this.auctionBeginsDate = "";
		this.auctionBeginsTime = "";
		this.auctionEndsDate = "";
		this.auctionEndsTime = "";
		this.countryId = null;
		this.provinceId = null;
		this.cityId = null;
		this.countyId = null;
		this.neighbor = "";
		this.neighborName = "";
		this.address = "";
		this.exchangeCat = "";
		this.exchangeDesc = "";
		this.deliveryFee = "0";
		this.inventory = "1";
		this.itemType = "sell";
		this.productType = "";
		this.postTime = "";
		this.checkTime = "";
		this.maxCount = "";
		this.supports = "";
		this.recharge = "";
		this.itemNew = 0;
		this.circleId = "";
		this.circleName = "";
		this.videoUrl = ""; 
		this.tradeReasonDesc = "";
		this.recommendDesc = "";
		this.priceOri = "";
		this.newPercentage = "";
		this.tradeType = "normal";
		this.supportOffer = "";
		this.supportCheck = "";
		this.timeBeginsDate = "";
		this.timeBeginsTime = "";
		this.timeEndsDate = "";
		this.timeEndsTime = "";
	    this.addPro = LesConst.NO;

		// The lists are emptied in place while the JSONArray fields get new objects, so a list
		// taken earlier from getProPhotos or getVideos is emptied too, but an array taken from
		// getProPhotosUploaded or getProSteps keeps its old contents.
		this.proPhotos.clear();
        this.proPhotosUploaded  =  new JSONArray();
		this.videos.clear();
		this.proSteps = new JSONArray();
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

	public void setTradeReasonDesc(String tradeReasonDesc){
		this.tradeReasonDesc = tradeReasonDesc;
	}

	public String getTradeReasonDesc(){
		return tradeReasonDesc;
	}

	public void setRecommendDesc(String recommendDesc){
		this.recommendDesc = recommendDesc;
	}

	public String getRecommendDesc(){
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

	public String getNewPercentage(){
		return newPercentage;
	}

	public void setNewPercentage(String newPercentage){
		this.newPercentage = newPercentage;
	}

	public String getPriceOri(){
		return priceOri;
	}

	public void setPriceOri(String priceOri){
		this.priceOri = priceOri;
	}

	public String getInventory(){
		return inventory;
	}

	public void setInventory(String inventory){
		this.inventory = inventory;
	}

	public int getItemNew(){
		return itemNew;
	}

	public void setItemNew(int itemNew){
		this.itemNew = itemNew;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	
	public JSONArray getProSteps() {
		return proSteps;
	}

	public void setProSteps(JSONArray proSteps) {
		this.proSteps = proSteps;
	}

	public String getTimeBeginsDate() {
		return timeBeginsDate;
	}

	public void setTimeBeginsDate(String timeBeginsDate) {
		this.timeBeginsDate = timeBeginsDate;
	}

	public String getTimeBeginsTime() {
		return timeBeginsTime;
	}

	public void setTimeBeginsTime(String timeBeginsTime) {
		this.timeBeginsTime = timeBeginsTime;
	}

	public String getTimeEndsDate() {
		return timeEndsDate;
	}

	public void setTimeEndsDate(String timeEndsDate) {
		this.timeEndsDate = timeEndsDate;
	}

	public String getTimeEndsTime() {
		return timeEndsTime;
	}

	public void setTimeEndsTime(String timeEndsTime) {
		this.timeEndsTime = timeEndsTime;
	}
}
