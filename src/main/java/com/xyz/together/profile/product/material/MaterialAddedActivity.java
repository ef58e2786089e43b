/*
 * Collects a title and an optional description for a new album and posts them with a product id
 * and an items string to the add-album endpoint. onCreate reads the pro_id and items extras, binds
 * the inputs and buttons, and creates postHandler. The new button runs save, which validates the
 * input, starts saveData's worker thread and shows a progress dialog. pushData posts the form and
 * wraps the response, then postHandler closes the dialog and either finishes the screen or reports
 * the failure. The close and quit buttons finish the screen without saving.
 */
package com.xyz.together.profile.product.material;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class MaterialAddedActivity extends ActivityBase {
	private final Context context = this;
	
	private RelativeLayout closeBtnBoxView;
	private EditText titleInpView;
	private EditText descInpView;
	private TextView newBtnView;
	private TextView quitBtnView;

	
	private Handler postHandler;
	public Dialog progressDialog;
	/**
	 * Start at 0 and empty, and are replaced from the pro_id and items extras when an intent is
	 * present.
	 */
	private long proId=0;
	private String items="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_added);
        
    	Intent preIntent = getIntent();
    	if (preIntent != null) {
    		proId = Utils.toLongValue(preIntent.getStringExtra("pro_id"), 0);
    		items=Utils.toStringValue(preIntent.getStringExtra("items"), "");
    	}
    	
    	closeBtnBoxView = (RelativeLayout)this.findViewById(R.id.closeBtnBox);
    	closeBtnBoxView.setOnClickListener(activityListener);
    	
    	
    	bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
    	bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
    	shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
    	// The ads close button goes to rootActivityListener, not to this class's listener.
    	shutAdsBtnView.setOnClickListener(rootActivityListener);	
    	
    	
    	titleInpView = (EditText)this.findViewById(R.id.titleInp);
    	descInpView = (EditText)this.findViewById(R.id.descInp);

    	
    	newBtnView = (TextView)this.findViewById(R.id.newBtn);
        newBtnView.setOnClickListener(activityListener);
        quitBtnView = (TextView)this.findViewById(R.id.quitBtn);
        quitBtnView.setOnClickListener(activityListener);
    	

		// Runs on the main thread after each post; progressDialog is cancelled only if it exists
		// and is showing, since it is assigned after the worker thread starts.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
    				if (progressDialog!=null&&progressDialog.isShowing()) {
						progressDialog.cancel();
					}				
					Bundle bundle=msg.getData();
					int ret = msg.what;
					if (ret == LesConst.YES) {
						Toast.makeText(MaterialAddedActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();		
						goToNextPage();
			    	} else {
						// A failed response with a non-empty LOGGED_IN value opens the login
						// window and returns without any toast.
						if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {   		

							popupLoginWindow(null);
							return;
						}
						// A server error text is shown as is; without one the generic connection
						// message is used.
						String errMsg = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(MaterialAddedActivity.this, errMsg, Toast.LENGTH_SHORT).show();	
			    		}else {
							Toast.makeText(MaterialAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
			    		}
			    	}
				} catch (Exception e) {
					Toast.makeText(MaterialAddedActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
    }
    
    /**
     * Title is required and limited to 50 characters after trimming, and desc to 100; for example,
     * a 51-character title is rejected and focus returns to the title field.
     */
    private void save() {
		String title = titleInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(this, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return;
		}
		
		if (title.length()>50) {
			Toast.makeText(this, getResources().getString(R.string.V000013)+"50"+getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return;
		}
		
		String desc = descInpView.getText().toString().trim();
		if (desc.length()>100) {
			Toast.makeText(this, getResources().getString(R.string.V000018)+"100"+getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();		
			descInpView.requestFocus();
			return;
		}
		
		// Starts the request before the progress dialog exists, so postHandler's null check covers
		// a response that arrives first.
		saveData();
		
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
	    progressDialog.show();
	}


    
    private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.closeBtnBox==v.getId() ||R.id.quitBtn==v.getId()) {
				goToNextPage();		
			} else if (R.id.newBtn==v.getId()) {
				save();	
			}
		}
    };

    

    
	/**
	 * The message is sent even when pushData caught an exception, in which case it carries no
	 * wrapped result.
	 */
	private void saveData() {	
		new Thread(){
			@Override
			public void run() {
				Message msg=new Message();
				pushData(msg);
				postHandler.sendMessage(msg);
			}
		}.start();
	}
    

    
    private void pushData(Message msg) {
		// Re-reads and trims the inputs on the worker thread rather than receiving the values save
		// validated.
		String title = titleInpView.getText().toString().trim();
		String desc = descInpView.getText().toString().trim();
		
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("pro_id", ""+proId);
		postData.put("title", title);
		postData.put("desc", desc);
		postData.put("items", items);

		try {
			String res = (new RequestWS()).request(context, postData, LesConst.WEB_SERVICE_ROOT+"/profile/materials/addalbum");
			MsgWrapper.wrap(res, msg);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Leaving the form only finishes this activity.
	 */
	private void goToNextPage() {
		finish();
	}

}
