// Stand-in for the Baidu map SDK's BaiduMap: keeps the markers added to its MapView.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView mapView;
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	int mapType;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void addOverlay(MarkerOptions options) {
		markers.add(options);
		mapView.invalidate();
	}
}
