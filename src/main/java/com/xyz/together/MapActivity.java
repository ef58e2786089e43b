/*
 * Shows a map screen with a back button and a single marker at a fixed coordinate, forwarding
 * resume, pause and destroy to the map view so its lifecycle follows the activity's.
 */
package com.xyz.together;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.xyz.together.base.ActivityBase;

public class MapActivity extends ActivityBase {
	private String itemId;
	/**
	 * Assigned in onCreate; onResume, onPause and onDestroy call into it and rely on onCreate
	 * having set it.
	 */
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	
	// back button
	private ImageView backBtnView;
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		Intent intent = getIntent();
		if (null != intent) {
			// Stored only when the launching intent is present; without an item_id extra it stays
			// null.
			itemId = intent.getStringExtra("item_id");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		// Zoom buttons are hidden, leaving gestures as the only way to zoom.
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		// normal map type
		mBaiduMap.setMapType(1);
		
		// Add Marker on Map
		{
			//定义Maker坐标点
			LatLng point = new LatLng(30.670000, 117.480000);
			//构建Marker图标
			BitmapDescriptor bitmap = BitmapDescriptorFactory
			    .fromResource(R.drawable.icon_gcoding);
			//构建MarkerOption，用于在地图上添加Marker
			MarkerOptions option = new MarkerOptions()
			    .position(point)
			    .icon(bitmap);
			//在地图上添加Marker，并显示
			mBaiduMap.addOverlay(option);
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 地图销毁
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mMapView.onPause();
	}	
}
