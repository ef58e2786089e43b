package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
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
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity {
	protected String from;
	private final Context context = this;
    protected TransparentDialog popupCatListDialogView;
    protected TransparentDialog popupRadioCatListDialogView;
    protected TransparentDialog popupLocListDialogView;
    
    protected String catId = null;
	protected String catName = null;
	protected String radioCatId = null;
	protected String radioCatName = null;
	
	protected String countryId = null;
    protected String countryName = null;
    protected String provId = null;
	protected String provName = null;
	protected String cityId = null;
	protected String cityName = null;
	protected String countyId = null;
	protected String countyName = null;

	protected FullScreenDialog screenPhotoDialogView;
	
	public class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {	
			super(context);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);		

			Window window = getWindow();							
			
			// set the background transparent
			window.setBackgroundDrawableResource(android.R.color.transparent);			
			
			// set the dialog location
			WindowManager.LayoutParams params = window.getAttributes();
			// The dialog is anchored to the bottom-left with no vertical offset. Its width is set
			// to the full screen width below.
			window.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			params.y = 0;

			// set the width of dialog to match parent			
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			params.width = screenWidth;
			
			window.setAttributes(params);
		}		
	}
	
	// 全屏显示dialog
	public class FullScreenDialog extends Dialog {
		public FullScreenDialog(Context context, View view) {
			super(context, R.style.mydialog);

			setContentView(view);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					   WindowManager.LayoutParams.FILL_PARENT,
					   WindowManager.LayoutParams.WRAP_CONTENT,
					   WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
					   PixelFormat.TRANSLUCENT);
			
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.y = 0;
			params.x = 0;
			
			setParams(params);
			// 设置window背景为透明
			View decor = getWindow().getDecorView();
			decor.setBackgroundResource(android.R.color.transparent);
		}
		
		// 调整尺寸
		private void setParams(ViewGroup.LayoutParams params) {
			DisplayMetrics metrics = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The height is the screen height minus the top of the visible frame, leaving room for
			// the status bar when there is one.
			params.height = metrics.heightPixels - frame.top; // 设置高度
			params.width = metrics.widthPixels; // 设置宽度
		}
	}
	
	/**
	 * 展开选择分类类目浮窗
	 */
	protected void parseNavCatsDataStr(String categoryStr, String catIds, String mode, OnClickListener catClickListener) {		
		try {
			JSONArray categories = new JSONArray(categoryStr);			
			parseNavCatsData(categories, catIds, mode, catClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void parseNavCatsData(JSONArray sourceCategories, String catIds, String mode, OnClickListener catClickListener) {
		JSONArray categories = new JSONArray();
		Utils.filterModeCats(sourceCategories, categories, mode);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View catListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		// The dialog is built only once and keeps the first inflated view. Later calls inflate a
		// new view that goes unused, so every lookup goes through the dialog to reach the view it
		// actually shows.
		if (null == popupCatListDialogView) {
			popupCatListDialogView = new TransparentDialog(context, catListView);
		}
		((TextView)popupCatListDialogView.findViewById(R.id.popupTitle)).setText(getResources().getString(R.string.pick_cats));
		((LinearLayout)popupCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCatListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupCatListDialogView.findViewById(R.id.popupList);
		// The dialog is reused across calls, so entries from the previous call must be removed
		// before new ones are added.
		catList.removeAllViews();
		try {
			// If filtering by mode leaves no categories, the dialog is not shown at all, not even
			// empty.
			if (categories.length() > 0) {
				List<View> allCatViews = genNavCatViews(categories, catIds, catClickListener);
				if (null != allCatViews && allCatViews.size() > 0) {
					for (View catView : allCatViews) {
						catList.addView(catView);
					}	
				}
				popupCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				popupCatListDialogView.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * @param categories
	 * @param selectedIds
	 * @param catClickListener 
	 */
	protected List<View> genNavCatViews(JSONArray categories, String selectedIds, final OnClickListener catClickListener) {
		List<View> allViews = new ArrayList<View>();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject category = (JSONObject)categories.get(i);
				String catName = Utils.toStringValue(category.getString("name"), null);
				String catId = Utils.toStringValue(category.getLong("id"), null);
				
				if (catName != null && catId != null) {
					View v = inflater.inflate(R.layout.nav_item_box, null);
					v.setTag(category);
					
					TextView opt = (TextView)v.findViewById(R.id.optTxt);
					opt.setText(catName);
					opt.setTag(category);
					// With a null listener the rows fall back to navCategoryItemListener. The same
					// choice is applied to the expand icon below.
					opt.setOnClickListener(null == catClickListener ? navCategoryItemListener : catClickListener);
					
					boolean isSelected = false;
					if (!Utils.isNullOrEmpty(selectedIds)) {
						// selectedIds is a comma-separated list and matching is exact on whole
						// tokens. For example, "3,12" selects id 12 but not id 1. Spaces around
						// ids are not trimmed, so " 12" would not match.
						String[] catIdsArr = selectedIds.split(",");
						for (String id : catIdsArr) {
							if (catId.equals(id)) {
								isSelected = true;
								break;
							}
						}
					}
					
					if (isSelected) {
						opt.setTextColor(getResources().getColor(R.color.app_color));
						opt.getPaint().setFakeBoldText(true);		
					} else {
						opt.setTextColor(getResources().getColor(R.color.dark_grey));
						opt.getPaint().setFakeBoldText(false);	
					}	
					
					ImageView goTo = (ImageView)v.findViewById(R.id.goTo);
					goTo.setOnClickListener(null == catClickListener ? navCategoryItemListener : catClickListener);
					
					LinearLayout childrenBox = (LinearLayout)v.findViewById(R.id.childrenBox);					
					// Children are read as a string and parsed again. A category without a
					// "children" key throws a JSONException, and the whole row is skipped without
					// being added.
					JSONArray children = new JSONArray(category.getString("children"));
					if (children.length() > 0) {
						// Recursion passes the same selectedIds and listener down, so selection
						// highlighting applies at every depth.
						List<View> childViews = genNavCatViews(children, selectedIds, catClickListener);
						if (null != childViews && childViews.size() > 0) {
							for (View child : childViews) {
								childrenBox.addView(child);
							}	
						}
						goTo.setImageResource(R.drawable.less); //折叠为less
						// The tag records the expand state: ON means expanded (shown with the
						// "less" icon), OFF means collapsed.
						goTo.setTag(AppConst.ON); //默认为展开
					} else {
						// Leaf categories hide both the empty children box and the toggle icon.
						childrenBox.setVisibility(View.GONE);
						goTo.setVisibility(View.GONE);
						goTo.setImageResource(R.drawable.more_unfold); //展开为more
						goTo.setTag(AppConst.OFF); //默认为折叠
					}
					
					allViews.add(v);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		
		return allViews;
	}
	
	/**
	 * 解析已选中的分类类目
	 */	
	protected void parsePickedCatData(String categoryStr, String pickedCatId) {
		// Empty input returns early and leaves catId and catName as they were.
		if (Utils.isNullOrEmpty(categoryStr)) {
			return;
		}
		
		try {
			JSONArray array = null;
    		try {
				array = new JSONArray(categoryStr);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if (null != array && array.length() > 0) {
    			for (int i = 0; i < array.length(); i++) {

    				try {
    					JSONObject category = (JSONObject)array.get(i);
    					String catName = Utils.toStringValue(category.getString("name"), null);
    					String catId = Utils.toStringValue(category.getLong("id"), null);
    					
    					// The first entry whose id equals pickedCatId wins. If nothing matches,
    					// catId and catName are not changed.
    					if (catName != null && catId != null && catId.equals(pickedCatId)) {
    						this.catId = catId;
        					this.catName = catName;    						
    						break;
    					}	        				
	        			
    		        } catch (JSONException e) {
	        			e.printStackTrace();
	        		}
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 选择分类类目浮窗
	 */		
	protected void pickRadioCatsData(String cateogryStr) {	
		LayoutInflater inflater = LayoutInflater.from(context);
		View catListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		// This works like the category popup: the dialog is created once and its list is cleared
		// on every call.
		if (null == popupRadioCatListDialogView) {
			popupRadioCatListDialogView = new TransparentDialog(context, catListView);
		}
		((TextView)popupRadioCatListDialogView.findViewById(R.id.popupTitle)).setText(getResources().getString(R.string.pick_cats));
		((LinearLayout)popupRadioCatListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupRadioCatListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupRadioCatListDialogView.findViewById(R.id.popupList);
		catList.removeAllViews();
		
		// With no data the dialog is still shown, with an empty list. This differs from
		// parseNavCatsData, which shows nothing.
		if (Utils.isNullOrEmpty(cateogryStr)) {
			popupRadioCatListDialogView.show();
			return;
		}
		
		try {
			JSONArray array = null;
    		try {
				array = new JSONArray(cateogryStr);
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		if (null != array && array.length() > 0) {   
    			for (int i = 0; i < array.length(); i++) {
    				try {
    					JSONObject category = (JSONObject)array.get(i);
    					String catName = Utils.toStringValue(category.getString("name"), null);
    					String catId = Utils.toStringValue(category.getLong("id"), null);
    					
    					if (catName != null && catId != null) {
    						View catView = inflater.inflate(R.layout.list_item_box, null);
    						catView.setTag(category);
    						catView.setOnClickListener(new OnClickListener() {
    							@Override
    							public void onClick(View v) {    
		        		        	try {
		        		        		JSONObject category = (JSONObject)v.getTag();
		        		        		// The id falls back to null but the name falls back to "",
		        		        		// so callers may see an empty name alongside a null id.
		        		        		radioCatId = Utils.toStringValue(category.getLong("id"), null);
		        		        		radioCatName = Utils.toStringValue(category.getString("name"), "");
		        		        	} catch (JSONException e) {
		        		        		e.printStackTrace();
		        		        	}
		        		        	
		        		        	// The fields are assigned before setRadioCatData runs so that
		        		        	// it reads the new choice. The dialog is then closed.
		        		        	setRadioCatData();
    								popupRadioCatListDialogView.cancel();
    							}
    						});
    						
    						TextView optTxt = (TextView)catView.findViewById(R.id.optTxt);
    						optTxt.setText(catName);    						
    						
    						ImageView goTo = (ImageView)catView.findViewById(R.id.goTo);
    						// The highlight compares against the current radioCatId, so the last
    						// pick shows as checked when the popup is reopened.
    						if (catId.equals(radioCatId)) {
    							optTxt.setTextColor(getResources().getColor(R.color.app_color));
    							goTo.setImageResource(R.drawable.yespicked);
    						} else {
    							optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
    							goTo.setImageResource(R.drawable.nopicked);
    						}
    						
    						catList.addView(catView);
    					}	        			
	        	    } catch (JSONException e) {
	        	    	e.printStackTrace();
	        	    }
    			}	
    			// The dialog is shown only when the array parsed and is not empty. Parse errors
    			// leave it hidden.
    			popupRadioCatListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
    			popupRadioCatListDialogView.show();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 选择城市地址等
	 */	
	protected void parseLocsData(final String locLevel, String locStr, String locId) {		
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupListView = inflater.inflate(R.layout.popup_cat_list_box, null);
		// The single location dialog is shared by all four levels. Only the title and the list
		// change between calls.
		if (null == popupLocListDialogView) {
			popupLocListDialogView = new TransparentDialog(context, popupListView);
		}
		TextView popupTitTxt = (TextView)popupLocListDialogView.findViewById(R.id.popupTitle);
		// An unknown locLevel leaves whatever title the previous call set.
		if ("country".equals(locLevel)) {
			popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTRY));
		} else if ("prov".equals(locLevel)) {
			popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_PROVINCE));
	    } else if ("city".equals(locLevel)) {
	    	popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_CITY));
	    } else if ("county".equals(locLevel)) {
	    	popupTitTxt.setText(getResources().getString(R.string.PLEASE_SELECT_COUNTY));
	    } 
		((LinearLayout)popupLocListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLocListDialogView.cancel();
			}
		});
		
		LinearLayout catList = (LinearLayout) popupLocListDialogView.findViewById(R.id.popupList);
		catList.removeAllViews();	
		ScrollView csv = (ScrollView)popupLocListDialogView.findViewById(R.id.popupListBox);
		
		JSONArray jsonArray = null;
		if (!Utils.isNullOrEmpty(locStr)) {
			try {
				jsonArray =  new JSONArray(locStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// When there is no data for a level, that level's id and name are reset to "" rather than
		// null, and a "no results" box replaces the list.
		if (Utils.isNullOrEmpty(locStr) || null == jsonArray || jsonArray.length() == 0) {
			if ("country".equals(locLevel)) {
				countryId = "";
				countryName = "";
			} else if ("prov".equals(locLevel)) {
				provId = "";
				provName = "";
			} else if ("city".equals(locLevel)) {
				cityId = "";
				cityName = "";
			} else if ("county".equals(locLevel)) {
				countyId = "";
				countyName = "";
			}
    		
			LinearLayout no = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
    		no.setVisibility(View.VISIBLE);
    		csv.setVisibility(View.GONE);
    		
    		popupLocListDialogView.show();
			return;
		}
		
		// This undoes the visibility flip from an earlier empty call, because the dialog is
		// reused.
		LinearLayout no = (LinearLayout)popupLocListDialogView.findViewById(R.id.noResultsBox);
		no.setVisibility(View.GONE);
		csv.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
	            String locName = jsonObj.getString("name");
	            // Ids are compared as strings here, unlike the categories, where ids are read as
	            // longs.
	            final String thisLocId = jsonObj.getString("id");
	            
	            View locListView = inflater.inflate(R.layout.list_item_box, null);
	            locListView.setTag(jsonObj);
	            locListView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {    
			        	try {
			        		JSONObject obj = (JSONObject)v.getTag();
			        		
			        		// Picking a level stores it, then clears every level below it, and
			        		// always the address. This keeps a stale city from staying attached to
			        		// a new province. The order is set first, then clear.
			        		if ("country".equals(locLevel)) {
			        			countryId = obj.getString("id");
			        			countryName = obj.getString("name");
			        			
			        			setCountryData();
			        			
			        			clearProvinceData();
								clearCityData();
								clearCountyData();
								clearAddressData();
								
			        		} else if ("prov".equals(locLevel)) {
			        			provId = obj.getString("id");
			        			provName = obj.getString("name");	        			
			        			
			        			setProvinceData();
								
								clearCityData();
								clearCountyData();
								clearAddressData();
			        			
			        		} else if ("city".equals(locLevel)) {
			        			cityId = obj.getString("id");
			        			cityName = obj.getString("name");	        			
			        			
			        			setCityData();
								
								clearCountyData();
								clearAddressData();
								
			        		} else if ("county".equals(locLevel)) {
			        			countyId = obj.getString("id");
			        			countyName = obj.getString("name");	        			
			        			
			        			setCountyData();
								
								clearAddressData();
			        		}	        		
			        	} catch(Exception e) {
			        		e.printStackTrace();
			        	}
			        	
			        	popupLocListDialogView.cancel();
					}
				});
	            
	            TextView optTxt = (TextView)locListView.findViewById(R.id.optTxt);
	            optTxt.setText(locName);
	            
	            ImageView goTo = (ImageView)locListView.findViewById(R.id.goTo);
	            // On a match, the prov, city and county fields are refreshed from the list, but
	            // country is not. Every matching row is highlighted.
	            if (thisLocId.equals(locId)) {
	            	if ("prov".equals(locLevel)) {
	        			this.provId = locId;
	        			provName = locName;
	    			} else if ("city".equals(locLevel)) {
	    				cityId = locId;
	    				cityName = locName;
	    			} else if ("county".equals(locLevel)) {
	    				countyId = locId;
	    				countyName = locName;
	    			}
	            	
	            	optTxt.setTextColor(getResources().getColor(R.color.app_color));
					goTo.setImageResource(R.drawable.yespicked);
	            } else {
	            	optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
					goTo.setImageResource(R.drawable.nopicked);	            	
	            }

	            catList.addView(locListView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		popupLocListDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		popupLocListDialogView.show();
	}
	
	/**
	 * 选择城市地址对应
	 */	
	protected void parsePickedLocData(String locLevel, String locStr, String locId) {
		JSONArray jsonArray = null;
		if (!Utils.isNullOrEmpty(locStr)) {
			try {
			
				jsonArray =  new JSONArray(locStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Unlike parseLocsData, this only adjusts state and never shows a dialog.
		if (Utils.isNullOrEmpty(locStr) || null == jsonArray || jsonArray.length() == 0) {
			if ("country".equals(locLevel)) {
				countryId = "";
				countryName = "";
			} else if ("prov".equals(locLevel)) {
				provId = "";
				provName = "";
			} else if ("city".equals(locLevel)) {
				cityId = "";
				cityName = "";
			} else if ("county".equals(locLevel)) {
				countyId = "";
				countyName = "";
			}

			return;
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
	            String locName = jsonObj.getString("name");
	            String thisLocId = jsonObj.getString("id");
	            
	            // The first id match stores the level and calls its setter, then returns. If
	            // nothing matches, the fields stay unchanged and no setter runs.
	            if (thisLocId.equals(locId)) {
	            	if ("country".equals(locLevel)) {
	            		this.countryId = locId;
	            		countryName = locName;
	            		
	            		setCountryData();
	            		
	            		return;
					} else if ("prov".equals(locLevel)) {
						provId = locId;
						provName = locName;
						
						setProvinceData();
						
						return;
					} else if ("city".equals(locLevel)) {
						cityId = locId;
						cityName = locName;	 
						
						setCityData();
						
						return;
					} else if ("county".equals(locLevel)) {
						countyId = locId;
						countyName = locName;
						
						setCountyData();	
					}
	            	
	            	return;
	            }

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false if the clipboard service or setting the clip throws, and true otherwise.
	 */
	protected boolean copyText(String textStr) {
		try {
        	ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
            ClipData clip = ClipData.newPlainText("text", textStr);  
            clipboard.setPrimaryClip(clip);  
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 解决gridveiw不能滚动的问题，方法是重新计算GridView的高度，以便ScrollView来滚动
	 * @param gridView
	 */
	protected void setGridViewHeight(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();    
        if (listAdapter == null) {
            return; 
        }     
        int totalHeight = 0;     
        int colnum = gridView.getNumColumns();
        // 每行取第一项的高度
        for (int i = 0, len = listAdapter.getCount(); i < len; i+=colnum) {
        	View listItem = listAdapter.getView(i, null, gridView);        	
            // measure(0, 0) uses UNSPECIFIED specs, so the item reports its natural size.
            listItem.measure(0, 0);                 //计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有行的总高度
        }               
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // An extra 30 pixels is added on top of the summed row heights.
        params.height = totalHeight + 30;
        gridView.setLayoutParams(params);
    }
	
	protected void popupScreenPhotoWindow(final String photoUrl) {		
		LayoutInflater inflater = LayoutInflater.from(context);
		View screenPhotoView = inflater.inflate(R.layout.screen_photo_panel, null);
		// A new dialog is built on every call, replacing any previous reference.
		screenPhotoDialogView = new FullScreenDialog(context, screenPhotoView);
		
		Window window = screenPhotoDialogView.getWindow();
		window.setGravity(Gravity.FILL);
		
		ImageView closeBtn = (ImageView) screenPhotoView.findViewById(R.id.closeScreenBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenPhotoDialogView.cancel();
			}
		});
		
		ImageView screenPhoto = (ImageView) screenPhotoView.findViewById(R.id.screenPhoto);
		loadImage(screenPhoto, photoUrl);
		screenPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenPhotoDialogView.cancel();
			}
		});
		
		TextView saveToPhone = (TextView) screenPhotoView.findViewById(R.id.saveToPhone);
		saveToPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo URL is passed to MyAsyncTask on each tap, so repeated taps start
				// separate tasks.
				new MyAsyncTask(context, null, null).execute(photoUrl);
			}
		});
		
		screenPhotoDialogView.show();
	}
}
