/*
 * Lets a signed-in user set a new password. onCreate binds the back and submit controls and builds
 * postHandler. A submit click checks the password format and that both entries match, then
 * resetPass starts a worker thread that posts the password to the server's resetpass endpoint. The
 * worker wraps the raw response into a Message through MsgWrapper and sends it to postHandler,
 * which shows success and closes the screen, sends the user to the login screen, or shows an error
 * toast.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 功能：重设密码
 *
 */
public class PassActivity extends ActivityBase {

    /**
     * Kept so the worker thread in resetPass can hand the activity to RequestWS.
     */
    private final Context context = this;
    
    private ImageView backBtnView;
    private TextView submitBtnView;

    private EditText passInpView;
    private EditText repassInpView;

	/**
	 * Receives the single result message from the resetPass worker; it is assigned in onCreate, so
	 * it exists before any submit click can start a worker.
	 */
	private Handler postHandler;
    
    @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
 		setContentView(R.layout.activity_profile_pass);
 		
 		backBtnView = (ImageView)findViewById(R.id.backBtn);
 		backBtnView.setOnClickListener(activityListener);
 		
 		submitBtnView = (TextView)findViewById(R.id.submit);
 		submitBtnView.setOnClickListener(activityListener);
 		
 		passInpView = (EditText)findViewById(R.id.passInp);
 		repassInpView = (EditText)findViewById(R.id.repassInp);
 		
 		postHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try{
		        	int responseCode = msg.what;
		        	Bundle data = msg.getData();
		        	
	 	        	// msg.what carries the result code set by MsgWrapper; only LesConst.YES counts
	 	        	// as success, and every other code falls through to the checks below.
	 	        	if(responseCode == LesConst.YES){
	    				 Toast.makeText(PassActivity.this, getString(R.string.pass_setted), Toast.LENGTH_SHORT).show();
	    				 back();
		        	}else{
		        		// 未登录！
		        		String loginStr = data.getString(LesConst.LOGGED_IN);
		        		
		        		// Checks run in a fixed order: login, then 404, then 500, then a generic
		        		// connection message. The first non-empty value shows its message and
		        		// returns, so a response with both a login flag and an error only opens
		        		// the login screen.
		        		if(!Utils.isNullOrEmpty(loginStr)){
		        			Bundle bundle = new Bundle();
		        			bundle.putString("tip", getString(R.string.not_login_tip));
		        			Intent loginTent = new Intent(PassActivity.this, LoginActivity.class);
		        			loginTent.putExtras(bundle);
		        			startActivity(loginTent);
		        			return;
		        		}
		        		
		        		String _404 = data.getString(LesConst.ERROR_404);
		        		if(!Utils.isNullOrEmpty(_404)){
		        			Toast.makeText(PassActivity.this, _404, Toast.LENGTH_SHORT).show();
		        			return;
		        		}
		        		
		        		String _500 = data.getString(LesConst.ERROR_500);
		        		if(!Utils.isNullOrEmpty(_500)){
		        			Toast.makeText(PassActivity.this, _500, Toast.LENGTH_SHORT).show();
		        			return;
		        		}
		        		
		        		Toast.makeText(PassActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        	}
	             }catch(Exception e){
	            	 // Any exception while reading the message ends in a data-not-loaded toast
	            	 // instead of propagating out of the handler.
	            	 Toast.makeText(PassActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	             }
			}
 		};
     }
    
	View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {  
        	// top
        	if(R.id.backBtn == v.getId()){
        		back();
        	}else if(R.id.submit == v.getId()){
        		String pass = passInpView.getText().toString();
        		String repass = repassInpView.getText().toString();
        		
        		// Format is checked before the match test, so an invalid first entry reports the
        		// format rule even when the two entries also differ.
        		if(!Utils.validatePassword(pass)){
        			Toast.makeText(PassActivity.this, getString(R.string.pass_input_tip), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		if(!pass.equals(repass)){
        			Toast.makeText(PassActivity.this, getString(R.string.pass_not_the_same), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
        		// Reached only when both checks pass; the fields are read again on each click, so
        		// nothing is kept between attempts.
        		resetPass(pass);
        	}
         }
	};
    
    private void resetPass(String newPass){
    	try{
    		// Local thread class that holds the password in its own field; each valid submit
    		// starts a new one, so repeated clicks send repeated requests.
    		class ObtainData extends Thread{
            	private String newPass;
            	
            	ObtainData(String newPass){
            		this.newPass = newPass;
            	}
            	
        		@Override
                public void run() {
        			// The looper is quit after the message is sent, so Looper.loop() below returns
        			// and the thread ends.
        			Looper.prepare();
        			String resp;
        			Map<String, String> params= new HashMap<String, String>();
        			params.put("pass", newPass);
        			// Blocking network call made off the UI thread; the only parameter sent is the
        			// new password under the key "pass".
        			resp = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/resetpass");
        			
        			Message msg = new Message();
        			// MsgWrapper fills what and the data bundle from the response text, and the
        			// handler then reads both.
        			MsgWrapper.wrap(resp, msg);
        			
        			postHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }
    		
    	    new ObtainData(newPass).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
