/*
 * Holds the signed-in user's profile, session ids, current location and language, display
 * preferences, cached server JSON and assorted screen flags in one lazily created shared instance.
 * Code anywhere in the app reaches it through getInstance and reads or writes fields through
 * getters and setters. There is no reset method, so each value stays until its setter overwrites
 * it. setLoggedIn updates the login flag and five profile fields together, and a few other setters
 * are synchronized on the instance while the rest and all getters are plain field accesses.
 */
package com.xyz.state;

import com.xyz.app.constant.LesConst;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserState {
	
	// Privacy Agreed or not
	private boolean privacyConfirmed = false;
	// Login status
	private boolean loggedIn = false;
	
	// Basic information
	private long userId = 0;
	private String userName = "";
	private String userPhoto = "";
	/**
	 * Photo presence is an int kept apart from the userPhoto string; setLoggedIn writes both in
	 * the same call.
	 */
	private int hasUserPhoto = 0;
	private String userPhone = "";
	/**
	 * Location and language fields start as null rather than empty, so a null check tells whether
	 * they have been set yet.
	 */
	private String curCountryId = null;
	private String curCountryName = null;
	private String curCityId = null;
	private String curLocCode = null;
	private String curLoc = null;
	private String imToken = "";
	private String sessionId = null;
	/**
	 * Kept apart from sessionId with its own getter and setter; setLoggedIn changes neither of
	 * them.
	 */
	private String sessionId4New = null;
	
	/**
	 * Starts at 1 and is stored as an int rather than a boolean.
	 */
	private int navOn = 1;
	private String curLanguageId = null;
	private String curLanguageName = null;
	
	/**
	 * Both in-progress flags start false and change only through their setters.
	 */
	private boolean isSignUping = false;
	private boolean isLogining = false;
	
	private String pickMaterialType = null;
	
	/**
	 * Each JSON field keeps the reference its setter received and starts as null, so any read
	 * before the first set returns null.
	 */
	private JSONObject statsObj = null;
	private JSONObject payInfoObj = null;
	private JSONArray catsSet = null;
	private JSONArray tagsSet = null;
	
	private boolean messageChecked = false;
	private boolean sysMessageChecked = false;
	
	/**
	 * An int flag starting at 0, held separately from reloadIndexRecommends; each has its own
	 * setter and neither changes the other.
	 */
	private int shouldReloadRecommends = 0;
	
	/**
	 * Membership is an int flag and its expiry a string, and the two are set independently of each
	 * other.
	 */
	private int isMember = 0;
	private String membershipExpires = "";
	
	/**
	 * Plain strings defaulting to empty; this class does no parsing or splitting of them.
	 */
	private String blockers = "";
	private String blackList = "";
	
	/**
	 * Starts false and is read through isExit() rather than a get-style getter.
	 */
	private boolean isExit = false;
	
	private boolean channelIgnore = false;
	
	private int userCert = 0;

	/**
	 * The default browse mode is "task" until setBrowseMode replaces it.
	 */
	private String browseMode = "task";
	
	//Whether it needs reloading recommendations on the Index page
	private int reloadIndexRecommends = 0;
	
	private String myChannels = "";
	
	//Whether photos are displayed or not
	private int displayPhoto = LesConst.YES;
	
	//Size of paging
	private int resultPageSize = LesConst.COMMON_PAGE_SIZE;

	/**
	 * Set once by getInstance and kept for the life of the class, so all callers share this single
	 * instance.
	 */
	private static UserState userState = null;
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private UserState() {	
	}

	public String getMyChannels() {
		return myChannels;
	}

	public void setMyChannels(String myChannels) {
		this.myChannels = myChannels;
	}

	public int getReloadIndexRecommends() {
		return reloadIndexRecommends;
	}

	public void setReloadIndexRecommends(int reloadIndexRecommends) {
		this.reloadIndexRecommends = reloadIndexRecommends;
	}
	public boolean getMessageChecked() {
		return messageChecked;
	}

	public void setMessageChecked(boolean messageChecked) {
		this.messageChecked = messageChecked;
	}

	public boolean getSysMessageChecked() {
		return sysMessageChecked;
	}

	public void setSysMessageChecked(boolean sysMessageChecked) {
		this.sysMessageChecked = sysMessageChecked;
	}

	public int getUserCert() {
		return userCert;
	}

	public void setUserCert(int userCert) {
		this.userCert = userCert;
	}

	public String getPickMaterialType() {
		return pickMaterialType;
	}

	public void setPickMaterialType(String pickMaterialType) {
		this.pickMaterialType = pickMaterialType;
	}

	public boolean isExit() {
		return isExit;
	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getSessionId4New() {
		return sessionId4New;
	}

	public void setSessionId4New(String sessionId4New) {
		this.sessionId4New = sessionId4New;
	}

	/**
	 * Synchronized on the class, so concurrent first calls produce only one instance.
	 */
	public static synchronized UserState getInstance() {
		if (userState == null) {
			userState = new UserState();
		}
		return userState;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Writes the login flag and profile in one call under the instance lock; setting loggedIn to
	 * false here still takes values for the other five fields, and those values overwrite the
	 * stored profile.
	 */
	public synchronized void setLoggedIn(boolean loggedIn, long userId, String userName, String userPhoto, int hasUserPhoto, String userPhone) {
		this.loggedIn = loggedIn;
		this.userId = userId;
		this.userName = userName;
		this.userPhoto = userPhoto;
		this.hasUserPhoto = hasUserPhoto;
		this.userPhone = userPhone;
	}

	public int getHasUserPhoto() {
		return hasUserPhoto;
	}
	
	public void setHasUserPhoto(int hasUserPhoto){
		this.hasUserPhoto = hasUserPhoto;
	}
	
	public String getUserPhone() {
		return userPhone;
	}
	
	public void setUserPhone(String userPhone){
		this.userPhone = userPhone;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public String getUserName(){
		return userName;
	}
	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getCurLoc() {
		return curLoc;
	}

	/**
	 * Synchronized on the instance, unlike the neighbouring location setters such as setCurCityId.
	 */
	public synchronized void setCurLoc(String curLoc) {
		this.curLoc = curLoc;
	}

	public String getCurLanguageId() {
		return curLanguageId;
	}

	public void setCurLanguageId(String curLanguageId) {
		this.curLanguageId = curLanguageId;
	}

	public String getCurLanguageName() {
		return curLanguageName;
	}

	public void setCurLanguageName(String curLanguageName) {
		this.curLanguageName = curLanguageName;
	}

	public String getCurCountryId() {
		return curCountryId;
	}

	public void setCurCountryId(String curCountryId) {
		this.curCountryId = curCountryId;
	}

	public String getCurCountryName() {
		return curCountryName;
	}

	public void setCurCountryName(String curCountryName) {
		this.curCountryName = curCountryName;
	}

	public String getCurCityId() {
		return curCityId;
	}

	/**
	 * The parameter is named cityId but the value lands in curCityId.
	 */
	public void setCurCityId(String cityId) {
		this.curCityId = cityId;
	}

	public String getCurLocCode() {
		return curLocCode;
	}

	public void setCurLocCode(String curLocCode) {
		this.curLocCode = curLocCode;
	}

	public String getImToken() {
		return imToken;
	}

	public void setImToken(String imToken) {
		this.imToken = imToken;
	}

	public int getDisplayPhoto() {
		return displayPhoto;
	}

	/**
	 * Synchronized setter, while its getter reads the field without taking the lock.
	 */
	public synchronized void setDisplayPhoto(int displayPhoto) {
		this.displayPhoto = displayPhoto;
	}

	public int getResultPageSize() {
		return resultPageSize;
	}

	public synchronized void setResultPageSize(int resultPageSize) {
		this.resultPageSize = resultPageSize;
	}

	public int getNavOn() {
		return navOn;
	}

	public void setNavOn(int navOn) {
		this.navOn = navOn;
	}

	public boolean getIsSignUping() {
		return isSignUping;
	}

	public void setIsSignUping(boolean isSignUping) {
		this.isSignUping = isSignUping;
	}

	public boolean getIsLogining() {
		return isLogining;
	}

	public void setIsLogining(boolean isLogining) {
		this.isLogining = isLogining;
	}

	public JSONObject getStatsObj() {
		return statsObj;
	}

	public void setStatsObj(JSONObject statsObj) {
		this.statsObj = statsObj;
	}

	public JSONObject getPayInfoObj() {
		return payInfoObj;
	}

	public void setPayInfoObj(JSONObject payInfoObj) {
		this.payInfoObj = payInfoObj;
	}

	public JSONArray getCatsSet() {
		return catsSet;
	}

	/**
	 * tagsSet and catsSet are separate arrays, so setting one leaves the other as it was.
	 */
	public void setTagsSet(JSONArray tagsSet) {
		this.tagsSet = tagsSet;
	}
	
	public JSONArray getTagsSet() {
		return tagsSet;
	}
	
	public void setCatsSet(JSONArray catsSet) {
		this.catsSet = catsSet;
	}

	public String getBrowseMode() {
		return browseMode;
	}

	public void setBrowseMode(String browseMode) {
		this.browseMode = browseMode;
	}

	public int getShouldReloadRecommends() {
		return shouldReloadRecommends;
	}

	public void setShouldReloadRecommends(int shouldReloadRecommends) {
		this.shouldReloadRecommends = shouldReloadRecommends;
	}

	public int getIsMember() {
		return isMember;
	}

	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}

	public String getMembershipExpires() {
		return membershipExpires;
	}

	public void setMembershipExpires(String membershipExpires) {
		this.membershipExpires = membershipExpires;
	}

	public String getBlockers() {
		return blockers;
	}

	public void setBlockers(String blockers) {
		this.blockers = blockers;
	}

	public String getBlackList() {
		return blackList;
	}

	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	/**
	 * Starts false on every new instance and nothing in this class stores it elsewhere, so the
	 * value lasts only as long as this instance.
	 */
	public boolean getPrivacyConfirmed() {
		return privacyConfirmed;
	}

	public void setPrivacyConfirmed(boolean privacyConfirmed) {
		this.privacyConfirmed = privacyConfirmed;
	}


	public boolean getChannelIgnore() {
		return channelIgnore;
	}

	public void setChannelIgnore(boolean channelIgnore) {
		this.channelIgnore = channelIgnore;
	}


}
