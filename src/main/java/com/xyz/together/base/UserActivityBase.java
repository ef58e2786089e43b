/*
 * Builds a settings drop-down for a user screen. A click on the settings button box reads option
 * labels from string-array resources and picks a list: a logged-out list, or a three-row logged-in
 * list shaped by the faned and friended flags. It shows that list in a PopupWindow anchored to
 * settingsBtnBoxView. Picking rows 0 to 3 dismisses the window and then either calls the matching
 * actionN hook or, when logged out, opens the login popup. The ads close button empties the banner
 * container and hides its box.
 */
package com.xyz.together.base;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.together.R;

public class UserActivityBase extends ActivityBase {
	private final Context context = this;
	private String[] settingsOptItemList;
	private ListView settingsOptItemsView;
	private PopupWindow settingsWindow;
	protected ImageView shutAdsBtnView;
	protected RelativeLayout settingsBtnBoxView;
	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;

	/**
	 * These flags choose which label of each pair the logged-in menu shows. Nothing in this class
	 * changes them.
	 */
	protected boolean faned = false, friended = false;
	
	@Override
	protected void initBanner() {
	}

	/**
	 * Login state is checked again at click time, not only when the list was built. Row 3 is
	 * reachable only when the shown list has a fourth entry, and the logged-in list has three.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (0 == position) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					action0();
					
				} else {
					popupLoginWindow(null);
				}
			} else if (1 == position) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					action1();

				} else {
					popupLoginWindow(null);

				}
			} else if (2 == position) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					action2();

				} else {
					popupLoginWindow(null);
				}	
			} else if (3 == position) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					action3();
				} else {
					popupLoginWindow(null);

				}
			}
		}
	};

	/**
	 * No-op hooks for subclasses to override. They run only for a logged-in user.
	 */
	protected void action0() {};
	protected void action1() {};
	protected void action2() {};
	protected void action3() {};


	protected View.OnClickListener subRootActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (R.id.settingsBtnBox == view.getId()) {
				String[] settingsOptItemList0 = getResources().getStringArray(R.array.user_settings_items0);
				String[] settingsOptItemList1 = getResources().getStringArray(R.array.user_settings_items);
				
				View popupView = LayoutInflater.from(context).inflate(R.layout.popup_opts, null);
				settingsOptItemsView = (ListView) popupView.findViewById(R.id.popupOptItems);
				settingsOptItemsView.setOnItemClickListener(itemClickListener);
				
				if (!AppConst.userState.isLoggedIn()) {
					settingsOptItemList = settingsOptItemList0;
				} else {
					// fan/unfan, friend/unfriend, and the last option
					String[] tmpList = new String[3];
					// The logged-in labels come in pairs: index 0 or 1 for fan, index 2 or 3 for
					// friend, and index 4 last. For example, faned true and friended false gives
					// entries 1, 2 and 4.
					if (faned) {
						tmpList[0] = settingsOptItemList1[1];
					} else {
						tmpList[0] = settingsOptItemList1[0];
					}
					if (friended) {
						tmpList[1] = settingsOptItemList1[3];
					} else {
						tmpList[1] = settingsOptItemList1[2];
					}
					tmpList[2] = settingsOptItemList1[4];
					settingsOptItemList = tmpList;
				}
				
				settingsOptItemsView.setAdapter(new SettingsOptItemsAdapter());
				// The width of 180 is in pixels. A new window is built on every click and replaces
				// the stored reference.
				settingsWindow = new PopupWindow(popupView, 180, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// The background drawable lets the window close on outside touches, together with
				// setOutsideTouchable.
				settingsWindow.setBackgroundDrawable(new BitmapDrawable());
				settingsWindow.setFocusable(true);
				settingsWindow.setOutsideTouchable(true);
	
				// The x offset of -100 shifts the popup to the left of the anchor's left edge.
				settingsWindow.showAsDropDown(settingsBtnBoxView, -100, 0);
				settingsWindow.update();
				
			} else if (R.id.shutAdsBtn == view.getId()) {
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * The adapter reads settingsOptItemList when each call is made, so it shows whichever list the
	 * latest click built.
	 */
	private final class SettingsOptItemsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return settingsOptItemList.length;
		}

		@Override
		public Object getItem(int position) {
			return settingsOptItemList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: the TextView is looked up once per inflated row and then cached
			// in the view tag.
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(R.layout.popup_opt_item, null);

				holder = new ViewHolder();
				holder.popupOptItem = (TextView) convertView.findViewById(R.id.popupOptItem);
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			holder.popupOptItem.setText(settingsOptItemList[position]);
	
			return convertView;
		}
	
		private final class ViewHolder {
			TextView popupOptItem;
		}
	
	}

}
