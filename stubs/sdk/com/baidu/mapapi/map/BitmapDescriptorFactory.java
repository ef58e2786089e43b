// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (marker icons from resources).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
