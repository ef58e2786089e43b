package com.xyz.utils;

/**
 * One folder of local videos: its name, how many videos it holds and the path of the first one,
 * shown as the folder's cover.
 */
public class VideoBean {
	private String topVideoPath;
	private String folderName;
	/**
	 * The count is 0 and the path null until they are set. Nothing here keeps them consistent with
	 * each other.
	 */
	private int videoCounts;

	public String getTopVideoPath() {
		return topVideoPath;
	}

	public void setTopVideoPath(String topVideoPath) {
		this.topVideoPath = topVideoPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getVideoCounts() {
		return videoCounts;
	}

	public void setVideoCounts(int videoCounts) {
		this.videoCounts = videoCounts;
	}
}
