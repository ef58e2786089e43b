package com.xyz.together.base;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.assistant.Utils;
import com.xyz.together.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabActivityBase extends TabActivity {
	private final Context context = this;
	
	protected String catId = null,catName = null,radioCatId = null,radioCatName = null,countryId = null,countryName = null,provId = null,provName = null,cityId = null,cityName = null,countyId = null,countyName = null;
	
	protected String from;
	
	// Popup window - select location
	protected TransparentDialog popupLocListDialogView;
	
	// Popup window - select category
	protected TransparentDialog popupCatListDialogView;
	
	// Popup window - select radio category
	protected TransparentDialog popupRadioCatListDialogView;
	
	// Popup window - screen photo panel
	protected FullScreenDialog screenPhotoDialogView;
	
	/**
	 * Shows a multi-pick category popup built from the categories that Utils.filterModeCats keeps
	 * for the given mode. preSelectedCats is a comma-separated id list that only sets which rows
	 * start checked; the picks themselves go into catId and catName.
	 */
	protected void parseCatsData(JSONArray catsResult,String preSelectedCats,String mode) {
		JSONArray catsArr = new JSONArray();
		Utils.filterModeCats(catsResult,catsArr,mode);
		
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View catListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		// The dialog is built once and reused on later calls, so its list must be emptied before
		// rows are added again.
		if(popupCatListDialogView==null){
			popupCatListDialogView = new TransparentDialog(context,catListBoxView);
		}
		
		TextView popupTitle = (TextView)popupCatListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_cats));
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupCatListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupCatListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		JSONObject catObj = null;
		try {
			// With no categories after filtering, no dialog is shown at all.
			if(catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						// A row is added only when it has both a name and an id; an entry that
						// throws while being read is skipped without stopping the loop.
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							View selectItem = popupLayoutInflater.inflate(R.layout.list_item_checkbox,null);
							// The row keeps its own JSON object as its tag, so the click handler
							// reads the id and name of the row that was clicked.
							selectItem.setTag(catObj);
							selectItem.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										JSONObject catObj = (JSONObject)v.getTag();
										String clickCatId = Utils.toStringValue(catObj.getLong("id"),null);
										int clickCatMaxNum = 0;
										String clickCatName = Utils.toStringValue(catObj.getString("name"),"");
										boolean isCheck = false;
										// catId holds ids joined by "," and catName holds names
										// joined by " ", in the same order. The number of ids
										// already picked decides whether a new pick fits under the
										// limit.
										if(!Utils.isNullOrEmpty(catId)){
											String[] catIdArr = catId.split(",");
											clickCatMaxNum = catIdArr.length;
											for(String catIdObj:catIdArr){
												if(clickCatId.equals(catIdObj)){
													isCheck = true;
													break;
												}
											}
										}
										// A click on a category that is already picked removes it.
										// For example, catId "4,9" with a click on 9 becomes "4",
										// and catName loses that name the same way.
										if(isCheck){
											StringBuffer sb = new StringBuffer();
											StringBuffer sn = new StringBuffer();
											for(String cid:catId.split(",")){
												if(!clickCatId.equals(cid)){
													sb.append(",").append(cid);
												}
											}
											// Each kept item is written with a leading separator,
											// so the first character is dropped. If nothing is
											// left, the field ends up as an empty string rather
											// than null.
											if(sb.length()>0){
												sb.deleteCharAt(0);
											}
											catId = sb.toString();
											for(String cname:catName.split(" ")){
												if(!clickCatName.equals(cname)){
													sn.append(" ").append(cname);
												}
											}
											if(sn.length()>0){
												sn.deleteCharAt(0);
											}
											catName = sn.toString();
										}else{
											// At most three categories may be picked. A fourth
											// pick shows a toast, with the limit put in place of
											// "#", and leaves the popup open.
											int limitNum = 3;
											if(limitNum<=clickCatMaxNum){
												Toast.makeText(TabActivityBase.this,getResources().getString(R.string.category_len_limit).replace("#",limitNum+""),Toast.LENGTH_SHORT).show();
												return;
											}else{
												if (Utils.isNullOrEmpty(catId)){
													catId = clickCatId;
												}else{
													catId = catId + "," + clickCatId;
												}
												if (Utils.isNullOrEmpty(catName)){
													catName = clickCatName;
												}else{
													catName = catName + " " + clickCatName;
												}
											}
										}
										// setCatsData runs after every change that is kept, and
										// the popup closes after each click, whether it added or
										// removed a pick.
										setCatsData();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									popupCatListDialogView.cancel();
								}
							});
							TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
							optTxt.setText(curCatName);
							ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
							boolean isCheckCat = false;
							if(!Utils.isNullOrEmpty(preSelectedCats)){
								String[] stringArr = preSelectedCats.split(",");
								for(String catid:stringArr){
									if(curCatId.equals(catid)){
										isCheckCat = true;
										break;
									}
								}
							}
							if(isCheckCat){
								optTxt.setTextColor(getResources().getColor(R.color.app_color));
								goTo.setImageResource(R.drawable.check_on);
							}else{
								optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
								goTo.setImageResource(R.drawable.check_off);
							}
							popupList.addView(selectItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupCatListDialogView.show();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets catId and catName from the first entry whose id matches setCatId, without showing any
	 * UI. If nothing matches, or the data is empty or can't be parsed, both fields are left as
	 * they were.
	 */
	protected void parsePickedCatData(String catsResult,String setCatId) {
		if(Utils.isNullOrEmpty(catsResult)){
			return;
		}
		JSONArray catsArr = null;
		try {
			catsArr = new JSONArray(catsResult);
		} catch (JSONException e) {
			catsArr = null;
			e.printStackTrace();
		}
		JSONObject catObj = null;
		try {
			if(catsArr!=null && catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							if(curCatId.equals(setCatId)){
								catId = curCatId;
								catName = curCatName;
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Single-pick category popup, kept apart from the multi-pick one. It is built once, and its
	 * list is rebuilt on each call.
	 */
	protected void pickRadioCatsData(String catsResult) {
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View catListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		if(popupRadioCatListDialogView==null){
			popupRadioCatListDialogView = new TransparentDialog(context,catListBoxView);
		}
		
		TextView popupTitle = (TextView)popupRadioCatListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_cats));
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupRadioCatListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupRadioCatListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		// With no data, the popup still opens, showing an empty list.
		if(Utils.isNullOrEmpty(catsResult)){
			popupRadioCatListDialogView.show();
			return;
		}
		
		JSONArray catsArr = null;
		try {
			catsArr = new JSONArray(catsResult);
		} catch (JSONException e) {
			catsArr = null;
			e.printStackTrace();
		}
		JSONObject catObj = null;
		try {
			if(catsArr!=null && catsArr.length()>0) {
				for(int i=0;i<catsArr.length();i++){
					try {
						catObj = (JSONObject)catsArr.get(i);
						String curCatName = Utils.toStringValue(catObj.getString("name"),null);
						String curCatId = Utils.toStringValue(catObj.getLong("id"),null);
						if(curCatName!=null && curCatId!=null){
							View selectItem = popupLayoutInflater.inflate(R.layout.list_item_box,null);
							selectItem.setTag(catObj);
							selectItem.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										JSONObject catObj = (JSONObject)v.getTag();
										// A click replaces the current radio pick. If the id can't
										// be read, radioCatId keeps its old value, and
										// setRadioCatData still runs.
										radioCatId = Utils.toStringValue(catObj.getLong("id"),null);
										radioCatName = Utils.toStringValue(catObj.getString("name"),"");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									setRadioCatData();
									popupRadioCatListDialogView.cancel();
								}
							});
							TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
							optTxt.setText(curCatName);
							ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
							// The row for the current radioCatId is drawn as picked.
							if(curCatId.equals(radioCatId)){
								optTxt.setTextColor(getResources().getColor(R.color.app_color));
								goTo.setImageResource(R.drawable.yespicked);
							}else{
								optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
								goTo.setImageResource(R.drawable.nopicked);
							}
							popupList.addView(selectItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupRadioCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupRadioCatListDialogView.show();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the location picker for one level of the chain: target is one of "country", "prov",
	 * "city" or "county". setLocId marks the row that starts as picked.
	 */
	protected void parseLocsData(final String target,String jsonData,final String setLocId) {
		final LayoutInflater popupLayoutInflater = LayoutInflater.from(context);
		View locListBoxView = popupLayoutInflater.inflate(R.layout.popup_cat_list_box,null);
		
		if(popupLocListDialogView==null){
			popupLocListDialogView = new TransparentDialog(context,locListBoxView);
		}
		
		TextView popupTitle = (TextView)popupLocListDialogView.findViewById(R.id.popupTitle);
		if("country".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTRY));
		}else if("prov".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_PROVINCE));
		}else if("city".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_CITY));
		}else if("county".equals(target)){
			popupTitle.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTY));
		}
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)popupLocListDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				popupLocListDialogView.cancel();
			}
		});
		
		LinearLayout popupList = (LinearLayout)popupLocListDialogView.findViewById(R.id.popupList);
		popupList.removeAllViews();
		
		final ScrollView popupListBox = (ScrollView)popupLocListDialogView.findViewById(R.id.popupListBox);
		
		JSONArray locsArr = null;
		
		try {
			if (!Utils.isNullOrEmpty(jsonData)) {
				locsArr = new JSONArray(jsonData);
			} else {
				locsArr=null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			locsArr=null;
		}
		
		
		JSONObject locObj = null;
		// Empty or unreadable data clears the id and name of this level to "" and shows the
		// no-results box in place of the list.
		if (Utils.isNullOrEmpty(jsonData) || locsArr == null || locsArr.length()==0) {
			if("country".equals(target)){
					countryId = "";
					countryName = "";
				}else if("prov".equals(target)){
					provId = "";
					provName = "";
				}else if("city".equals(target)){
					cityId = "";
					cityName = "";
				}else if("county".equals(target)){
					countyId = "";
					countyName = "";
				}
			
				LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
				noResultsBox.setVisibility(android.view.View.VISIBLE);
				popupListBox.setVisibility(android.view.View.GONE);
				popupLocListDialogView.show();
			}else{
				LinearLayout noResultsBox = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
				noResultsBox.setVisibility(android.view.View.GONE);
				popupListBox.setVisibility(android.view.View.VISIBLE);
			for(int i=0;i<locsArr.length();i++) {
				try {
						locObj = locsArr.getJSONObject(i);
						String curLocName = locObj.getString("name");
						// A location id is read as a string here, while category ids are read as
						// numbers.
						String curLocId = locObj.getString("id");
						View selectItem = popupLayoutInflater.inflate(R.layout.list_item_box,null);
						selectItem.setTag(locObj);
						selectItem.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									JSONObject locData = (JSONObject)v.getTag();
									// Picking a level clears every level below it, plus the
									// address, so a lower level never points into a parent that
									// has changed.
									if("country".equals(target)){
										countryId = locData.getString("id");
										countryName = locData.getString("name");
										setCountryData();
										
										clearProvinceData();
										clearCityData();
										clearCountyData();
										clearAddressData();
									}else if("prov".equals(target)){
										provId = locData.getString("id");
										provName = locData.getString("name");
										setProvinceData();
										
										clearCityData();
										clearCountyData();
										clearAddressData();
									}else if("city".equals(target)){
										cityId = locData.getString("id");
										cityName = locData.getString("name");
										setCityData();
										
										clearCountyData();
										clearAddressData();
									}else if("county".equals(target)){
										countyId = locData.getString("id");
										countyName = locData.getString("name");
										setCountyData();
										
										clearAddressData();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								popupLocListDialogView.cancel();
							}
						});
						TextView optTxt = (TextView)selectItem.findViewById(R.id.optTxt);
						optTxt.setText(curLocName);
						ImageView goTo = (ImageView)selectItem.findViewById(R.id.goTo);
						// Finding the preset id also writes it back to the fields for prov, city
						// and county, but not for country, and no set...Data method is called
						// here.
						if(curLocId.equals(setLocId)){
							if("prov".equals(target)){
								provId = setLocId;
								provName = curLocName;
							}else if("city".equals(target)){
								cityId = setLocId;
								cityName = curLocName;
							}else if("county".equals(target)){
								countyId = setLocId;
								countyName = curLocName;
							}
							optTxt.setTextColor(getResources().getColor(R.color.app_color));
							goTo.setImageResource(R.drawable.yespicked);
						}else{
							optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
							goTo.setImageResource(R.drawable.nopicked);
						}
						popupList.addView(selectItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			popupLocListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			popupLocListDialogView.show();
		}
	}
	
	/**
	 * Resolves setLocId at the given level without showing any UI. On a match it sets the id and
	 * name and calls that level's set method. Empty data clears the level to "". With no match,
	 * the fields are left as they were.
	 */
	protected void parsePickedLocData(final String target,String jsonData,String setLocId) {
		JSONArray locsArr = null;
		
		try {
			if (!Utils.isNullOrEmpty(jsonData)) {
				locsArr = new JSONArray(jsonData);
			} else {
				locsArr=null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			locsArr=null;
		}
		
		
		JSONObject locObj = null;
		try {
			if (Utils.isNullOrEmpty(jsonData) || locsArr == null || locsArr.length()==0) {
				if("country".equals(target)){
					countryId = "";
					countryName = "";
				}else if("prov".equals(target)){
					provId = "";
					provName = "";
				}else if("city".equals(target)){
					cityId = "";
					cityName = "";
				}else if("county".equals(target)){
					countyId = "";
					countyName = "";
				}
			}else{
				for(int i=0;i<locsArr.length();i++) {
					try {
							locObj = locsArr.getJSONObject(i);
							String curLocName = locObj.getString("name");
							String curLocId = locObj.getString("id");
							if(curLocId.equals(setLocId)){
								if("country".equals(target)){
									countryId = setLocId;
									countryName = curLocName;
									setCountryData();
								}else if("prov".equals(target)){
									provId = setLocId;
									provName = curLocName;
									setProvinceData();
								}else if("city".equals(target)){
									cityId = setLocId;
									cityName = curLocName;
									setCityData();
								}else if("county".equals(target)){
									countyId = setLocId;
									countyName = curLocName;
									setCountyData();
								}
								// Only the first matching entry is applied.
								return;
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false instead of throwing if the clipboard can't be reached or set.
	 */
	protected boolean copyText(String textStr){
		try{
			ClipboardManager copyTextDemo = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData copyTextDemoData = ClipData.newPlainText("text",textStr);
			copyTextDemo.setPrimaryClip(copyTextDemoData);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Title-less dialog with a transparent background, pinned to the bottom-left and as wide as
	 * the screen in pixels.
	 */
	protected class TransparentDialog extends Dialog{
		public TransparentDialog(Context context,View view){
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.setContentView(view);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams param = window.getAttributes();
			window.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			param.y = 0;
			param.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(param);
		}
	}
	
	protected class FullScreenDialog extends Dialog{
		public FullScreenDialog(Context context,View view){
			super(context,R.style.mydialog);
			super.setContentView(view);
			// Fills the screen width and starts at the top-left corner. The height is set from the
			// display size in setParams.
			WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);
			winParams.gravity = Gravity.TOP|Gravity.LEFT;
			winParams.y=0;
			winParams.x=0;
			setParams(winParams);
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		}
		/**
		 * Height is the display height minus the top of the visible frame, which is taken as the
		 * status bar height. For example, 1920 minus 72 gives 1848.
		 */
		private void setParams(ViewGroup.LayoutParams winParams){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			winParams.height=dm.heightPixels-statusBarHeight;
			winParams.width=dm.widthPixels;
		}
	}
	
	/**
	 * Sizes the grid to show every row, measuring only the first item of each row. For example, 7
	 * items in 3 columns measures items 0, 3 and 6, giving three rows, and then adds 30 pixels. A
	 * grid with no adapter is left unchanged.
	 */
	protected void setGridViewHeight(GridView gridView){
		ListAdapter adapter = gridView.getAdapter();   
        if (adapter == null) {   
            return;   
        }
        int totalHeight = 0;
        int col = gridView.getNumColumns();
        for (int i = 0; i < adapter.getCount(); i+=col) {
        	View listItem = adapter.getView(i,null,gridView);
        	listItem.measure(0,0);
        	totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight+30;
        gridView.setLayoutParams(params);
	}

	/**
	 * A new full-screen dialog is built on every call. Tapping the photo or the close button
	 * cancels it.
	 */
	protected void popupScreenPhotoWindow(final String photoUrl) {
		LayoutInflater windowLayoutInflater = LayoutInflater.from(context);
		View setupstoreDialogView = windowLayoutInflater.inflate(R.layout.screen_photo_panel,null);
		screenPhotoDialogView = new FullScreenDialog(context, setupstoreDialogView);
		screenPhotoDialogView.getWindow().setGravity(Gravity.FILL);
		ImageView closeBtn = (ImageView) setupstoreDialogView.findViewById(R.id.closeScreenBtn);
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				screenPhotoDialogView.cancel();
			}
		});
		
		ImageView screenPhoto = (ImageView) setupstoreDialogView.findViewById(R.id.screenPhoto);
		loadImage(screenPhoto, photoUrl);
		
		screenPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				screenPhotoDialogView.cancel();
			}
		});
		
		TextView saveToPhone = (TextView) setupstoreDialogView.findViewById(R.id.saveToPhone);
		saveToPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Saving passes the photo URL to MyAsyncTask.
				new MyAsyncTask(context, null, null).execute(photoUrl);
			}
		});
		
		screenPhotoDialogView.show();
	}

}
