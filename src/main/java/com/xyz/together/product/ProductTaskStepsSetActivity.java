/*
 * Lets the user view, add, edit, reorder and delete the steps of a task product, and sends each
 * change to a web service. The steps live in the static stepsArr JSON array. On create, a
 * PullThread fetches the item; respHandler rebuilds stepsArr through fillSteps and redraws the
 * list with displayDataSet. Moving or removing a step updates stepsArr and the list first, then a
 * worker thread posts the change and its handler only shows a toast. Editing uses a dialog chosen
 * by step type, whose done button and description edits call postStepData. hasOldStepData, read
 * from the fetched item, picks which of two endpoint paths each write uses.
 */
package com.xyz.together.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonStepListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTaskStepsSetActivity extends ActivityBase {

	private final Context context = this;
	
	/**
	 * Filled from the "target" extra; goToNextPage compares it with "complete" to choose the next
	 * screen.
	 */
	String target = "";
	
	/**
	 * Taken from the shared edit state first, with the "pro_id" extra as fallback, and sent as
	 * item_id by every request; a null value is sent as the text "null" because of the string
	 * concatenation.
	 */
	private String proId = null;
	
	/**
	 * Step type tag of the last picked option or opened step, such as "step1"; forwarded as "tag"
	 * when opening the photo upload page.
	 */
	String tagPrev = null;
	
	String pickedKey = "picked";
	
	/**
	 * True only when the done button triggers postStepData; it makes that method close the editor
	 * and show the loading dialog, and makes updateHandler reload on success. Description edits
	 * set it false so typing posts quietly.
	 */
	boolean refresh = false;
	
	private LinearLayout addBoxView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	
	private ImageView refreshBtnView;
	
	private LinearLayout itemListView;
	
	private TextView finishBtnView;
	
	/**
	 * Each handler below receives the reply of one kind of worker thread on the main thread;
	 * respHandler, removeHandler and exchangeHandler each get a fresh Message from their thread,
	 * and updateHandler gets one from postStepData's thread.
	 */
	private Handler respHandler;
	private Handler updateHandler;
	private Handler removeHandler;
	private Handler exchangeHandler;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Each element is a JSON object with optional "title" (step type tag), "note", "image" (a URL)
	 * and "data" keys. Its index is the position sent as "pos", so it must stay in the same order
	 * as the list on screen.
	 */
	public static JSONArray stepsArr;
	
	/**
	 * Photo objects from the fetched item, each read for "id" and "url"; fillSteps uses them to
	 * turn stored image ids into URLs.
	 */
	public static JSONArray photosArr;
	
	private ProductEditState proEditState = AppConst.proEditState;
	
	/**
	 * A value of 1 means the item keeps steps as flat "stepN_..." keys and selects the unprefixed
	 * endpoints; any other value means a "steps" array and the "/app/20..." endpoints.
	 */
	int hasOldStepData = 0;

	private ImageView backBtnView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_product_task_steps_set);
		
		Intent intent = getIntent();
		if (intent != null) {
			target = intent.getStringExtra("target");
			
			proId = proEditState.getProId();
			if (proId == null) proId = intent.getStringExtra("pro_id");
		}
		
		// Starting value only; fillSteps replaces it once the pull returns at least one step, and
		// if none come back this value stays.
		stepsArr = proEditState.getProSteps();
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);
		
		addBoxView = (LinearLayout) findViewById(R.id.addBox);
		
		addBoxView.setOnClickListener(activityListener);
		
		itemListView = (LinearLayout) findViewById(R.id.itemList);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		
		// Hides the loading box on any reply; on success with a non-empty "item_info" it rebuilds
		// the steps and chooses between the finish button and the empty notice.
		respHandler = new MessageHandler(){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					
					int code = msg.what;
					Bundle dataBundle = msg.getData();
					if(code == LesConst.YES){
						String itemInfo = dataBundle.getString("item_info");
						
						JSONObject infoObj = null;
						if (!Utils.isNullOrEmpty(itemInfo)) {
							infoObj = new JSONObject(itemInfo);
							// Must be read before fillSteps, which branches on it, just as
							// photosArr must be set first so image ids can be resolved.
							hasOldStepData = Utils.toIntValue(infoObj.get("hasOldStepData"));
							
							photosArr = new JSONArray(infoObj.getString("photos"));
							
							fillSteps(infoObj);
							
							displayDataSet();
							
							// The finish button appears only when at least one step exists;
							// otherwise the refresh icon becomes a warning icon that cannot be
							// clicked and the empty-steps notice is shown.
							if (stepsArr != null && stepsArr.length() != 0) {
								finishBtnView.setVisibility(View.VISIBLE);
								loadFailedBoxView.setVisibility(View.GONE);
							} else {
								finishBtnView.setVisibility(View.GONE);
								loadFailedBoxView.setVisibility(View.VISIBLE);
								refreshBtnView.setImageResource(R.drawable.icon_warn);
								refreshBtnView.setClickable(false);
								loadFailedTextView.setText(getString(R.string.empty_steps_notice));
							}
						}
					} else {
						// A non-YES code and a parse failure show the same service notice.
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// respHandler is assigned just above because the thread posts to it; the other handlers
		// are created later and are used only by user actions.
		new PullThread().start();
		
		// Dismisses any loading dialog on every reply, and reloads the whole list only after a
		// successful done-button post, so description edits do not redraw the screen.
		updateHandler = new MessageHandler(){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					if (loadingDialog != null) loadingDialog.dismiss();
					if(code == LesConst.YES){
						
						
						if (refresh) {
							Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
							
							reloadDataSet();
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Only reports the result; the step was already removed from stepsArr and the list, and a
		// failure does not put it back.
		removeHandler = new MessageHandler(){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					if(code == LesConst.YES){
						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Silent on success, since the swap is already shown; only failures show a toast.
		exchangeHandler = new MessageHandler(){
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					msg.getData();
					if(code != LesConst.YES){
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on the PullThread; if the request throws, the stack trace is printed and the message is
	 * sent as the caller created it.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", ""+proId);
			
			String url = LesConst.WEB_SERVICE_ROOT+"/app/item";
			RequestWS wsReq = new RequestWS();
			String info = wsReq.request(context, params, url);
			MsgWrapper.wrap(info, msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the removed step's original position; the endpoint is chosen by hasOldStepData as in
	 * the other writes.
	 */
	private void removeData(Message msg, String pos) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", ""+proId);
			params.put("pos", ""+pos);
			
			String apiPath = (hasOldStepData == 1? "/app/removeitemstep" : "/app/20removeitemstep");
			String url = LesConst.WEB_SERVICE_ROOT + apiPath;
			RequestWS wsReq = new RequestWS();
			String info = wsReq.request(context, params, url);
			MsgWrapper.wrap(info, msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tag tells the service the direction: upStep sends "-1" and downStep sends "1", both with
	 * the position of the step that moved.
	 */
	private void exchangeData(Message msg, String pos, String tag) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", ""+proId);
			params.put("pos", ""+pos);
			params.put("tag", ""+tag);
			
			String apiPath = (hasOldStepData == 1? "/app/updownitemstep" : "/app/20updownitemstep");
			String url = LesConst.WEB_SERVICE_ROOT+apiPath;
			RequestWS wsReq = new RequestWS();
			String info = wsReq.request(context, params, url);
			MsgWrapper.wrap(info, msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * setPos must be called before start, because run reads the field on the new thread.
	 */
	class RemoveThread extends Thread {
		
		private String pos;
		
		public void setPos(String pos) {
			this.pos = pos;
		}
		
		@Override
		public void run() {
			Message msg = new Message();
			removeData(msg, pos);
			removeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Both setters must be called before start, for the same reason as RemoveThread.
	 */
	class ExchangeThread extends Thread {
		
		private String pos;
		private String tag;
		
		public void setPos(String pos) {
			this.pos = pos;
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		@Override
		public void run() {
			Message msg = new Message();
			exchangeData(msg, pos, tag);
			exchangeHandler.sendMessage(msg);
		}
	}
	
	private void reloadDataSet() {
		new PullThread().start();
	}

	/**
	 * Clears and rebuilds every row from stepsArr on each call. The adapter gets activityListener,
	 * so row controls come back to it, and their view tags are read there as step positions.
	 */
	private void displayDataSet() {
		
		itemListView.removeAllViews();
		
		JsonStepListAdapter adapter = 
				new JsonStepListAdapter(context, activityListener, stepsArr, true);
		
		adapter.addViews();
		
		List<View> items = adapter.getItems();
		
		if (items != null && items.size() > 0) {
			View item = null;
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				itemListView.addView(item);
			}
		}
	}
	
	/**
	 * The dialog is built once from the first inflated view and reused; later inflated views are
	 * discarded. The click listeners are set again on every call so the confirm button uses the
	 * current pos.
	 */
	private void popupComfirmDialog(final int pos) {
		
		View view = LayoutInflater.from(this.context).inflate(R.layout.confirm_del, null);
		
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(this.context, view);
		}
		
		((TextView) delComfirmDialogView.findViewById(R.id.pageTitle)).setText(
				this.getResources().getString(R.string.remove_step_confirm));
		
		((TextView) delComfirmDialogView.findViewById(R.id.delCancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});
		
		((TextView) delComfirmDialogView.findViewById(R.id.delConfirm)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				
				removeData(pos);
			}
		});
		
		delComfirmDialogView.show();
	}
	
	/**
	 * Copies every step except pos into a new array; for example, steps [A,B,C] with pos 1 become
	 * [A,C]. The list is redrawn before the service call, which gets the original index.
	 */
	private void removeData(int pos) {
		
		if (pos < stepsArr.length()) {
			
			JSONArray newSteps = new JSONArray();
			for (int i = 0; i < stepsArr.length(); i++) {
				
				if (i != pos) {
					try {
						JSONObject newStep = stepsArr.getJSONObject(i);
						newSteps.put(newStep);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			stepsArr = newSteps;
			displayDataSet();
			
			RemoveThread thread = new RemoveThread();
			thread.setPos(""+pos);
			thread.start();
		}
	}
	
	/**
	 * Swaps the step with the one above it; for example, [A,B,C] with pos 2 becomes [A,C,B] and
	 * sends pos "2" with tag "-1". Position 0 does nothing.
	 */
	private void upStep(int pos) {
		if (pos > 0) {
			
			JSONArray newSteps = new JSONArray();
			
			for (int i = 0; i < stepsArr.length(); i++) {
				
				try {
					JSONObject newStep = stepsArr.getJSONObject(i);
					if (i == pos-1) {
						newStep = stepsArr.getJSONObject(pos);
					} else if (i == pos) {
						newStep = stepsArr.getJSONObject(pos-1);
					}
					
					newSteps.put(newStep);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			stepsArr = newSteps;
			displayDataSet();
			
			ExchangeThread thread = new ExchangeThread();
			thread.setPos(""+pos);
			thread.setTag("-1");
			thread.start();
		}
	}
	
	/**
	 * Swaps the step with the one below it; for example, [A,B,C] with pos 0 becomes [B,A,C] and
	 * sends pos "0" with tag "1". The last step does nothing.
	 */
	private void downStep(int pos) {
		if (pos < stepsArr.length()-1) {
			JSONArray newSteps = new JSONArray();
			
			for (int i = 0; i < stepsArr.length(); i++) {
				
				try {
					JSONObject newStep = stepsArr.getJSONObject(i);
					if (i == pos) {
						newStep = stepsArr.getJSONObject(pos+1);
					} else if (i == pos+1) {
						newStep = stepsArr.getJSONObject(pos);
					}
					
					newSteps.put(newStep);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			stepsArr = newSteps;
			
			displayDataSet();
			
			ExchangeThread thread = new ExchangeThread();
			thread.setPos(""+pos);
			thread.setTag("1");
			thread.start();
		}
	}
	
	/**
	 * One listener serves the activity buttons, the list rows and the controls inside both
	 * dialogs, dispatching on the clicked view's id.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			if (R.id.backBtn == v.getId()) {
				back();
			}
			else if (R.id.addBox == v.getId()) {
				popupNewStepDialog();
			}
			else if (R.id.stepItem == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				
				popupStepDialog(pos);
			}
			else if (R.id.opt0 == v.getId() || R.id.opt1 == v.getId()
					|| R.id.opt2 == v.getId() || R.id.opt3 == v.getId()
					|| R.id.opt4 == v.getId() || R.id.opt5 == v.getId()) {
				
				// Each option in the type chooser carries its step tag; the chooser closes and an
				// empty editor of that type opens.
				tagPrev = (String) v.getTag();
				
				hideNewStepDialog();
				
				popupNewStepDialog(tagPrev);
			}
			else if (R.id.itemUp == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				
				upStep(pos);
			}
			else if (R.id.itemDel == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				
				popupComfirmDialog(pos);
			}
			else if (R.id.itemDown == v.getId()) {
				int pos = Utils.toIntValue(v.getTag());
				
				downStep(pos);
			}
			else if (R.id.closePopupItemWrapper == v.getId()) {
				if (stepDialogView != null) {
					stepDialogView.cancel();
				}
			}
			else if (R.id.picCoverBox == v.getId()) {
				// Reads the position from the open editor, so it needs stepDialogView to exist;
				// the position and current type go to the photo upload page.
				String pos = (String) stepDialogView.findViewById(R.id.stepItem).getTag();
				
				Bundle bundle = new Bundle();
				bundle.putString("pos", ""+pos);
				bundle.putString("tag", ""+tagPrev);
				
				Intent intent = new Intent(context, TaskPhotoUploadDirsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (R.id.allDone == v.getId()) {
				
				// Set before posting so postStepData closes the editor and the reply triggers a
				// reload.
				refresh = true;
				
				postStepData();
			}
			else if (R.id.finishBtn == v.getId()) {
				goToNextPage();
			}
		}
	};
	
	/**
	 * Step type chooser, inflated once and reused on later opens.
	 */
	TransparentDialog newStepDialogView = null;
	
	private void hideNewStepDialog() {
		if (newStepDialogView != null) {
			newStepDialogView.dismiss();
		}
	}
	
	/**
	 * Options without a tag get no listener, so only the tagged children of optBox open an editor.
	 */
	private void popupNewStepDialog() {
		try {
			if(newStepDialogView == null) {
			
				View view = LayoutInflater.from(context).inflate(R.layout.popup_task_steps_box, null);
				
				newStepDialogView = new TransparentDialog(context, view);
			} else {
				newStepDialogView.dismiss();
			}
			
			newStepDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			
			((LinearLayout) newStepDialogView.findViewById(R.id.closePopupWrapper)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					newStepDialogView.cancel();
				}
			});
			
			LinearLayout optBox = (LinearLayout) newStepDialogView.findViewById(R.id.optBox);
			int cnt = optBox.getChildCount();
			View opt = null;
			for (int i = 0; i < cnt; i++) {
				opt = optBox.getChildAt(i);
				if (opt.getTag() != null) {
					opt.setOnClickListener(activityListener);
				}
			}
			newStepDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Editor for one step, built fresh on each open. Its stepItem view holds the position and its
	 * allDone view holds the type tag, and postStepData reads both back.
	 */
	TransparentDialog stepDialogView = null;
	
	/**
	 * A new step's position is the current step count, so it is added at the end; with three steps
	 * the position is "3".
	 */
	private void popupNewStepDialog(String tag) {
		try {
			View view = getStepView(tag);
			
			stepDialogView = new TransparentDialog(context, view);
			
			stepDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			
			stepDialogView.findViewById(R.id.stepItem).setTag(""+ getNextStepIndex());
			
			fillStepView(null);
			
			stepDialogView.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when stepsArr is null, so the first new step gets position 0.
	 */
	private int getNextStepIndex() {
		
		int posIndex = 0;
		
		if (stepsArr != null) {
			posIndex = stepsArr.length();
		}
		
		return posIndex;
	}
	
	/**
	 * The stored "title" decides which editor layout opens; a bad position or a missing title is
	 * caught here and no dialog opens.
	 */
	private void popupStepDialog(int pos) {
		try {
			JSONObject postData = stepsArr.getJSONObject(pos);
			
			String tag = postData.getString("title");
			tagPrev = tag;
			
			View view = getStepView(tag);
			
			stepDialogView = new TransparentDialog(context, view);
			
			stepDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			
			stepDialogView.findViewById(R.id.stepItem).setTag(""+pos);
			
			fillStepView(postData);
			
			stepDialogView.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tags "step0" to "step5" each pick one layout, matched without regard to case. For any other
	 * tag view stays null and the next line throws, which the callers' try blocks catch.
	 */
	private View getStepView(String tag) {
		
		View view = null;
		LayoutInflater mInflater = LayoutInflater.from(context);
		if ("step0".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_link_box, null);
		} else if ("step1".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_picture_box, null);
		} else if ("step2".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_qrcode_box, null);
		} else if ("step3".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_copy_data_box, null);
		} else if ("step4".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_screenshot_box, null);
		} else if ("step5".equalsIgnoreCase(tag)){
			view = mInflater.inflate(R.layout.popup_task_step_collect_info_box, null);
		}
		
		// Saves the type on the done button so postStepData knows which step kind is being posted.
		view.findViewById(R.id.allDone).setTag(tag);
			
		return view;
	}
	
	/**
	 * Needs stepDialogView already assigned to the new editor. postData is null for a new step,
	 * leaving every field empty. Each field is looked up by id and skipped when the layout does
	 * not have it.
	 */
	private void fillStepView(JSONObject postData) {
		try {
			String descText = null;
			String dataPreset = null;
			String coverImgUrl = null;
			if (postData != null) {
				
				descText = Utils.getSetInfo(postData, "note");
				dataPreset = Utils.getSetInfo(postData, "data");
				coverImgUrl = Utils.getSetInfo(postData, "image");
			}
				
			LinearLayout closePopupWrapper = (LinearLayout) stepDialogView.findViewById(R.id.closePopupItemWrapper);
			if (closePopupWrapper != null) {
				closePopupWrapper.setOnClickListener(activityListener);
			}
			
			EditText descInpView = (EditText) stepDialogView.findViewById(R.id.descInp);
			if (descInpView != null) {
				// The text is filled before the watcher is added, so prefilling does not trigger a
				// post.
				if (!Utils.isNullOrEmpty(descText)) 
					descInpView.setText(descText);
				
				descInpView.addTextChangedListener(new TextWatcher(){

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Every change to the description posts the step with refresh false: the
						// editor stays open and the list is not reloaded.
						refresh = false;
						postStepData();
					}
				});
			}
			
			EditText dataInpView = (EditText) stepDialogView.findViewById(R.id.dataInp);
			if (dataInpView != null && !Utils.isNullOrEmpty(dataPreset)) {
				dataInpView.setText(dataPreset);
			}
			
			LinearLayout picCoverBoxView = (LinearLayout) stepDialogView.findViewById(R.id.picCoverBox);
			if (picCoverBoxView != null) {
				picCoverBoxView.setOnClickListener(activityListener);
			}
							
			TextView okBtnView = (TextView) stepDialogView.findViewById(R.id.allDone);
			if (okBtnView != null) {
				okBtnView.setOnClickListener(activityListener);
			}
			
			TextView picCoverHintView = (TextView) stepDialogView.findViewById(R.id.picCoverHint);
			ImageView picCoverView = (ImageView) stepDialogView.findViewById(R.id.picCover);
			// The hint is swapped for the picture only when the step has an image URL.
			if (picCoverView != null && !Utils.isNullOrEmpty(coverImgUrl)) {
				picCoverHintView.setVisibility(View.GONE);
				picCoverView.setVisibility(View.VISIBLE);
				
				try {
					Glide.with(context).load(coverImgUrl)
					.into(picCoverView);
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads the position and type back from the open editor, and returns without posting when the
	 * trimmed description is empty.
	 */
	private void postStepData() {
		
		String pos = Utils.toStringValue(stepDialogView.findViewById(R.id.stepItem).getTag());
		
		String tag = (String) stepDialogView.findViewById(R.id.allDone).getTag();
		
		String desc = ((EditText) stepDialogView.findViewById(R.id.descInp)).getText().toString().trim();
		
		if (Utils.isNullOrEmpty(desc)) {
			return;
		}
		
		// Stays null for layouts without a data field, and then data_inp is not sent.
		String data = null;
		
		EditText dataView = (EditText) stepDialogView.findViewById(R.id.dataInp);
		if (dataView != null) {
			data = dataView.getText().toString().trim();
		}
		
		// link and copy-data steps need a data value before posting
		if ("step0".equalsIgnoreCase(tag) || "step3".equalsIgnoreCase(tag)) {
			if (Utils.isNullOrEmpty(data)) {
				String msg = "";
				if ("step0".equalsIgnoreCase(tag)) {
					msg = getResources().getString(R.string.link_inp_hint);
				} else if ("step3".equalsIgnoreCase(tag)) {
					msg = getResources().getString(R.string.add_data_hint);
				}
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				
				return;
			}
		}
		
		// Declared final so the worker thread below can read it.
		final Map<String,String> params = new HashMap<String,String>();
		// item_id comes from proId here, like the other requests, so it can fall back to the
		// intent extra.
		params.put("item_id", ""+proId);
		params.put("tag", ""+tag);
		params.put("pos", ""+pos);
		params.put("desc_inp", desc);
		
		if (!Utils.isNullOrEmpty(data)) {
			params.put("data_inp", data);
		}
		
		Thread t = new Thread(){
			
			@Override
			public void run() {
				RequestWS wsReq = new RequestWS();
				
				// The endpoint is chosen on the worker thread from hasOldStepData's value at that
				// moment.
				String apiPath = (hasOldStepData == 1? "/app/updateitemstep" : "/app/20updateitemstep");
				String resp = wsReq.request(context, params, LesConst.WEB_SERVICE_ROOT + apiPath);
				
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				
				updateHandler.sendMessage(msg);
			}
			
		};
		
		t.start();
		
		// Only the explicit done action closes the dialog and shows the loading dialog.
		// updateHandler dismisses it on any reply and reloads on success.
		if (refresh) {
			stepDialogView.dismiss();
			
			this.loadingDialog = createLoadingDialog(this.context, getResources().getString(R.string.DATA_POSTING));
			this.loadingDialog.show();
		}
	}
	
	/**
	 * With target "complete" this activity finishes after starting the next screen; otherwise it
	 * stays in the back stack behind the added-product page.
	 */
	private void goToNextPage() {
		if ("complete".equalsIgnoreCase(this.target)) {
			Intent intent = new Intent(this.context, CompleteProductActivity.class);
			this.startActivity(intent);
			this.finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("pro_id", this.proId);
			bundle.putString("product_type", AppConst.TASK);
			Intent intent = new Intent(this.context, ProductAddedActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Turns either stored layout into stepsArr objects with "title", "note", "image" and "data".
	 * For example, with hasOldStepData 1 and step_count 2 it reads step0_tag, step0_note and so on
	 * for indexes 0 and 1. A count of 0 leaves stepsArr as it was.
	 */
	private void fillSteps(JSONObject infoObj) {
		try {
			int cnt = 0;
			
			JSONArray oldStepsArr = new JSONArray();
			if (hasOldStepData == 1) {
				cnt = Utils.toIntValue(infoObj.get("step_count"));
			} else {
				if (infoObj.has("steps")) {
					oldStepsArr = new JSONArray(infoObj.getString("steps"));
					cnt = oldStepsArr.length();
				}
			}
			
			if (cnt > 0) {
				
				// Replaces the whole list instead of merging with the starting steps.
				stepsArr = new JSONArray();
				
				if (hasOldStepData == 1) {
					for (int i = 0; i < cnt; i++) {
						JSONObject postData = new JSONObject();
						
						String stepTagKey = "step"+i+"_tag";
						if (infoObj.has(stepTagKey)) {
							postData.put("title", (String)infoObj.get(stepTagKey));
						}
						
						//描述或代碼或連接或備註
						String stepNoteKey = "step"+i+"_note";
						if (infoObj.has(stepNoteKey)) {
							postData.put("note", (String)infoObj.get(stepNoteKey));
						}
						
						//圖片鍵
						String stepImageKey = "step"+i+"_image";
						if (infoObj.has(stepImageKey)) {
							String photoId = (String)infoObj.get(stepImageKey);
							
							if (photosArr != null && photosArr.length() > 0) {
								for (int j = 0; j < photosArr.length(); j++) {
									JSONObject photo = photosArr.getJSONObject(j);
									// Prefixing with "" turns numeric photo ids into text so they
									// compare with the stored id, ignoring case; a stored id with
									// no match leaves the step without an image.
									if ((""+photo.get("id")).equalsIgnoreCase(photoId)) {
										postData.put("image", photo.getString("url"));
										break;
									}
								}
							}
						}
						
						//數據
						String stepDataKey = "step"+i+"_data";
						if (infoObj.has(stepDataKey)) {
							postData.put("data", (String)infoObj.get(stepDataKey));
						}
						
						stepsArr.put(postData);
					}
				} else {
					
					// In the array layout the type is stored under "tag" and is copied to "title",
					// the key the rest of this class reads.
					for (int i = 0; i < cnt; i++) {
						JSONObject oldPostData = oldStepsArr.getJSONObject(i);
						
						JSONObject postData = new JSONObject();
						
						//步驟标签
						if (oldPostData.has("tag")) {
							postData.put("title", (String)oldPostData.get("tag"));
						}
						
						//描述或代碼或連接
						if (oldPostData.has("note")) {
							postData.put("note", (String)oldPostData.get("note"));
						}
						
						//圖片鍵
						if (oldPostData.has("image")) {
							String photoId = (String)oldPostData.get("image");
							
							if (photosArr != null && photosArr.length() > 0) {
								for (int j = 0; j < photosArr.length(); j++) {
									JSONObject newPhoto = photosArr.getJSONObject(j);
									if ((""+newPhoto.get("id")).equalsIgnoreCase(photoId)) {
										postData.put("image", newPhoto.getString("url"));
										break;
									}
								}
							}
						}
						
						//數據
						if (oldPostData.has("data")) {
							postData.put("data", (String)oldPostData.get("data"));
						}
						
						stepsArr.put(postData);
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
