/*
 * Runs a sign-up screen that registers a user either by phone number with an SMS verification code
 * or through an SNS account whose details arrive as intent extras. onCreate reads the extras,
 * wires the views and builds two handlers. sendSms and signUp each post a form on a background
 * thread and pass the wrapped reply to their handler, which updates the UI. Before calling signUp,
 * the submit path may show a storage-permission confirm dialog and then requires the terms
 * checkbox. A shared AppConst.userState flag marks a sign-up in progress, so repeated taps are
 * dropped until postHandler clears it.
 */
package com.xyz.together;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.CountDownTimerUtils;
import com.xyz.utils.Validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpByMobileOrSnsActivity extends ActivityBase
{
	/**
	 * Request code passed with the storage permission request from the confirm dialog.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	
	private Button submitBtn;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private EditText nickNameInpView;
	private EditText mobileInpView;
	private EditText verifyCodeInpView;
	private EditText passInpView;
	private TextView getVerifyCodeView;
	
	private TextView termsLinkView;
	private TextView privacyLinkView;
	
	private Button loginBtnView;
	
	private ImageView pickIconView;
	private ImageView qqBtnView;
	private ImageView weiboBtnView;
	private Button weixinBtnView;
	
	private Handler sendSmsHandler;
	private Handler postHandler;
	
	private final Context context = this;
	
	/**
	 * Terms-and-privacy checkbox state: 0 means unchecked and 1 means checked, toggled by
	 * pickIcon; signUp is reached only when it is 1.
	 */
	int picked = 0;
	
	/**
	 * Sign-up mode from the "type" extra, compared against AppConst.SNS and AppConst.MOBILE to
	 * decide which fields are shown and validated.
	 */
	private String type = null;
	private String nicknameParam = "";
	private String openId = null;
	private String snsType = null;
	private String additionalInfo = null;
	
	private String apiShareTitle = "让价值流动，让生活更美好";
	private String apiShareMsg = "通过让价值流动，让人们的生活变得更加美好。有好搭人，随时随地交换价值。找好物助力，找吃喝玩乐搭子，找学习监督或搭子，上好搭人。";
	
	private boolean respValid = true;
	
	public CommonDialog confirmDialogView;
	/**
	 * Set once the user confirms the storage dialog, so later submits skip the dialog even if
	 * permissions are still not granted.
	 */
	boolean priConfirmed = false;
	@Override
	public void popupConfirmWindow(String tip)
	{
		// A fresh view is inflated on each call, but the dialog is built only when
		// confirmDialogView is null and is reused afterwards.
		View winView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		TextView tipView_t= (TextView)winView.findViewById( R.id.tipText );
		if(!Utils.isNullOrEmpty(tip))
			tipView_t.setText( tip);
		
		TextView actCancel_t = (TextView)winView.findViewById( R.id.actCancel );
		actCancel_t.setText(getString(R.string.later_on));
		actCancel_t.setOnClickListener(confirmListener);
		
		TextView actConfirm_t = (TextView)winView.findViewById( R.id.actConfirm );
		actConfirm_t.setOnClickListener(confirmListener);
		
		if( confirmDialogView== null )
			confirmDialogView = new CommonDialog( context , winView);
		confirmDialogView.show();
	}
	
	/**
	 * Handles the two storage-hint dialog buttons: "later on" continues to sign-up without
	 * permissions, and confirm asks for the permissions.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if(R.id.actCancel == view.getId())
			{
				confirmDialogView.dismiss();
				
				// Declining storage access still requires the terms checkbox before sign-up
				// proceeds.
				if(picked == 0)
				{
					Toast.makeText(context, getString( R.string.terms_n_privacy_pick_tip ), Toast.LENGTH_LONG).show();
					return;
				}
				
				signUp();
			}
			else if(R.id.actConfirm == view.getId())
			{
				confirmDialogView.dismiss();
				priConfirmed = true;
				
				// The confirm path only requests permissions and does not call signUp itself, so
				// the user must press submit again; priConfirmed makes that second press skip the
				// dialog.
				ActivityCompat.requestPermissions(SignUpByMobileOrSnsActivity.this
						, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
				, Manifest.permission.READ_EXTERNAL_STORAGE}
				, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};
	
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			if( R.id.backBtn == view.getId() )
			{
				back();
			}
			else if(R.id.submitBtn == view.getId())
			{
				// checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so the hint
				// appears if either storage permission is missing and the dialog has not been
				// confirmed yet.
				if(	ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0
						|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != 0
						 )
				{
					if(!priConfirmed)
					{
						popupConfirmWindow(context.getResources().getString(R.string.signup_storage_hint));
						return;
					}
				}
			
				if(picked == 0)
				{
					Toast.makeText(context, getString( R.string.terms_n_privacy_pick_tip ), Toast.LENGTH_LONG).show();
					return;
				}
				
				signUp();
			}
			else if(R.id.termsLink == view.getId())
			{
				Uri uri = Uri.parse( getResources().getString( R.string.terms_web_link ) );
				startActivity( new Intent(Intent.ACTION_VIEW,uri) );
			}
			else if(R.id.privacyLink == view.getId())
			{
				Uri uri = Uri.parse( getResources().getString( R.string.privacy_web_link ) );
				startActivity( new Intent(Intent.ACTION_VIEW,uri) );
			}
			else if(R.id.loginBtn == view.getId())
			{
				Intent intent = new Intent(SignUpByMobileOrSnsActivity.this, LoginActivity.class);
				startActivity(intent);
			}
			else if(R.id.pickIcon== view.getId())
			{
				// Toggles between 0 and 1 and swaps the icon to match, e.g. 0 → 1 shows yespicked.
				if(picked == 0)
				{
					picked = 1;
					pickIconView.setImageDrawable( getResources().getDrawable( R.drawable.yespicked));
				}
				else
				{
					picked = 0;
					pickIconView.setImageDrawable( getResources().getDrawable( R.drawable.nopicked));
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_sns_signup);
		
		// The session id is stored as the new user's session before any request is sent.
		String sessionId = Utils.getSessionId();
		AppConst.userState.setSessionId4New(sessionId);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			type = intent.getStringExtra("type");
			nicknameParam = intent.getStringExtra("nickname");
			
			// Blank or missing SNS extras are normalised to null, and signUp later tests openId
			// for emptiness to choose between the phone and SNS-account paths.
			snsType = Utils.toStringValue(intent.getStringExtra("sns_type"), null);
			openId = Utils.toStringValue(intent.getStringExtra("open_id"), null);
			
			additionalInfo = Utils.toStringValue(intent.getStringExtra("additional_info"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(activityListener);
		
		weixinBtnView = (Button) findViewById(R.id.weixinBtn);
		weixinBtnView.setOnClickListener(activityListener);
		qqBtnView = (ImageView) findViewById(R.id.qqBtn);
		qqBtnView.setOnClickListener(activityListener);
		weiboBtnView = (ImageView) findViewById(R.id.weiboBtn);
		weiboBtnView.setOnClickListener(activityListener);
		
		mobileInpView = (EditText) findViewById(R.id.mobileInp);
		getVerifyCodeView = (TextView) findViewById(R.id.getVerifyCode);
		getVerifyCodeView.setOnClickListener(v->{
			String phone = mobileInpView.getText().toString();
			if(Utils.isNullOrEmpty(phone))
			{
				Toast.makeText(context, getString( R.string.mobile_input_hint ), Toast.LENGTH_LONG).show();
				return;
			}
			
			// sendSms repeats the empty-phone check; the countdown below starts right after the
			// thread is launched, without waiting for the server reply.
			sendSms();
			
			//发送验证码倒计时
			CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(context , getVerifyCodeView, 60000, 1000);
			mCountDownTimerUtils.start();
		});
		
		verifyCodeInpView = (EditText) findViewById(R.id.verifyCodeInp);
		nickNameInpView = (EditText) findViewById(R.id.nickNameInp);
		
		
		// In SNS mode the nickname field is shown and prefilled; when an openId is present, the
		// phone and code inputs are hidden, matching signUp, which then skips their checks.
		if(AppConst.SNS.equalsIgnoreCase(type))
		{
			pageTitleView.setText( getString( R.string.sns_signup ) );
			nickNameInpView.setText( nicknameParam == null ? "" : nicknameParam);
			nickNameInpView.setVisibility(View.VISIBLE);
			
			if(!Utils.isNullOrEmpty(openId))
			{
				mobileInpView.setVisibility(View.GONE);
				verifyCodeInpView.setVisibility(View.GONE);
				getVerifyCodeView.setVisibility(View.GONE);
			}
		}

		passInpView = (EditText) findViewById(R.id.passInp);
		termsLinkView = (TextView) findViewById(R.id.termsLink);
		termsLinkView.setOnClickListener(activityListener);
		privacyLinkView = (TextView) findViewById(R.id.privacyLink);
		privacyLinkView.setOnClickListener(activityListener);
		
		loginBtnView = (Button) findViewById(R.id.loginBtn);
		loginBtnView.setOnClickListener(activityListener);
		
		pickIconView = (ImageView) findViewById(R.id.pickIcon);
		pickIconView.setOnClickListener(activityListener);
		
		// Receives the verification-code reply on the handler's thread so it can show toasts.
		sendSmsHandler = new MessageHandler() 
		{
			@Override public void handleMessage(Message hm)
			{
				try
				{
					int what = hm.what;
					Bundle respMsg = hm.getData();
					
					if(what == LesConst.YES)
					{
						// A "resp" value of 1 means the code was sent; any other value, including
						// one that does not parse, shows the failure toast.
						int respInt = Utils.toIntValue( respMsg.getString( "resp" ) );
						if( 1== respInt)
						{
							Toast.makeText(context, getString( R.string.sended ), Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(context, getString( R.string.send_failed ), Toast.LENGTH_LONG).show();
					}
					else
					{
						// On failure, the checks run in priority order: a LOGGED_IN entry opens
						// the login popup, an ERROR_500 entry shows its own text, and anything
						// else falls back to the connection message.
						String loggedIn = respMsg.getString( LesConst.LOGGED_IN );
						if(!Utils.isNullOrEmpty( loggedIn ))
						{
							popupLoginWindow( null );
							return;
						}

						String error500 = respMsg.getString( LesConst.ERROR_500 );
						if(!Utils.isNullOrEmpty( error500 ))
						{
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(context, getResources().getString( R.string.CONN_NOT_AVAILABLE ), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
					Toast.makeText(context, getResources().getString( R.string.DATA_UNLOADED ), Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
		postHandler = new MessageHandler() 
		{
			@Override public void handleMessage(Message hm)
			{
				try
				{
					// The in-progress flag is cleared first, so another sign-up attempt is
					// possible whatever the outcome.
					AppConst.userState.setIsSignUping(false);
					
					int what = hm.what;
					Bundle respMsg = hm.getData();
					
					if(what == LesConst.YES)
					{
						Toast.makeText(context, getResources().getString( R.string.signup_congras ), Toast.LENGTH_SHORT).show();
						
						String userStr = respMsg.getString( "user" );
						if(!Utils.isNullOrEmpty( userStr ))
						{
							// Parse or field errors are swallowed here, so the user still goes to
							// the main tab after a success reply even if local login state was not
							// set.
							try
							{
								JSONObject respObj = new JSONObject(userStr);
								String id = respObj.getString(AppConst.USER_ID);
								String uname = respObj.getString("uname");
								String uphoto = respObj.getString("uphoto");
								int hasuphoto = Utils.toIntValue(respObj.getString("hasuphoto"));
								String uphone = respObj.getString("uphone");
								
								AppConst.userState.setLoggedIn(true, Utils.toLongValue( id ), uname, uphoto, hasuphoto, uphone );
								
								// Increments a counter kept as text in a file, e.g. a stored "2"
								// becomes "3"; unreadable or missing content counts as 0, so it
								// becomes "1".
								Utils.saveFile( "uname.user.together.ini" ,Utils.toIntValue( Utils.readTxtFile("uname.user.together.ini") , 0) + 1+"" );
								Utils.saveFile( "log_uid.together.ini" , id);
							}
							catch(Exception e)
							{
							}
						}
						
						Intent intent = new Intent(SignUpByMobileOrSnsActivity.this, TabMainActivity.class);
						startActivity(intent);
						return;
					}
					else
					{
						// Joins the per-field error messages for phone, verification code and
						// password with no separator; if none are present, the generic connection
						// message is shown instead.
						StringBuffer buffer = new StringBuffer();
						
						String phone = respMsg.getString( LesConst.PHONE );
						
						if(!Utils.isNullOrEmpty( phone ))
							buffer.append( "" ).append( phone );
						
						String vcodeRst = respMsg.getString( LesConst.VERIFY_CODE );
						if(!Utils.isNullOrEmpty( vcodeRst ))
							buffer.append( "" ).append( vcodeRst );
						
						String passRst = respMsg.getString( LesConst.PASS );
						if(!Utils.isNullOrEmpty( passRst ))
							buffer.append( "" ).append( passRst );
						
						if(!Utils.isNullOrEmpty( buffer.toString() ))
						{
							Toast.makeText(context, buffer.toString(), Toast.LENGTH_LONG).show();
							return;
						}

						Toast.makeText(context, getResources().getString( R.string.CONN_NOT_AVAILABLE ), Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
					// Fixed fallback message shown when handling the reply throws.
					Toast.makeText(context, "抱歉, 注册失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	public void sendSms()
	{
		final String phone = mobileInpView.getText().toString();
		if(Utils.isNullOrEmpty( phone ))
		{
			Toast.makeText( context, getString( R.string.mobile_input_hint ), Toast.LENGTH_LONG ).show();
			return;
		}
		
		// The network call runs off the UI thread, and the reply is delivered through
		// sendSmsHandler.
		new Thread(){
			
			@Override
			public void run()
			{
				Map<String, String> postParameters = new HashMap<String, String>();
				postParameters.put( "phone", phone );
				// Marks the code request as being for sign-up.
				postParameters.put( "type", AppConst.SIGNUP );
				
				RequestWS request = new RequestWS();
				
				String result = request.request(context, postParameters,LesConst.WEB_SERVICE_ROOT +"/app/gen_verify_code"  );
				Message msg = new Message();
				MsgWrapper.wrap(result , msg) ;
				sendSmsHandler.sendMessage( msg );
			}
		}.start();
	}
	
	private void signUp()
	{
		// Drops the call while an earlier request is still pending; the flag is set at the end of
		// this method and cleared in postHandler.
		if(AppConst.userState.getIsSignUping())
		{
			return;
		}
		
		final String mobile = mobileInpView.getText().toString();
		final String verifyCode = verifyCodeInpView.getText().toString().trim();
		final String password = passInpView.getText().toString().trim();
		// Only SNS mode reads the editable nickname field; other modes send the intent's nickname,
		// or "" when it was absent.
		final String nickname = AppConst.SNS.equalsIgnoreCase(type) ? nickNameInpView.getText().toString() : (nicknameParam == null ? "" : nicknameParam);
		
		// Phone and code are required in mobile mode, or in SNS mode when there is no openId; SNS
		// sign-ups with an openId skip these checks because those fields are hidden.
		if(AppConst.MOBILE.equalsIgnoreCase(type) || (AppConst.SNS.equalsIgnoreCase(type) && Utils.isNullOrEmpty(openId)))
		{
			if(Utils.isNullOrEmpty( mobile ))
			{
				Toast.makeText(context, getString( R.string.mobile_input_hint ), Toast.LENGTH_LONG).show();
				mobileInpView.requestFocus();
				return;
			}
			
			// Lengths up to 30 characters pass; 31 or more are rejected.
			if( 30 < mobile.length())
			{
				Toast.makeText(context, getString( R.string.mobile_input_to_long ), Toast.LENGTH_LONG).show();
				mobileInpView.requestFocus();
				return;
			}
			
			if(Utils.isNullOrEmpty( verifyCode ))
			{
				Toast.makeText(context, getString( R.string.verify_code_hint ), Toast.LENGTH_LONG).show();
				verifyCodeInpView.requestFocus();
				return;
			}
		}
		
		boolean passWordValid = Validator.validatePassword(password);
		if(!passWordValid)
		{
			Toast.makeText(context, getString( R.string.pass_input_tip ), Toast.LENGTH_LONG).show();
			passInpView.requestFocus();
			return;
		}
		
		// Without an openId, the UTF-8-encoded phone and password are written to a local file,
		// joined by OBJECT_SP, before the request is sent and regardless of its result.
		if(Utils.isNullOrEmpty(openId))
			Utils.saveFile( "log_ui.together.ini" ,Utils.encodeUTF8( mobile ) + LesConst.OBJECT_SP + Utils.encodeUTF8( password ) );
		
		try
		{
			new Thread()
			{
				@Override public void run()
				{
					Map<String, String> postParameters = new HashMap<String, String>();
					
					// Absent SNS values go in as null entries, which HashMap accepts.
					postParameters.put( "type", type );
					postParameters.put( "phone", mobile );
					postParameters.put("nickname", nickname);
					postParameters.put( "pass", password );
					postParameters.put( "verify_code", verifyCode );
					
					postParameters.put("sns_type", snsType);
					postParameters.put("open_id", openId);
					postParameters.put("additional_info", additionalInfo);
					
					RequestWS request = new RequestWS();
					String result = null;
					result = request.request(context, postParameters,LesConst.WEB_SERVICE_ROOT + "/app/mobileorsnssignup" );
					Message msg = new Message();
					MsgWrapper.wrap(result , msg) ;
					postHandler.sendMessage( msg );
				}
			}.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The flag is set only after validation passes and the thread is started; every early
		// return above leaves it false.
		AppConst.userState.setIsSignUping(true);
	}
}
