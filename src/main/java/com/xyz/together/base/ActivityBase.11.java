package com.xyz.together.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.profile.product.material.SendMaterialActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ActivityBase extends Activity {
	private final Context context = this;
	protected String from;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog checkOptDialogView;
	protected TransparentDialog checkReviewOptDialogView;
	protected String reviewType;
	/**
	 * A bottom-anchored dialog with no title that spans the full screen width over a transparent
	 * background, used for every options sheet in this class.
	 */
	public class TransparentDialog extends Dialog {  
		public TransparentDialog(Context context, View dialogContainer) {
	        super(context);
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.setContentView(dialogContainer);
	        Window window = this.getWindow();
	        window.setBackgroundDrawableResource(android.R.color.transparent);
	        WindowManager.LayoutParams wl = window.getAttributes();
	        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
	        wl.y = 0;
	        // The width is read when the dialog is built, so a later rotation keeps the old width.
	        int w =  getResources().getDisplayMetrics().widthPixels;
	        wl.width = w;
	        window.setAttributes(wl);
	    }
	}
	protected void popupOfferOptDialog(final JSONObject item) {
		View inflaterView = null;
		String role = null;
		try {
			role = item.getString("role");
		} catch (Exception e) {
		}
		
		// The dialog is inflated once and then reused. The layout comes from the role of the item
		// on the first call only, so every later call fills in the same view tree whatever its
		// role is.
		if(this.offerOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if("seller".equals(role)) {
				inflaterView = inflater.inflate(R.layout.offer_seller_opts_box, null);
			}else if("buyer".equals(role)) {
				inflaterView = inflater.inflate(R.layout.offer_buyer_opts_box, null);
			}
			// If the role is neither "seller" nor "buyer", inflaterView stays null and the dialog
			// is built with no content view.
			this.offerOptDialogView = new TransparentDialog(context, inflaterView);
		}
		final String role2 = role;
		// Any missing key (id, item_id, status, reply_note) throws here and skips the rest of the
		// setup. The dialog below is still shown with whatever listeners and states an earlier
		// call left on it.
		try {
			final String offerId = item.getString("id");
			item.getString("item_id");
			String currentStatus = item.getString("status");
			String reply = item.getString("reply_note");
			if("seller".equals(role2)) {
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.agreeBox==v.getId()) {
							try {
								// The chosen status is stored on the item itself, taken from the
								// tag of the tapped box. The submit branch reads it back from the
								// item, so a choice carries over if the same item object is shown
								// again.
								item.put("new_status", v.getTag());
							} catch (Exception e) {
							}
							
							LinearLayout agreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox));
							agreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
							
							LinearLayout disagreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox));
							disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
						}else if(R.id.disagreeBox==v.getId()) {
							try {
								item.put("new_status", v.getTag());
							} catch (Exception e) {
							}
							
							LinearLayout agreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox));
							agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
							
							LinearLayout disagreeBox = ((LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox));
							disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
							
						}else if(R.id.submitBtn==v.getId()) {
							// Submission is refused until agree or disagree has been tapped at
							// least once for this item object.
							if(!item.has("new_status")) {
								Toast.makeText(context, context.getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
								return;
							}
							String new_status = null;
							try {
								new_status = item.getString("new_status");
							} catch (Exception e) {
							}
							EditText msgInp = (EditText)offerOptDialogView.findViewById(R.id.msgInp);
							msgInp.getText().toString().trim();
							UpdateOfferThread updateThread = new UpdateOfferThread();
							updateThread.setOfferId(offerId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							// The thread runs on its own while the dialog closes at once. Its
							// result arrives later through updateOfferRespHandler.
							offerOptDialogView.cancel();
						}else if(R.id.closePopup==v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				TextView note = (TextView)this.offerOptDialogView.findViewById(R.id.submitNote);
				// Status 1 is treated as agreed and 2 as disagreed. The note is shown only when a
				// reply already exists in one of those states.
				if(Utils.toIntValue(currentStatus)==1 || Utils.toIntValue(currentStatus)==2) {
					note.setVisibility(View.VISIBLE);
				}else {
					note.setVisibility(View.GONE);
				}
				
				LinearLayout agreeBox = ((LinearLayout)this.offerOptDialogView.findViewById(R.id.agreeBox));
				agreeBox.setOnClickListener(optOnClickListener);
				// The starting highlight mirrors the stored status: 1 highlights agree and 2
				// highlights disagree. Any other value leaves both grey until the user taps one.
				if(Utils.toIntValue(currentStatus)==1) {
					agreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)agreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
				
				LinearLayout disagreeBox = ((LinearLayout)this.offerOptDialogView.findViewById(R.id.disagreeBox));
				disagreeBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(currentStatus)==2) {
					disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)disagreeBox.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
				
				EditText msgInp = (EditText)this.offerOptDialogView.findViewById(R.id.msgInp);
				// The text is cleared explicitly because the EditText is part of a reused dialog
				// and would otherwise still show the previous item's reply.
				if(Utils.isNullOrEmpty(reply)) {
					msgInp.setText("");
				}else {
					msgInp.setText(reply);
				}
				
				((TextView)this.offerOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(optOnClickListener);
				((TextView)this.offerOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}else if("buyer".equals(role2)){
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.optCancelBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateOfferThread updateThread = new UpdateOfferThread();
							updateThread.setOfferId(offerId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							offerOptDialogView.cancel();
						}else if(R.id.optLockBox==v.getId()){
							LockOfferThread lockThread = new LockOfferThread();
							lockThread.setOfferId(offerId);
							lockThread.start();
							offerOptDialogView.cancel();
						}else if(R.id.optContinueBox==v.getId()){
							// The options dialog is closed before popupItemOfferDialog opens, so
							// the two dialogs never stay on screen together.
							offerOptDialogView.cancel();
							popupItemOfferDialog(item);
						}else if(R.id.closePopup==v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout cancelBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				// Cancel is offered only while the status is 0, and lock only while it is "1".
				// Lock compares the raw string, so a value such as "01" passes the integer test
				// used elsewhere but fails this one.
				if(Utils.toIntValue(currentStatus)==0) {
					cancelBox.setVisibility(View.VISIBLE);
				}else {
					cancelBox.setVisibility(View.GONE);
				}
				
				RelativeLayout lockBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optLockBox);
				lockBox.setOnClickListener(optOnClickListener);
				if("1".equals(currentStatus)) {
					lockBox.setVisibility(View.VISIBLE);
				}else {
					lockBox.setVisibility(View.GONE);
				}
				
				RelativeLayout continueBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optContinueBox);
				continueBox.setOnClickListener(optOnClickListener);
				
				((TextView)this.offerOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}
		}catch (Exception e) {}
		if(!this.offerOptDialogView.isShowing())
			this.offerOptDialogView.show();  
	}
	protected void popupCheckOptDialog(final JSONObject item) {
		View inflaterView = null;
		String role = null;
		try {
			role = item.getString("role");
		} catch (Exception e) {
		}
		
		// The layout is chosen the same way as in popupOfferOptDialog. Here "broker" shares the
		// buyer layout, and the first caller's role decides it.
		if(this.checkOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if("seller".equals(role)) {
				inflaterView = inflater.inflate(R.layout.check_seller_opts_box, null);
			}else if("buyer".equals(role) || "broker".equals(role)) {
				inflaterView = inflater.inflate(R.layout.check_buyer_opts_box, null);
			}
			this.checkOptDialogView = new TransparentDialog(context, inflaterView);
		}
		final String role2 = role;
		try {
			final String checkId = item.getString("id");
			item.getString("item_id");
			String current_status = "";
			// This null check comes after item has already been dereferenced several times above,
			// so it never changes the result.
			if(item!=null) {
				current_status = item.getString("status");
			}

			if("seller".equals(role2)) {
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.optSendBox==v.getId()) {
							Bundle bundle = new Bundle();
							bundle.putString("check_id", checkId);
							Intent intent = new Intent(ActivityBase.this, SendMaterialActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							checkOptDialogView.cancel();
						}else if(R.id.optWaitBox==v.getId() || R.id.optCancelBox==v.getId()){
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							checkOptDialogView.cancel();
						}else if(R.id.closePopup==v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				RelativeLayout sendBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optSendBox);
				sendBox.setOnClickListener(optOnClickListener);
				
				RelativeLayout waitBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optWaitBox);
				waitBox.setOnClickListener(optOnClickListener);
				// Sellers see "wait" only at status 0. Cancel is shown at status 0 or 1.
				if(Utils.toIntValue(current_status)!=0) {
					waitBox.setVisibility(View.GONE);
				}else {
					waitBox.setVisibility(View.VISIBLE);
				}
				
				RelativeLayout cancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(current_status)==0 || Utils.toIntValue(current_status)==1) {
					cancelBox.setVisibility(View.VISIBLE);
				}else {
					cancelBox.setVisibility(View.GONE);
				}
				
				((TextView)this.checkOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}else if("buyer".equals(role2) || "broker".equals(role2)){
				OnClickListener optOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(R.id.optCancelBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							checkOptDialogView.cancel();
						}else if(R.id.optReviewBox==v.getId()) {
							String new_status = (String) v.getTag();
							UpdateCheckThread updateThread = new UpdateCheckThread();
							updateThread.setCheckId(checkId);
							updateThread.setNewStatus(new_status);
							updateThread.start();
							// The status update and the review dialog start together. The review
							// is sent by its own thread only when the user presses submit in the
							// review dialog.
							popupCheckReviewOptDialog(item);
							checkOptDialogView.cancel();
						}else if(R.id.optBuyBox==v.getId()) {
							checkOptDialogView.cancel();
							goToProduct(item);
						}else if(R.id.closePopup==v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout cancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
				cancelBox.setOnClickListener(optOnClickListener);
				// For buyers and brokers, cancel is hidden once the status reaches 3 or 4. Review
				// is offered at statuses 1 to 3, and buy only when the status is exactly "3".
				if(Utils.toIntValue(current_status)==3 || Utils.toIntValue(current_status)==4) {
					cancelBox.setVisibility(View.GONE);
				}else {
					cancelBox.setVisibility(View.VISIBLE);
				}
				
				RelativeLayout reviewBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optReviewBox);
				reviewBox.setOnClickListener(optOnClickListener);
				if(Utils.toIntValue(current_status)==1
						|| Utils.toIntValue(current_status)==2
						|| Utils.toIntValue(current_status)==3) {
					reviewBox.setVisibility(View.VISIBLE);
				}else {
					reviewBox.setVisibility(View.GONE);
				}
				
				RelativeLayout buyBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optBuyBox);
				buyBox.setOnClickListener(optOnClickListener);
				if("3".equals(current_status)) {
					buyBox.setVisibility(View.VISIBLE);
				}else {
					buyBox.setVisibility(View.GONE);
				}
				
				((TextView)this.checkOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
			}
		}catch (Exception e) {}

		if(!this.checkOptDialogView.isShowing())
			this.checkOptDialogView.show();  
	}
	/**
	 * Opens a dialog for rating a check and writing a note. Any existing item_review is loaded
	 * into the form first. The rating is held in the field reviewType, so it survives between taps
	 * on the dialog.
	 */
	protected void popupCheckReviewOptDialog(JSONObject item) {
		if(this.checkReviewOptDialogView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View inflaterView = inflater.inflate(R.layout.check_buyer_review_box, null);
			this.checkReviewOptDialogView = new TransparentDialog(context, inflaterView);
		}
		try {
			final String checkId = item.getString("id");
			OnClickListener optOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a rating stores its tag and closes the dialog right away. The review
					// is then submitted only if the dialog is opened again and submit is pressed.
					if(R.id.veryGoodBox==v.getId() || R.id.goodBox==v.getId() || R.id.notGoodBox==v.getId()) {
						String reviewTypeTag = (String) v.getTag();
						reviewType = reviewTypeTag;
						checkReviewOptDialogView.cancel();
					}else if(R.id.submitBtn==v.getId()){
						EditText msgInp = (EditText)checkReviewOptDialogView.findViewById(R.id.msgInp);
						String note = msgInp.getText().toString().trim();
						AddCheckReviewThread updateThread = new AddCheckReviewThread();
						updateThread.setCheckId(checkId);
						updateThread.setReview(note);
						updateThread.setReviewType(reviewType);
						updateThread.start();
						checkReviewOptDialogView.cancel();
					}else if(R.id.closePopup==v.getId()) {
						checkReviewOptDialogView.cancel();
					}
				}
			};
			// The rating is reset before it is read from item_review, so a rating left from a
			// previous check does not carry over to this one.
			this.reviewType = null;
			JSONObject itemReview = null;
			if(item.has("item_review")) {
				itemReview = item.getJSONObject("item_review");
			}
			TextView note = (TextView)this.checkReviewOptDialogView.findViewById(R.id.submitNote);
			if(itemReview==null) {
				note.setVisibility(View.GONE);
			}else {
				note.setVisibility(View.VISIBLE);
			}
			
			String noteStr = null;
			if(itemReview!=null) {
				// getString throws if "rating" or "review" is missing. That skips every remaining
				// step of setup, but the dialog is still shown below.
				this.reviewType = itemReview.getString("rating");
				noteStr = itemReview.getString("review");
			}
			
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(optOnClickListener);
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(optOnClickListener);
			((LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(optOnClickListener);
			
			LinearLayout reviewsBox = (LinearLayout)this.checkReviewOptDialogView.findViewById(R.id.reviewsBox);
			int childNum = reviewsBox.getChildCount();
			for (int i=0; i<childNum; i++) {
				LinearLayout child = (LinearLayout)reviewsBox.getChildAt(i);
				// The tag of each child in reviewsBox is compared with reviewType, so the tags on
				// veryGoodBox, goodBox and notGoodBox must use the same values as the "rating"
				// field of item_review. When reviewType is null, every child gets the unselected
				// style.
				if(child.getTag().equals(this.reviewType)) {
					child.setBackgroundResource(R.drawable.border_black_radius);
					((TextView)child.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.white));
				}else {
					child.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView)child.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
				}
			}
			
			EditText msgInp = (EditText)this.checkReviewOptDialogView.findViewById(R.id.msgInp);
			if(Utils.isNullOrEmpty(noteStr)) {
				msgInp.setText("");
			}else {
				msgInp.setText(noteStr);
			}
			
			((TextView)this.checkReviewOptDialogView.findViewById(R.id.submitBtn)).setOnClickListener(optOnClickListener);
			((TextView)this.checkReviewOptDialogView.findViewById(R.id.closePopup)).setOnClickListener(optOnClickListener);
		}catch (Exception e) {}
		if(!this.checkReviewOptDialogView.isShowing())
			this.checkReviewOptDialogView.show();  
	}
	/**
	 * Each thread calls the web service off the UI thread and then passes the wrapped result to a
	 * handler. The handler fields are referenced here and must be provided by a subclass or
	 * elsewhere in this class.
	 */
	class LockOfferThread extends Thread {
		private String offerId = null;
		public void setOfferId(String offerId) {
			this.offerId = offerId;
		}
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("offer_id", this.offerId);
			// A fresh Message is sent even when the request throws, because the data method
			// catches the exception. In that case the handler receives a message that MsgWrapper
			// never filled in.
			Message msg = new Message();
			lockOfferData(msg, params);
			lockOfferRespHandler.sendMessage(msg);
		}
	}
	class UpdateOfferThread extends Thread {
		private String offerId = null;
		private String newStatus = null;
		public void setOfferId(String offerId) {
			this.offerId = offerId;
		}
		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("offer_id", this.offerId);
			params.put("new_status", this.newStatus);
			Message msg = new Message();
			updateOfferData(msg, params);
			updateOfferRespHandler.sendMessage(msg);
		}
	}
	class UpdateCheckThread extends Thread {
		private String checkId = null;
		private String newStatus = null;
		private String review = null;
		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}
		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}
		public void setReview(String review) {
			this.review = review;
		}
		/**
		 * The "note" entry is always put into the map and is null unless setReview was called,
		 * which the dialogs in this class never do for this thread.
		 */
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("check_id", this.checkId);
			params.put("note", this.review);
			params.put("new_status", this.newStatus);
			Message msg = new Message();
			updateCheckData(msg, params);
			updateCheckRespHandler.sendMessage(msg);
		}
	}
	class AddCheckReviewThread extends Thread {
		private String checkId = null;
		private String reviewType = null;
		private String review = null;
		public void setCheckId(String checkId) {
			this.checkId = checkId;
		}
		public void setReviewType(String reviewType) {
			this.reviewType = reviewType;
		}
		public void setReview(String review) {
			this.review = review;
		}
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("check_id", this.checkId);
			params.put("note", this.review);
			params.put("review_type", this.reviewType);
			Message msg = new Message();
			addCheckReviewData(msg, params);
			addCheckReviewRespHandler.sendMessage(msg);
		}
	}
	/**
	 * Each data method builds its URL from WEB_SERVICE_ROOT plus a fixed path, sends the params
	 * through RequestWS, and copies the JSON reply into msg. Errors are only printed.
	 */
	private void addCheckReviewData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/checks/addreview";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateCheckData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/checks/udpcheck";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/offers/udpoffer";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void addOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/app/offers/addoffer";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void addCheckData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/app/checks/addcheck";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void lockOfferData(Message msg, Map<String, String> params) {
		try {
			String urlStr = LesConst.WEB_SERVICE_ROOT+"/profile/offers/lockoffer";
			
			RequestWS reqWS = new RequestWS();
			JSONObject json = reqWS.request(context, params, urlStr);
			
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	TransparentDialog optOrderDialogView = null;
	/**
	 * This only dismisses the dialog if one has been assigned. Nothing in this class assigns
	 * optOrderDialogView.
	 */
	protected void hideOptOrderDialogView() {
		if(this.optOrderDialogView!=null) {
			this.optOrderDialogView.dismiss();
		}
	}
}
