/*
 * Holds one tag draft as a process-wide object shared by the screens that edit it, created on the
 * first getInstance call. Photos live in three lists: the head and tail photos make up the total
 * that getTotalPhotos and getPhotoCount report, while itemPhotos is stored separately. clear()
 * resets the draft, including uploadingCount, but leaves sessionId as it is.
 */
package com.xyz.state;

import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TagEditState {
	private static TagEditState itemState;

	public static int MAX_PHOTO_COUNT  = 9;
	public static int MAX_VIDEO_COUNT  = 1;
	private String sessionId = null;
	private String pos = null;
	private String valueStuffId = null;
	private String tagId = null;
	private String title = "";
	private String detail = "";
	private List<String> headPhotos = new ArrayList<String>();
	private List<String> tailPhotos = new ArrayList<String>();
	private List<String> itemPhotos = new ArrayList<String>();
	private JSONArray  itemPhotosUploaded  =  new JSONArray();
	private List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
	private int uploadingCount = 0;
	private String itemPhotoIds = "";
	private String videoUrl = "";
	
	public String getSessionId(){
		return sessionId;
	}

	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}

	/**
	 * Creation is lazy and runs under the class lock, so concurrent first calls share one object.
	 */
	public static synchronized TagEditState getInstance(){
		if(itemState == null)
			itemState = new TagEditState();

		return itemState;
	}

	private TagEditState(){
	}

	public String getValueStuffId(){
		return valueStuffId;
	}

	public void setValueStuffId(String valueStuffId){
		this.valueStuffId = valueStuffId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getTitle(){
		return title;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public List<String> getItemPhotos() {
		return itemPhotos;
	}

	public void setItemPhotos(List<String> itemPhotos) {
		this.itemPhotos = itemPhotos;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	
	public List<String> getHeadPhotos(){
		return headPhotos;
	}

	public void setHeadPhotos(List<String> headPhotos){
		this.headPhotos = headPhotos;
	}

	public List<String> getTailPhotos(){
		return tailPhotos;
	}

	public void setTailPhotos(List<String> tailPhotos){
		this.tailPhotos = tailPhotos;
	}

	/**
	 * Stores the caller's list itself, so a later setVideo or clear() empties that same list in
	 * place.
	 */
	public void setVideos(List<MyVideoBean> videos){
		this.videos = videos;
	}

	/**
	 * Afterwards the list holds only this argument, even if it is null.
	 */
	public void setVideo(MyVideoBean video){
		this.videos.clear();
		this.videos.add(video);
	}

	public JSONArray getItemPhotosUploaded() {
		return itemPhotosUploaded;
	}

	public void setItemPhotosUploaded(JSONArray itemPhotosUploaded) {
		this.itemPhotosUploaded = itemPhotosUploaded;
	}

	public List<MyVideoBean> getVideos(){
		return this.videos;
	}

	/**
	 * Returns null when no video has been set.
	 */
	public MyVideoBean getVideo(){
		return videos.size() > 0 ? videos.get(0) : null; 
	}

	/**
	 * Builds a new list with the head photos first and then the tail photos; for example, two head
	 * photos and one tail photo give three entries in that order. itemPhotos is left out, and
	 * changing the result does not touch the draft.
	 */
	public List<String> getTotalPhotos(){
		List<String> totalPhotos = new ArrayList<String>();
		totalPhotos.addAll(headPhotos);
		totalPhotos.addAll(tailPhotos);
		return totalPhotos;
	}

	/**
	 * Gives the same number as getTotalPhotos().size() without building the list, and it also
	 * excludes itemPhotos.
	 */
	public int getPhotoCount(){
		return tailPhotos.size() + headPhotos.size();
	}

	public void clear(){
		this.pos = null;
		this.valueStuffId = null;
		this.tagId = null;
		this.title = "";
		this.detail = "";
		this.itemPhotoIds = "";
		this.uploadingCount = 0;
		this.videoUrl = "";
		this.headPhotos.clear();
		this.tailPhotos.clear();
		this.itemPhotos.clear();
		this.itemPhotosUploaded = new JSONArray();
		this.videos.clear();
	}

	public int getUploadingCount() {
		return uploadingCount;
	}

	public void setUploadingCount(int uploadingCount) {
		this.uploadingCount = uploadingCount;
	}
}
