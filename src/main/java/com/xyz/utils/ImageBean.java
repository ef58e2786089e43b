package com.xyz.utils;

/**
 * One folder of local pictures: its name, how many pictures it holds and the path of the first
 * one, shown as the folder's cover.
 */
public class ImageBean {
	private String topImagePath;
	private String folderName;
	/**
	 * How many pictures the folder holds; it is set by whoever builds the folder list, not counted
	 * here.
	 */
	private int imageCounts;

	public String getTopImagePath() {
		return topImagePath;
	}

	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getImageCounts() {
		return imageCounts;
	}

	public void setImageCounts(int imageCounts) {
		this.imageCounts = imageCounts;
	}
}
