package com.xyz.utils;

/**
 * One local video picked for a post: its file path, the path of its thumbnail and its length in
 * milliseconds.
 */
public class MyVideoBean {
	private String thumbPath;
	private String path;
	/**
	 * In milliseconds; an int holds up to about 24.8 days.
	 */
	private int duration;

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
