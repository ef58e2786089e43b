package com.xyz.together.base;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.profile.product.material.SendMaterialActivity;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ListActivityBase extends ListActivity {
    /**
     * Keeps the activity itself as the Context for inflating layouts and building the dialogs.
     */
    private final Context context = this;
    
    protected TransparentDialog offerOptDialogView;
    protected TransparentDialog checkOptDialogView;
    protected TransparentDialog checkReviewOptDialogView;
    protected String reviewType;
    
    /**
     * Sends a lock request for one offer off the UI thread and posts the filled Message to
     * lockOfferRespHandler.
     */
    class LockOfferThread extends Thread {
    	private String offerId = null;
    	
    	public void setOfferId(final String v) {
    		this.offerId = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("offer_id", offerId);
    		
    		Message tMsg = new Message();
    		lockOfferData(tMsg, paramMap);
    		
    		lockOfferRespHandler.sendMessage(tMsg);
    	}
    };

    /**
     * Sends a new status for one offer in the background; set offerId and newStatus before start,
     * because run reads them only once.
     */
    class UpdateOfferThread extends Thread {
    	private String offerId = null;
    	private String newStatus = null;
    	
    	public void setOfferId(final String v) {
    		this.offerId = v;
    	}
    	
    	public void setNewStatus(final String v) {
    		this.newStatus = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("offer_id", offerId);
    		paramMap.put("item_status", newStatus);
    		
    		Message tMsg = new Message();
    		updateOfferData(tMsg, paramMap);
    		
    		updateOfferRespHandler.sendMessage(tMsg);
    	}
    };

    /**
     * Sends a check status change together with an optional note; unset fields go into the
     * parameter map as null values.
     */
    class UpdateCheckThread extends Thread {
    	private String checkId = null;
    	private String newStatus = null;
    	private String review = null;
    	
    	public void setCheckId(final String v) {
    		this.checkId = v;
    	}
    	
    	public void setNewStatus(final String v) {
    		this.newStatus = v;
    	}
    	
    	public void setReview(final String v) {
    		this.review = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("check_id", checkId);
    		paramMap.put("note", review);
    		paramMap.put("item_status", newStatus);
    		
    		Message tMsg = new Message();
    		updateCheckData(tMsg, paramMap);
    		
    		updateCheckRespHandler.sendMessage(tMsg);
    	}
    };

    /**
     * Submits a rating and review text for a check in the background and reports the result
     * through addCheckReviewRespHandler.
     */
    class AddCheckReviewThread extends Thread {
    	private String checkId = null;
    	private String reviewType = null;
    	private String review = null;
    	
    	public void setCheckId(final String v) {
    		this.checkId = v;
    	}
    	
    	public void setReviewType(final String v) {
    		this.reviewType = v;
    	}
    	
    	public void setReview(final String v) {
    		this.review = v;
    	}
    	
    	public void run() {
    		Map<String, String> paramMap = new HashMap<String, String>();
    		paramMap.put("check_id", checkId);
    		paramMap.put("note", review);
    		paramMap.put("review_type", reviewType);
    		
    		Message tMsg = new Message();
    		addCheckReviewData(tMsg, paramMap);
    		
    		addCheckReviewRespHandler.sendMessage(tMsg);
    	}
    };

	/**
	 * Shows the offer action dialog for one list item; the item's "role" field ("seller" or
	 * "buyer") picks both the layout and the set of actions wired up.
	 */
	protected void popupOfferOptDialog(final JSONObject itemObj) {
		String userRole = null;
		
        try {
            userRole = itemObj.getString("role");
        } catch(Exception e) {}
        
        // The dialog is built once and reused; later calls only rebind listeners and refresh the
        // state of views already inflated.
        if(offerOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            
            if("seller".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.offer_seller_opts_box, null);
            } else if("buyer".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.offer_buyer_opts_box, null);
            }
        	
        	offerOptDialogView = new TransparentDialog(context, view);
        }
        
        // Any missing key among "id", "status" or "reply_note" throws and skips all listener
        // binding, but the dialog is still shown below.
        try {
	        final String offerId = itemObj.getString("id");
	        // The product object may be absent; in that case a null is passed on to
	        // popupItemOfferDialog when continuing.
	        final JSONObject itemObjFinal = itemObj.has("product") ? itemObj.getJSONObject("product") : null;
	        final String offerStatus = itemObj.getString("status");
        	String replyNote = itemObj.getString("reply_note");
        	
        	if("seller".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(R.id.agreeBox==v.getId()) {
                    		// The chosen reply status is stored on the item JSON itself, so it
                    		// persists on that object across later openings of the dialog.
                    		try {itemObj.put("new_status", v.getTag());} catch(Exception e) {}
                    		LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
        			        agreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			        ((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        			        
        			        LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
        			        disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        ((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                    	} else if(R.id.disagreeBox==v.getId()) {
                    		try {itemObj.put("new_status", v.getTag());} catch(Exception e) {}
                    		LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
        			        agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        ((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                    		
        			        LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
        			        disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			        ((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                    	} else if(R.id.submitBtn==v.getId()){
                    		// Submit is refused until the seller has tapped agree or disagree at
                    		// least once on this item, because the status comes from the tapped
                    		// box's tag.
                    		if(!itemObj.has("new_status")) {
                    			Toast.makeText(ListActivityBase.this, getResources().getString(R.string.reply_status_needed), Toast.LENGTH_SHORT).show();
                    			return;
                    		}
                    		
                    		String newStatus = null;
                    		try {newStatus = itemObj.getString("new_status");} catch(Exception e) {}
                            ((EditText)offerOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
                            
                            // The offer update runs off the UI thread; its result comes back
                            // through updateOfferRespHandler as a Message.
                            UpdateOfferThread updateOfferThread = new UpdateOfferThread();
                            updateOfferThread.setOfferId(offerId);
                            updateOfferThread.setNewStatus(newStatus);
                            updateOfferThread.start();
                            
                            // The dialog closes right after the thread starts, without waiting for
                            // the server reply.
                            offerOptDialogView.cancel();
                    	} else if(R.id.closePopup==v.getId()){
                    		offerOptDialogView.cancel();
                    	}
                    }
                };
                
                TextView submitNote = (TextView)offerOptDialogView.findViewById(R.id.submitNote);
                // The submit note appears only when the offer already carries status 1 or 2, that
                // is, when a reply has already been given.
                if(Utils.toIntValue(offerStatus)==1 || Utils.toIntValue(offerStatus)==2) {
                	submitNote.setVisibility(View.VISIBLE);
                } else {
                	submitNote.setVisibility(View.GONE);
                }
                
                LinearLayout agreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.agreeBox);
                agreeBox.setOnClickListener(listener);
                // Status 1 pre-highlights the agree box and status 2 pre-highlights the disagree
                // box; any other status leaves both unhighlighted.
                if(Utils.toIntValue(offerStatus)==1) {
                	agreeBox.setBackgroundResource(R.drawable.border_black_radius);
                	((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        		} else {
        			agreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			((TextView)agreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        		}
                
                LinearLayout disagreeBox = (LinearLayout)offerOptDialogView.findViewById(R.id.disagreeBox);
                disagreeBox.setOnClickListener(listener);
                if(Utils.toIntValue(offerStatus)==2) {
                	disagreeBox.setBackgroundResource(R.drawable.border_black_radius);
        			((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
        		} else {
        			disagreeBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			((TextView)disagreeBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        		}

                EditText msgInp = (EditText)offerOptDialogView.findViewById(R.id.msgInp);
                // The text field is always overwritten, so text typed for a previous item never
                // carries over into the reused dialog.
                if(Utils.isNullOrEmpty(replyNote)) {
                	msgInp.setText("");
                } else {
                	msgInp.setText(replyNote);
                }
                
                TextView submitBtn = (TextView)offerOptDialogView.findViewById(R.id.submitBtn);
                submitBtn.setOnClickListener(listener);

                TextView closePopup = (TextView)offerOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	} else if ("buyer".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// The buyer's cancel action sends the status held in the view's tag
                    	// instead of a value fixed in code.
                    	if(R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateOfferThread updateOfferThread = new UpdateOfferThread();
                            updateOfferThread.setOfferId(offerId);
                            updateOfferThread.setNewStatus(newStatus);
                            updateOfferThread.start();
                            
                            offerOptDialogView.cancel();
                    	} else if(R.id.optLockBox==v.getId()) {
                    		// Locking goes through its own request and handler, separate from
                    		// status updates.
                    		LockOfferThread lockOfferThread = new LockOfferThread();
                    		lockOfferThread.setOfferId(offerId);
                            lockOfferThread.start();
                            
                            offerOptDialogView.cancel();
                    	} else if(R.id.optContinueBox==v.getId()) {
                    		// The dialog is cancelled before the item offer dialog opens, so the
                    		// two never stay on screen together.
                    		offerOptDialogView.cancel();
                    		popupItemOfferDialog(itemObjFinal);
                    	} else if(R.id.closePopup==v.getId()){
                    		offerOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optCancelBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                // Cancel is offered only while the offer status is 0.
                if(Utils.toIntValue(offerStatus)==0) {
                	optCancelBox.setVisibility(View.VISIBLE);
                } else {
                	optCancelBox.setVisibility(View.GONE);
                }

                RelativeLayout optLockBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optLockBox);
                optLockBox.setOnClickListener(listener);
                // Lock is compared as the string "1", not via toIntValue, so a status such as " 1"
                // or "01" hides it here.
                if("1".equals(offerStatus)) {
                	optLockBox.setVisibility(View.VISIBLE);
                } else {
                	optLockBox.setVisibility(View.GONE);
                }

                RelativeLayout optContinueBox = (RelativeLayout)offerOptDialogView.findViewById(R.id.optContinueBox);
                optContinueBox.setOnClickListener(listener);

                TextView closePopup = (TextView)offerOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	}
        } catch(Exception e) {}
        
        // The show guard prevents calling show again while the dialog is already on screen, since
        // the same instance is reused.
        if(!offerOptDialogView.isShowing()) {
			offerOptDialogView.show();
		}
	}
    
	/**
	 * Shows the check action dialog; "buyer" and "broker" share the buyer layout and actions,
	 * while "seller" gets its own.
	 */
	protected void popupCheckOptDialog(final JSONObject itemObj) {
		String userRole = null;
		
        try {
            userRole = itemObj.getString("role");
        } catch(Exception e) {}
        
        if(checkOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            
            if("seller".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.check_seller_opts_box, null);
            } else if("buyer".equals(userRole) || "broker".equals(userRole)) {
            	view = layoutInflater.inflate(R.layout.check_buyer_opts_box, null);
            }
        	
            checkOptDialogView = new TransparentDialog(context, view);
        }

        try {
	        final String checkId = itemObj.getString("id");
	        final JSONObject productObj = itemObj.has("product") ? itemObj.getJSONObject("product") : null;
	        // Without a product object the product id passed on is an empty string rather than
	        // null.
	        final String itemId = productObj!=null ? productObj.getString("id") : "";
	        final String checkStatus = itemObj.getString("status");
        
        	if("seller".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Sending material opens SendMaterialActivity with the check id and
                    	// product id in the extras bundle.
                    	if(R.id.optSendBox==v.getId()) {
                    		Bundle bundle = new Bundle();
                            
                            bundle.putString("check_id", checkId);
                            bundle.putString(LesConst.PRODUCT_ID, itemId);
                            
                            Intent intent = new Intent(ListActivityBase.this, SendMaterialActivity.class);
                            intent.putExtras(bundle);
                            
                            startActivity(intent);
                            checkOptDialogView.cancel();
                    	} else if(R.id.optWaitBox==v.getId() || R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            checkOptDialogView.cancel();
                    	} else if(R.id.closePopup==v.getId()){
                    		checkOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optSendBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optSendBox);
                optSendBox.setOnClickListener(listener);

                RelativeLayout optWaitBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optWaitBox);
                optWaitBox.setOnClickListener(listener);
                // Wait is offered only at status 0, while cancel is offered at status 0 or 1.
                if(Utils.toIntValue(checkStatus)==0) {
                	optWaitBox.setVisibility(View.VISIBLE);
                } else {
                	optWaitBox.setVisibility(View.GONE);
                }

                RelativeLayout optCancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                if(Utils.toIntValue(checkStatus)==0 || Utils.toIntValue(checkStatus)==1) {
                	optCancelBox.setVisibility(View.VISIBLE);
                } else {
                	optCancelBox.setVisibility(View.GONE);
                }

                TextView closePopup = (TextView)checkOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	} else if ("buyer".equals(userRole) || "broker".equals(userRole)) {
        		View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(R.id.optCancelBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            checkOptDialogView.cancel();
                    	} else if(R.id.optReviewBox==v.getId()) {
                    		String newStatus = (String)v.getTag();
                    		
                            UpdateCheckThread updateCheckThread = new UpdateCheckThread();
                            updateCheckThread.setCheckId(checkId);
                            updateCheckThread.setNewStatus(newStatus);
                            updateCheckThread.start();
                            
                            popupCheckReviewOptDialog(itemObj);
                            checkOptDialogView.cancel();
                    	} else if(R.id.optBuyBox==v.getId()) {
                    		checkOptDialogView.cancel();
                    		goToProduct(itemObj);
                    	} else if(R.id.closePopup==v.getId()){
                    		checkOptDialogView.cancel();
                    	}
                    }
                };
                
                RelativeLayout optCancelBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optCancelBox);
                optCancelBox.setOnClickListener(listener);
                // For buyers and brokers cancel is hidden only at status 3 or 4, so every other
                // status, including unknown ones, shows it.
                if (Utils.toIntValue(checkStatus) == 3 || Utils.toIntValue(checkStatus) == 4) {
                	optCancelBox.setVisibility(View.GONE);
                } else {
                	optCancelBox.setVisibility(View.VISIBLE);
                }
                
                RelativeLayout optReviewBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optReviewBox);
                optReviewBox.setOnClickListener(listener);
                // Review is offered at statuses 1, 2 and 3.
                if(Utils.toIntValue(checkStatus)==1 || Utils.toIntValue(checkStatus)==2 || Utils.toIntValue(checkStatus)==3) {
                	optReviewBox.setVisibility(View.VISIBLE);
                } else {
                	optReviewBox.setVisibility(View.GONE);
                }
                
                RelativeLayout optBuyBox = (RelativeLayout)checkOptDialogView.findViewById(R.id.optBuyBox);
                optBuyBox.setOnClickListener(listener);
                // Buy is compared as the string "3", unlike the numeric checks around it.
                if("3".equals(checkStatus)) {
                	optBuyBox.setVisibility(View.VISIBLE);
                } else {
                	optBuyBox.setVisibility(View.GONE);
                }

                TextView closePopup = (TextView)checkOptDialogView.findViewById(R.id.closePopup);
                closePopup.setOnClickListener(listener);
        	}
        } catch(Exception e) {}
        
        if(!checkOptDialogView.isShowing()) {
			checkOptDialogView.show();
		}
	}
	
	/**
	 * Shows the rating dialog for a check; an existing "item_review" pre-fills the rating and
	 * text.
	 */
	protected void popupCheckReviewOptDialog(final JSONObject itemObj) {
        if(checkReviewOptDialogView==null) {
        	LayoutInflater layoutInflater = LayoutInflater.from(context);
        	View view = layoutInflater.inflate(R.layout.check_buyer_review_box, null);
            checkReviewOptDialogView = new TransparentDialog(context, view);
        }
        
        try {
	        final String checkId = itemObj.getString("id");
	        
        	View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The three rating boxes carry their rating value in the view tag, and that
                	// tag becomes the pending reviewType.
                	if(R.id.veryGoodBox==v.getId() || R.id.goodBox==v.getId() || R.id.notGoodBox==v.getId()) {
                		reviewType = (String)v.getTag();
                		
                		// highlight the chosen rating box, reset the others
                		LinearLayout reviewBoxWrapper = (LinearLayout)checkReviewOptDialogView.findViewById(R.id.reviewsBox);
                		// Every child of reviewsBox is cast to LinearLayout with a TextView first
                		// child; adding a child of another type here would throw a
                		// ClassCastException.
                		int boxNum = reviewBoxWrapper.getChildCount();
                		for(int i=0; i<boxNum; i++) {
                			LinearLayout reviewBox = (LinearLayout)reviewBoxWrapper.getChildAt(i);
                			if(reviewBox.getId() == v.getId()) {
                				reviewBox.setBackgroundResource(R.drawable.border_black_radius);
    				        	((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                			} else {
                				reviewBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
        			        	((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        			        }
                		}
                	} else if(R.id.submitBtn==v.getId()) {
                        String msg = ((EditText)checkReviewOptDialogView.findViewById(R.id.msgInp)).getText().toString().trim();
                        
                        // The review is submitted with whatever reviewType is held at that moment,
                        // which may still be null if no rating was ever chosen or loaded.
                        AddCheckReviewThread addCheckReviewThread = new AddCheckReviewThread();
        		        addCheckReviewThread.setCheckId(checkId);
        		        addCheckReviewThread.setReview(msg);
        		        addCheckReviewThread.setReviewType(reviewType);
        		        addCheckReviewThread.start();
        		        
        		        checkReviewOptDialogView.cancel();
                	} else if(R.id.closePopup==v.getId()){
                		checkReviewOptDialogView.cancel();
                	}
                }
            };
            
            // reviewType is reset on each opening, so a rating left over from an earlier item
            // never leaks into this one.
            reviewType = null;
        	JSONObject itemReviewObj = itemObj.has("item_review") ? itemObj.getJSONObject("item_review") : null;
        	
            TextView submitNote = (TextView)checkReviewOptDialogView.findViewById(R.id.submitNote);
            // The submit note is shown only when a previous review exists.
            if(itemReviewObj==null) {
            	submitNote.setVisibility(View.GONE);
            } else {
            	submitNote.setVisibility(View.VISIBLE);
            }

            String replyNote = null;
            if(itemReviewObj!=null) {
            	// Both "rating" and "review" must be present once item_review exists; a missing
            	// one throws and skips the rest of the binding.
            	reviewType = itemReviewObj.getString("rating");
            	replyNote = itemReviewObj.getString("review");
            }
            
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.veryGoodBox)).setOnClickListener(listener);
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.goodBox)).setOnClickListener(listener);
        	((LinearLayout)checkReviewOptDialogView.findViewById(R.id.notGoodBox)).setOnClickListener(listener);
        	LinearLayout reviewBoxWrapper = (LinearLayout)checkReviewOptDialogView.findViewById(R.id.reviewsBox);
    		int boxNum = reviewBoxWrapper.getChildCount();
    		for(int i=0; i<boxNum; i++) {
    			LinearLayout reviewBox = (LinearLayout)reviewBoxWrapper.getChildAt(i);
    			// The stored rating is matched against each box's tag; getTag is called on the
    			// child, so every box in reviewsBox needs a tag.
    			if(reviewBox.getTag().equals(reviewType)) {
    				reviewBox.setBackgroundResource(R.drawable.border_black_radius);
			        ((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
    			} else {
    				reviewBox.setBackgroundResource(R.drawable.border_lighter_gray_radius);
			        ((TextView)reviewBox.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
			    }
    		}
            
            EditText msgInp = (EditText)checkReviewOptDialogView.findViewById(R.id.msgInp);
            // The text field is cleared when there is no earlier review, so the reused dialog
            // starts empty.
            if(Utils.isNullOrEmpty(replyNote)) {
            	msgInp.setText("");
            } else {
            	msgInp.setText(replyNote);
            }
            
            TextView submitBtn = (TextView)checkReviewOptDialogView.findViewById(R.id.submitBtn);
            submitBtn.setOnClickListener(listener);

            TextView closePopup = (TextView)checkReviewOptDialogView.findViewById(R.id.closePopup);
            closePopup.setOnClickListener(listener);
        } catch(Exception e) {}
        
        if(!checkReviewOptDialogView.isShowing()) {
        	checkReviewOptDialogView.show();
		}
	}
	
    /**
     * Bottom-anchored, full-width dialog with no title bar and a transparent window background, so
     * only the inflated content view is drawn.
     */
    public class TransparentDialog extends Dialog {
        public TransparentDialog(Context ctx, View directV) {
            super(ctx);
            
            // requestWindowFeature must run before setContentView; the platform rejects feature
            // requests once content has been set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(directV);
            
            Window window = getWindow();
            // The transparent background removes the default dialog frame, leaving the layout's
            // own drawables as the only visible chrome.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            
            // A y offset of 0 with bottom gravity places the dialog flush against the bottom edge
            // of the screen.
            wlp.y = 0;
            // Width is set to the full display width in pixels, so on a 1080-pixel-wide screen the
            // dialog spans all 1080 pixels.
            wlp.width = ListActivityBase.this.getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(wlp);
        }
    };

}
