package com.xyz.together.base;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.profile.product.material.SendMaterialActivity;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Base for tab screens that show bottom-sheet style dialogs for offers and checks. The three
 * dialogs are created on first use and then reused, so the layout is chosen only once per
 * activity.
 */
public class TabActivityBase extends TabActivity {
	private final Context context = this;
	protected String from;
	protected TransparentDialog offerOptDialogView;
	protected TransparentDialog itemCheckDialogView;
	protected TransparentDialog checkOptDialogView;
	protected String checkType;
	
	/**
	 * Dialog with no title and a transparent background, pinned to the bottom-left and stretched
	 * to the full screen width.
	 */
	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View view) {
			super(context);				

			// The title feature has to be requested before setContentView, or the window throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // must before 
			                                                    // setContentView()

			this.setContentView(view);
			Window window = this.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams params = window.getAttributes();
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			params.y = 0;
			// Full display width in pixels, so the sheet spans the screen edge to edge whatever
			// the layout's own width.
			params.width = getResources().getDisplayMetrics().widthPixels;
			window.setAttributes(params);
		}
	}
	
	/**
	 * Shows the online/offline choice for an item check. Each call resets the selection icons to
	 * "online" and rebinds both submit buttons to this call's data.
	 */
	protected void popupItemCheckDialog(JSONObject data) {
		if (itemCheckDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = inflater.inflate(R.layout.check_window, null);				
			itemCheckDialogView = new TransparentDialog(context, boxView);
		}
		
		ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
		// The icons are reset on every call because the dialog is reused and would otherwise keep
		// the last choice.
		onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
		offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		
		LinearLayout onlineBox = (LinearLayout) itemCheckDialogView.findViewById(R.id.online);
		onlineBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// checkType comes from the tag of the box that was tapped, so each layout box must
				// carry a String tag. A non-String tag fails the cast.
				checkType = (String) v.getTag();
								
				ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		LinearLayout offlineBox = (LinearLayout) itemCheckDialogView.findViewById(R.id.offline);
		offlineBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				checkType = (String) v.getTag();
				
				ImageView offlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.offlineIcon);
				offlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
				ImageView onlineIcon = (ImageView) itemCheckDialogView.findViewById(R.id.onlineIcon);
				onlineIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		});

		TextView privateSubmit = (TextView) itemCheckDialogView.findViewById(R.id.privateSubmitCheck);
		// The submit buttons carry the payload in their tag for rootActivityListener to read.
		privateSubmit.setTag(data);
		privateSubmit.setOnClickListener(rootActivityListener);
		
		TextView publicSubmit = (TextView) itemCheckDialogView.findViewById(R.id.publicSubmitCheck);
		publicSubmit.setTag(data);
		publicSubmit.setOnClickListener(rootActivityListener);
		
		TextView closeBtn = (TextView) itemCheckDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				itemCheckDialogView.cancel();
			}
		});
			
		if (!itemCheckDialogView.isShowing()) {
			itemCheckDialogView.show();
		}
	}
	
	/**
	 * Shows offer actions for a "seller" or "buyer" role. Any other or missing role inflates no
	 * layout, and no listeners are bound.
	 */
	protected void popupOfferOptDialog(JSONObject data) {
		String role = null;
		try {
			role = data.getString("role");
		} catch(Exception e) {}
		
		// The layout is picked from the role of the first call only. A later call with a different
		// role reuses the first layout, so the findViewById calls below can return null. The catch
		// then swallows that, and the dialog shows without bindings.
		if (offerOptDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = null;
			if ("seller".equals(role)) {
				boxView = inflater.inflate(R.layout.offer_seller_opts_box, null);
			} else if ("buyer".equals(role)) {
				boxView = inflater.inflate(R.layout.offer_buyer_opts_box, null);
			}				
			offerOptDialogView = new TransparentDialog(context, boxView);
		}
		
		// A missing "id", "item_id", "status" or "reply_note" key throws here. The catch skips all
		// bindings, but the dialog is still shown.
		try {
			final String offerId = data.getString("id");
			data.getString("item_id");
			final String status = data.getString("status");
			final String note = data.getString("reply_note");
			if ("seller".equals(role)) {				
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.agreeBox == v.getId()) {
							try {
								// The chosen status is stored back into data, and submit checks
								// for it there. Because data persists across reopens with the same
								// object, an earlier choice stays valid.
								data.put("new_status", v.getTag());
							} catch (Exception e) {}
							
							LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
							agreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
							
							LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
							disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
						} else if (R.id.disagreeBox == v.getId()) {
							try {
								data.put("new_status", v.getTag());
							} catch (Exception e) {}
							
							LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
							agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
							((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
							
							LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
							disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
							((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
						} else if (R.id.submitBtn == v.getId()) {
							// Submitting without tapping agree or disagree only shows a toast.
							// Nothing is sent.
							if (!data.has("new_status")) {
								Toast.makeText(TabActivityBase.this, getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
								return;
							}
							
							String newStatus = null;
							try {
								newStatus = data.getString("new_status");
							} catch (Exception e) {}
							
							EditText msgBox = (EditText) offerOptDialogView.findViewById(R.id.msgInp);
							msgBox.getText().toString().trim();				
							
							UpdateOfferThread th = new UpdateOfferThread();
							th.setOfferId(offerId);
							th.setNewStatus(newStatus);
							th.start();
							offerOptDialogView.cancel();											
						} else if(R.id.closePopup == v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				TextView submitNote = (TextView) offerOptDialogView.findViewById(R.id.submitNote);
				// The note line is visible only when the offer already has status 1 or 2, which
				// are the states the agree and disagree boxes highlight below.
				if (Utils.toIntValue(status) == 1 || Utils.toIntValue(status) == 2) {
					submitNote.setVisibility(View.VISIBLE);
				} else {
					submitNote.setVisibility(View.GONE);
				}
				
				LinearLayout agreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.agreeBox);
				agreeBox.setOnClickListener(optListener);
				// Highlights the current answer: status 1 marks agree and status 2 marks disagree.
				// Any other value leaves both grey.
				if (Utils.toIntValue(status) == 1) {
					agreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				} else {
					agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView) agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
				}
				
				LinearLayout disagreeBox = (LinearLayout) offerOptDialogView.findViewById(R.id.disagreeBox);
				disagreeBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 2) {
					disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
					((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
				} else {
					disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
					((TextView) disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
				}

				EditText msgBox = (EditText) offerOptDialogView.findViewById(R.id.msgInp);
				if (Utils.isNullOrEmpty(note)) {
					msgBox.setText("");
				} else {
					msgBox.setText(note);
				}
				
				TextView submitBtn = (TextView) offerOptDialogView.findViewById(R.id.submitBtn);
				submitBtn.setOnClickListener(optListener);
				
				TextView closeBtn = (TextView) offerOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			} else if ("buyer".equals(role)) {
				// Buyer actions: cancel sends the box's tag as the new status, lock starts a lock
				// request, and continue reopens the offer dialog with the same data.
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateOfferThread th = new UpdateOfferThread();
							th.setOfferId(offerId);
							th.setNewStatus(newStatus);
							th.start();
							offerOptDialogView.cancel();
						} else if (R.id.optLockBox == v.getId()) {
							
							LockOfferThread th = new LockOfferThread();
							th.setOfferId(offerId);
							th.start();
							offerOptDialogView.cancel();
						} else if (R.id.optContinueBox == v.getId()) {
							// This dialog is cancelled before the next popup opens, so only one
							// sheet is visible at a time.
							offerOptDialogView.cancel();
							
							popupItemOfferDialog(data);
						} else if (R.id.closePopup == v.getId()) {
							offerOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optCancelBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				// Cancel shows only for status 0, and lock only for status "1". Lock compares the
				// raw string, so a value like "01" hides it even though toIntValue would read it
				// as 1.
				if (Utils.toIntValue(status) == 0) {
					optCancelBox.setVisibility(View.VISIBLE);
				} else {
					optCancelBox.setVisibility(View.GONE);
				}
				
				RelativeLayout optLockBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optLockBox);
				optLockBox.setOnClickListener(optListener);
				if ("1".equals(status)) {
					optLockBox.setVisibility(View.VISIBLE);
				} else {
					optLockBox.setVisibility(View.GONE);
				}
				
				RelativeLayout optContinueBox = (RelativeLayout) offerOptDialogView.findViewById(R.id.optContinueBox);
				optContinueBox.setOnClickListener(optListener);
				
				TextView closeBtn = (TextView) offerOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			}
		} catch (Exception e) {}
		
		if (!offerOptDialogView.isShowing()) {
			offerOptDialogView.show();
		}
	}
	
	/**
	 * Shows check actions. "buyer" and "broker" share one layout, and other roles inflate nothing.
	 * As with offers, the first call's role fixes the layout for the life of the activity.
	 */
	protected void popupCheckOptDialog(JSONObject data) {
		String role = null;
		try {
			role = data.getString("role");
		} catch(Exception e) {}
		
		if (checkOptDialogView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View boxView = null;
			if ("seller".equals(role)) {
				boxView = inflater.inflate(R.layout.check_seller_opts_box, null);
			} else if ("buyer".equals(role) || "broker".equals(role)) {
				boxView = inflater.inflate(R.layout.check_buyer_opts_box, null);
			}				
			checkOptDialogView = new TransparentDialog(context, boxView);
		}
		
		try {
			final String checkId = data.getString("id");
			data.getString("item_id");
			// The null test is only reached after data.getString has already been called on data,
			// so it never changes the outcome.
			final String status = (data != null) ? data.getString("status") : "";
			if ("seller".equals(role)) {	
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optSendBox == v.getId()) {							
							Bundle bundle = new Bundle();									
							bundle.putString("check_id", checkId);					
							// Opens the material sender with the check id. The dialog is closed
							// after the launch.
							Intent intent = new Intent(TabActivityBase.this, SendMaterialActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							checkOptDialogView.cancel();
						} else if (R.id.optWaitBox == v.getId() || R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							checkOptDialogView.cancel();
						} else if (R.id.closePopup == v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optSendBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optSendBox);
				optSendBox.setOnClickListener(optListener);
									
				RelativeLayout optWaitBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optWaitBox);
				optWaitBox.setOnClickListener(optListener);
				// For a seller, wait shows only at status 0, and cancel shows at status 0 or 1.
				if (Utils.toIntValue(status) != 0) {
					optWaitBox.setVisibility(View.GONE);
				} else {
					optWaitBox.setVisibility(View.VISIBLE);
				}

				RelativeLayout optCancelBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) == 0
						|| Utils.toIntValue(status) == 1) {
					optCancelBox.setVisibility(View.VISIBLE);
				} else {
					optCancelBox.setVisibility(View.GONE);
				}

				TextView closeBtn = (TextView) checkOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			} else if ("buyer".equals(role) || "broker".equals(role)) {
				View.OnClickListener optListener = new View.OnClickListener() {
					public void onClick(View v) {
						if (R.id.optCancelBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							checkOptDialogView.cancel();
						} else if (R.id.optReviewBox == v.getId()) {
							String newStatus = (String) v.getTag();
							
							UpdateCheckThread th = new UpdateCheckThread();
							th.setCheckId(checkId);
							th.setNewStatus(newStatus);
							th.start();
							
							// The review popup opens right after the status-update thread starts,
							// and does not wait for the update's response.
							popupCheckReviewOptDialog(data);
							checkOptDialogView.cancel();
						} else if (R.id.optBuyBox == v.getId()) {
							checkOptDialogView.cancel();
							goToProduct(data);
						} else if (R.id.closePopup == v.getId()) {
							checkOptDialogView.cancel();
						}
					}
				};
				
				RelativeLayout optCancelBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optCancelBox);
				optCancelBox.setOnClickListener(optListener);
				// For a buyer or broker, cancel is hidden at status 3 or 4. Review shows only at
				// status 1 to 3, and buy only when status is exactly "3".
				if (Utils.toIntValue(status) == 3
						|| Utils.toIntValue(status) == 4) {
					optCancelBox.setVisibility(View.GONE);
				} else {
					optCancelBox.setVisibility(View.VISIBLE);
				}

				RelativeLayout optReviewBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optReviewBox);
				optReviewBox.setOnClickListener(optListener);
				if (Utils.toIntValue(status) != 1
						&& Utils.toIntValue(status) != 2
						&& Utils.toIntValue(status) != 3) {
					optReviewBox.setVisibility(View.GONE);
				} else {
					optReviewBox.setVisibility(View.VISIBLE);
				}				

				RelativeLayout optBuyBox = (RelativeLayout) checkOptDialogView.findViewById(R.id.optBuyBox);
				optBuyBox.setOnClickListener(optListener);
				if ("3".equals(status)) {
					optBuyBox.setVisibility(View.VISIBLE);
				} else {
					optBuyBox.setVisibility(View.GONE);
				}

				TextView closeBtn = (TextView) checkOptDialogView.findViewById(R.id.closePopup);
				closeBtn.setOnClickListener(optListener);
			}
		} catch (Exception e) {}
		
		if (!checkOptDialogView.isShowing()) {
			checkOptDialogView.show();
		}
	}

	/**
	 * Sends a check status change off the UI thread. The result is posted to
	 * updateCheckRespHandler. Setters must be called before start(), because run() reads the
	 * fields only once.
	 */
	class UpdateCheckThread extends Thread {
		private String checkId = null;
		private String newStatus = null;
		private String review = null;
				
		public void setCheckId(String itemId) {
			checkId = itemId;
		}
		
		public void setNewStatus(String status) {
			newStatus = status;
		}
		
		public void setReview(String review) {
			this.review = review;
		}
		
		@Override
		public void run() {
 			Map<String, String> params = new HashMap<String, String>();
 			params.put("check_id", checkId);
 			// Review is never set on the paths shown, so "note" is put with a null value.
 			params.put("note", review);
 			params.put("new_status", newStatus);
 			
 			// updateCheckData fills msg synchronously, and only then is it handed to the handler.
 			Message msg = new Message();
 			updateCheckData(msg, params);
	        updateCheckRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends an offer status change off the UI thread. The result goes to updateOfferRespHandler.
	 */
	class UpdateOfferThread extends Thread {
		private String offerId = null;
		private String newStatus = null;
		
		public void setOfferId(String itemId) {
			offerId = itemId;
		}
		
		public void setNewStatus(String status) {
			newStatus = status;
		}
		
		@Override
		public void run() {
 			Map<String, String> params = new HashMap<String, String>();
 			params.put("offer_id", offerId);
 			params.put("new_status", newStatus);
 			
 			Message msg = new Message();
 			updateOfferData(msg, params);
	        updateOfferRespHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests an offer lock off the UI thread. Only the offer id is sent, and the result goes to
	 * lockOfferRespHandler.
	 */
	class LockOfferThread extends Thread {
		private String offerId = null;		
		
		public void setOfferId(String itemId) {
			offerId = itemId;
		}
		
		@Override
		public void run() {
 			Map<String, String> params = new HashMap<String, String>();
 			params.put("offer_id", offerId);
 			
 			Message msg = new Message();
 			lockOfferData(msg, params);
	        lockOfferRespHandler.sendMessage(msg);
		}
	}
}
