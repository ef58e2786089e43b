/*
 * Shows the signed-in user's profile hub and routes taps on its rows to other screens. onCreate
 * binds many views to one click listener, activityListener, and starts PullThread, which fetches
 * the profile on a worker thread and posts the result to respHandler; respHandler then calls
 * displayUserInfo, which fills the card, the badges and two skill-tag strips. Shared state lives
 * in AppConst.userState, in AddUserPhotoActivity's static photo map and id string, and in a
 * last_login file that each pull reads and rewrites. When the activity is opened with add_photo,
 * pending photos upload through PhotoUploadTask, and FinishThread then reports their ids to
 * photoHandler, which restarts the activity.
 */
package com.xyz.together.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.TagAdapter;
import com.xyz.adapter.TagGridAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.AboutShopActivity;
import com.xyz.together.ContactUsActivity;
import com.xyz.together.MoreAppsActivity;
import com.xyz.together.NoticeCenterActivity;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.SearchHintActivity;
import com.xyz.together.profile.circle.TabCirclesActivity;
import com.xyz.together.profile.group.TabGroupSubscribesActivity;
import com.xyz.together.profile.group.TabGroupsActivity;
import com.xyz.together.profile.order.match.MatchOrdersActivity;
import com.xyz.together.profile.product.MyProductsActivity;
import com.xyz.together.profile.product.MyTasksActivity;
import com.xyz.together.profile.tag.MyTagsActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHomeActivity extends ActivityBase {
	/**
	 * Holds the activity as a Context so the anonymous listener, the handlers and the inner thread
	 * and task classes can start activities and show toasts without qualifying this.
	 */
	private final Context context = this;
	private PopupWindow settingsWindow;
	private TagGridAdapter gridAdapter;
	
	private ImageView backBtnView;
	private ImageView noticeBtnView;
	private RelativeLayout searchBtnBoxView;
	private RelativeLayout optsBtnBoxView;
	
	private LinearLayout dataLoadingBoxView;
	
	private ScrollView scrollBoxView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private RelativeLayout loginSignUpBoxView;
	
	private FrameLayout userProfileBoxView;
	private ImageView accountSettingsView;
	private ImageView userPhotoView;
	private TextView userNameView;
	private TextView userLocView;
	private TextView profileTipView;
	private TextView pointsView;
	private TextView levelView;
	private TextView userDescView;
	private LinearLayout viewProfileView;
	private ImageView membershipTagView;
	private LinearLayout editLocationView;
	private TextView editLocationTextView;
	private LinearLayout editRecommendsView;
	private CommonDialog bizVerifiedDialogView;	
	private LinearLayout memberNoticeBoxView;
	private TextView switchTabHeaderView;
	private LinearLayout switchTabBoxView;
	private TextView switchTabView;
	private HorizontalScrollView outboundTagScrollBoxView;
	private LinearLayout outboundTagBoxView;
	private LinearLayout myOutboundTagItemsEmptyBoxView;	
	private HorizontalScrollView inboundTagScrollBoxView;
	private LinearLayout inboundTagBoxView;
	private LinearLayout myInboundTagItemsEmptyBoxView;	
	private TextView bannerAdView;
	
	private LinearLayout productBoxView;
	private LinearLayout followsBoxView;
	private LinearLayout followersBoxView;
	
	private RelativeLayout goSetGuranteeBoxView;
	
	private LinearLayout myCheckingBoxView;
	private LinearLayout myRejectedBoxView;
	private LinearLayout myDoingBoxView;
	private LinearLayout myFinishBoxView;
	private LinearLayout myCancelBoxView;	
	private FrameLayout msgsBoxView;
	private LinearLayout myMsgsBoxView;
	private LinearLayout myNoticesBoxView;	
	private TextView ordersTextView;
	private TextView myNewOrderStatsView;
	private TextView myNewMsgStatsView;
	private TextView myNewSysMsgStatsView;
	
	private RelativeLayout walletBoxView;
	private RelativeLayout myInfoBoxView;
	
	private LinearLayout browseHistoryBoxView;
	private LinearLayout circleBoxView;
	private LinearLayout groupBoxView;
	private LinearLayout myCertBoxView;
	private TextView circleJoinAppliesCountView;
	
	private RelativeLayout subscribeBoxView;
	private LinearLayout tweetBoxView;
	private LinearLayout myFavsBoxView;
	private LinearLayout myMembershipBoxView;	
	private LinearLayout myEventsBoxView;
	private RelativeLayout bizBoxView;
	
	private LinearLayout shareAppBoxView;	
	private LinearLayout moreAppsBoxView;
	private LinearLayout feedbackBoxView;
	
	private LinearLayout workFormBoxView;	
	private LinearLayout blackListBoxView;
	private LinearLayout blockersBoxView;
	private LinearLayout noticeBoxView;
	private LinearLayout myWorkSheetsBoxView;
	private LinearLayout valueStuffTabView;
	private LinearLayout feedbackTabView;
	private LinearLayout contactUsView;
	
	/**
	 * Receives each PullThread result; onCreate assigns it before it starts any PullThread, so the
	 * first pull always has a target.
	 */
	private Handler respHandler;
	private long bizId;
	/**
	 * Receives the FinishThread result after photo ids are reported; onCreate assigns it after the
	 * upload has been started.
	 */
	private Handler photoHandler;
	/**
	 * Shown in onCreate when a photo upload begins; photoHandler dismisses it after FinishThread,
	 * and PhotoUploadTask dismisses it on an early failure.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Stays LesConst.NO unless the launching intent carries "add_photo"; uploads only start when
	 * the parsed value equals LesConst.YES.
	 */
	private int addPhoto = LesConst.NO;
	
	/**
	 * Set to 1 by respHandler once a non-empty user_info has been passed to displayUserInfo.
	 */
	private int profileLoaded = 0;
	
	/**
	 * These four are filled from the profile JSON by displayUserInfo; certificationVerified keeps
	 * -1 until a profile has been parsed.
	 */
	String userPhoto = null;
	int certificationVerified = -1;
	String certificationThumb = null;
	String certificationOriginal = null;
	
	/**
	 * Dispatches every click on this screen, and on the tag views that displaySkillsInfo adds, by
	 * the clicked view's id. Most member features follow one pattern: a signed-out user gets
	 * popupLoginWindow(null) instead of the target screen. Many branches add a second gate: when
	 * getUserCert() is 1 and the stored phone is null or empty, BindMobileActivity opens in place
	 * of the requested screen.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()){
				// Refresh does not query again here; reloadPage restarts the main tab host and
				// asks for the profile tab.
				reloadPage();
			} else if (R.id.loginSignUpBox == v.getId()){
				// The login box needs no check and opens the login popup with no extra message.
				popupLoginWindow(null);
			} else if (R.id.bannerAd == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, AboutShopActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.accountSettings == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// The settings gear checks login but has no phone-binding gate.
					Intent intent = new Intent(context, SettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.memberNoticeBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, OpenMembershipActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.editLocation == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					// A user with cert 1 and no bound phone must bind a mobile number before
					// setting the living city.
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, LivingCitySetActivity.class);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.editRecommends == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, RecommendSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.confirmDialogBtn == v.getId()){
				bizVerifiedDialogView.cancel();
			} else if (R.id.myCheckingBox == v.getId() ||  R.id.myRejectedBox == v.getId() || R.id.myDoingBox == v.getId() || 
							  R.id.myFinishBox == v.getId() || R.id.myCancelBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// Each of the five order boxes carries its state filter in its own view tag,
					// so they all open the same order list with a different filter_type.
					String status = (String)v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("filter_type", status);		
					Intent intent = new Intent(context, MatchOrdersActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myMsgsBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// Marking messages as checked before leaving makes checkNewMsg hide the "+n"
					// message badge when this screen resumes.
					AppConst.userState.setMessageChecked(true);
					Intent intent = new Intent(context, MyInteractionListActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.myNoticesBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// The system-notice flag is set the same way, so the notice badge is hidden on
					// the next checkNewMsg.
					AppConst.userState.setSysMessageChecked(true);
					Intent intent = new Intent(context, MyNoticesActivity.class);
					context.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.productBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyProductsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.followsBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyFollowsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.followersBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyFollowersActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.myEventsBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyTasksActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myFavsBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyTweetFavsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.walletBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyWalletActivity.class);
					// The wallet screen is opened with type "tx".
					intent.putExtra("type", "tx");
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myInfoBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, TransactionSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.paymentPolicyBox == v.getId()){
				// The payment policy page needs no login; its link and title both come from string
				// resources and go to the generic web page screen.
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.money_policy));
				
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);				
			} else if (R.id.membershipTag == v.getId() || R.id.myMembershipBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MembershipActivity.class);
					}					
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.userPhoto == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyPhotosActivity.class);
					}					
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.userName == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, EditAboutMeActivity.class);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}		
			} else if (R.id.userDesc == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, EditAboutMeActivity.class);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.viewProfile == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// The view-profile row opens the same settings screen as the gear icon.
					Intent intent = new Intent(context, SettingsActivity.class);				
					startActivity(intent);					
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.searchBtnBox == v.getId()){
				// Search opens without any login check.
				Intent intent = new Intent(context, SearchHintActivity.class);				
				startActivity(intent);
			} else if (R.id.circleBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, TabCirclesActivity.class);
					}
					startActivity(intent);					
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.myCertBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					// The certification screen checks login but has no phone-binding gate, since
					// it may be the way a user reaches a verified state.
					intent = new Intent(context, StartCertActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.groupBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, TabGroupsActivity.class);
					}					
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.browseHistoryBox == v.getId()){
				// Browsing history opens without a login check.
				Intent intent;
				intent = new Intent(context, MyTweetBrowseHistoryActivity.class);
				startActivity(intent);
			} else if (R.id.subscribeBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, TabGroupSubscribesActivity.class);
					}					
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.tweetBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyTweetsActivity.class);
					}					
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.bizBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					// An empty bundle is attached; the shops list receives no extras from here.
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyShopsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);	
				} else {
					popupLoginWindow(null);
				}	
			} else if (R.id.blackListBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyBlackListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.blockersBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyBlockersActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.noticeBox == v.getId() || R.id.noticeBtn == v.getId()){
				// The notice row and the notice button in the header both open the notice center
				// with no login check.
				Intent intent = new Intent(context, NoticeCenterActivity.class);
				startActivity(intent);
			} else if (R.id.contactUs == v.getId()){
				Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
			} else if (R.id.myWorkSheetsBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyFeedbacksActivity.class);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.workFormBox == v.getId() || R.id.feedbackBox == v.getId()){
				// The work-form row and the feedback row both open the add-feedback screen without
				// a login check, while the feedback tab below lists the user's own feedback behind
				// both gates.
				Intent intent = new Intent(context, AddFeedbackActivity.class);
				startActivity(intent);
			} else if (R.id.feedbackTab == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyFeedbacksActivity.class);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.shareAppBox == v.getId()){
				// Sharing needs no login and passes no drawable.
				shareTo(null);
			} else if (R.id.moreAppsBox == v.getId()){
				Intent intent = new Intent(context, MoreAppsActivity.class);
				startActivity(intent);
			} else if (R.id.switchTabBox == v.getId()){	
				// Toggles the browse mode between AppConst.TASK and "tx"; any mode other than
				// TASK, including an unset one, becomes TASK. The new mode is saved to a file
				// whose name ends in the user id, so each account on the device keeps its own
				// mode.
				if (AppConst.TASK.equalsIgnoreCase(AppConst.userState.getBrowseMode())){
					AppConst.userState.setBrowseMode("tx");
				} else {
					AppConst.userState.setBrowseMode(AppConst.TASK);
				}
				Utils.saveFile("mode.together.ini" + AppConst.userState.getUserId(), AppConst.userState.getBrowseMode());
				
				switchModeBox();
			} else if (R.id.tagItem == v.getId()){				
				// Tag views are added as children of a tag strip, so the skill type is read from
				// the parent's tag rather than from the tapped tag.
				ViewGroup parent = (ViewGroup)v.getParent();
				String type = (String)parent.getTag();				
				// The bundle is built before the login check but is only attached when
				// MyTagsActivity is opened.
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", type);
				
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, MyTagsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.outboundBox == v.getId() || R.id.myOutboundTagItemsEmptyBox == v.getId()){
				// The strip boxes and their empty placeholders carry the skill type in their own
				// tags; it is passed on only to MyTagsActivity, never to BindMobileActivity.
				String type = (String)v.getTag();	
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", type);
				
				if (AppConst.userState.isLoggedIn()){
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyTagsActivity.class);
						intent.putExtras(bundle);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.inboundBox == v.getId() || R.id.myInboundTagItemsEmptyBox == v.getId()){
				String type = (String)v.getTag();	
				Bundle bundle = new Bundle();
				bundle.putString("skill_type", type);
				
				if (AppConst.userState.isLoggedIn()){	
					Intent intent;
					if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())){
						intent = new Intent(context, BindMobileActivity.class);
					} else {		
						intent = new Intent(context, MyTagsActivity.class);
						intent.putExtras(bundle);
					}
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			} else if (R.id.goSetGuranteeBox == v.getId()){
				if (AppConst.userState.isLoggedIn()){
					Intent intent = new Intent(context, DepositSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}				
			}
		}
	};
	
	JSONArray skillsArr = null;
	
	/**
	 * Inflates the layout and binds each view, and then sets up the handlers. respHandler is
	 * created before the login check starts the first PullThread. photoHandler is created after
	 * any upload has been kicked off.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_profile_home);
        
        Intent intent = getIntent();
        if (intent != null){
        	// A missing or non-numeric add_photo extra falls back to 0.
        	addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
        }
        
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        
        optsBtnBoxView = (RelativeLayout)findViewById(R.id.optsBtnBox);
        optsBtnBoxView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
        
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        // The close-ads button uses rootActivityListener rather than this activity's listener.
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
        
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);
        
        loginSignUpBoxView = (RelativeLayout)findViewById(R.id.loginSignUpBox);
        loginSignUpBoxView.setOnClickListener(activityListener);
        
        userProfileBoxView = (FrameLayout)findViewById(R.id.userProfileBox);
        userPhotoView = (ImageView)findViewById(R.id.userPhoto);
        userPhotoView.setOnClickListener(activityListener);
        
        noticeBtnView = (ImageView)findViewById(R.id.noticeBtn);
        noticeBtnView.setOnClickListener(activityListener);
        
        myNewMsgStatsView = (TextView)findViewById(R.id.myNewMsgStats);
        myNewSysMsgStatsView = (TextView)findViewById(R.id.myNewSysMsgStats);
        
        accountSettingsView = (ImageView)findViewById(R.id.accountSettings);
        accountSettingsView.setOnClickListener(activityListener);
        
        userLocView = (TextView)findViewById(R.id.userLoc);
        userNameView = (TextView)findViewById(R.id.userName);   
        userNameView.setOnClickListener(activityListener);
        
        profileTipView = (TextView)findViewById(R.id.profileTip);
        
        viewProfileView = (LinearLayout)findViewById(R.id.viewProfile);
        viewProfileView.setOnClickListener(activityListener);
        
        membershipTagView = (ImageView)findViewById(R.id.membershipTag);
        membershipTagView.setOnClickListener(activityListener);    
        
        pointsView = (TextView)findViewById(R.id.points);
        levelView = (TextView)findViewById(R.id.level);
        
        userDescView = (TextView)findViewById(R.id.userDesc);
        userDescView.setOnClickListener(activityListener);
        
        editLocationView = (LinearLayout)findViewById(R.id.editLocation);
        editLocationView.setOnClickListener(activityListener);
        editLocationTextView = (TextView)findViewById(R.id.editLocationText);
        
        editRecommendsView = (LinearLayout)findViewById(R.id.editRecommends);
        editRecommendsView.setOnClickListener(activityListener);
        
        circleJoinAppliesCountView = (TextView)findViewById(R.id.circleJoinAppliesCount);
        
        memberNoticeBoxView = (LinearLayout)findViewById(R.id.memberNoticeBox);
        memberNoticeBoxView.setOnClickListener(activityListener);
        
        switchTabHeaderView = (TextView)findViewById(R.id.switchTabHeader);
        
        switchTabBoxView = (LinearLayout)findViewById(R.id.switchTabBox);
        switchTabBoxView.setOnClickListener(activityListener);
        
        switchTabView = (TextView)findViewById(R.id.switchTab);
        
        productBoxView = (LinearLayout)findViewById(R.id.productBox);
        productBoxView.setOnClickListener(activityListener);
        
        followsBoxView = (LinearLayout)findViewById(R.id.followsBox);
        followsBoxView.setOnClickListener(activityListener);
        
        followersBoxView = (LinearLayout)findViewById(R.id.followersBox);
        followersBoxView.setOnClickListener(activityListener);
        
        bannerAdView = (TextView)findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        goSetGuranteeBoxView = (RelativeLayout)findViewById(R.id.goSetGuranteeBox);
        goSetGuranteeBoxView.setOnClickListener(activityListener);
        
        myCheckingBoxView = (LinearLayout)findViewById(R.id.myCheckingBox);
        myCheckingBoxView.setOnClickListener(activityListener);
        ordersTextView = (TextView)findViewById(R.id.ordersText);
        
        myRejectedBoxView = (LinearLayout)findViewById(R.id.myRejectedBox);
        myRejectedBoxView.setOnClickListener(activityListener);
        
        myDoingBoxView = (LinearLayout)findViewById(R.id.myDoingBox);
        myDoingBoxView.setOnClickListener(activityListener);
        
        myMsgsBoxView = (LinearLayout)findViewById(R.id.myMsgsBox);
        myMsgsBoxView.setOnClickListener(activityListener);
        msgsBoxView = (FrameLayout)findViewById(R.id.msgsBox);
        msgsBoxView.setOnClickListener(activityListener);
        
        myFinishBoxView = (LinearLayout)findViewById(R.id.myFinishBox);
        myFinishBoxView.setOnClickListener(activityListener);
        
        myCancelBoxView = (LinearLayout)findViewById(R.id.myCancelBox);
        myCancelBoxView.setOnClickListener(activityListener);
        
        outboundTagScrollBoxView = (HorizontalScrollView)findViewById(R.id.outboundTagScrollBox);
        outboundTagScrollBoxView.setOnClickListener(activityListener);    
        outboundTagBoxView = (LinearLayout)findViewById(R.id.outboundTagBox);
        myOutboundTagItemsEmptyBoxView = (LinearLayout)findViewById(R.id.myOutboundTagItemsEmptyBox);
        myOutboundTagItemsEmptyBoxView.setOnClickListener(activityListener);
        
        inboundTagScrollBoxView = (HorizontalScrollView)findViewById(R.id.inboundTagScrollBox);
        inboundTagScrollBoxView.setOnClickListener(activityListener);    
        inboundTagBoxView = (LinearLayout)findViewById(R.id.inboundTagBox);
        myInboundTagItemsEmptyBoxView = (LinearLayout)findViewById(R.id.myInboundTagItemsEmptyBox);
        myInboundTagItemsEmptyBoxView.setOnClickListener(activityListener);        
        
        myNewOrderStatsView = (TextView)findViewById(R.id.myNewOrderStats);
        
        valueStuffTabView = (LinearLayout)findViewById(R.id.valueStuffTab);
        valueStuffTabView.setOnClickListener(activityListener);
        
        feedbackTabView = (LinearLayout)findViewById(R.id.feedbackTab);
        feedbackTabView.setOnClickListener(activityListener);
        
        contactUsView = (LinearLayout)findViewById(R.id.contactUs);
        contactUsView.setOnClickListener(activityListener);
        
        myNoticesBoxView = (LinearLayout)findViewById(R.id.myNoticesBox);
        myNoticesBoxView.setOnClickListener(activityListener);
        
        walletBoxView = (RelativeLayout)findViewById(R.id.walletBox);
        walletBoxView.setOnClickListener(activityListener);
        
        myInfoBoxView = (RelativeLayout)findViewById(R.id.myInfoBox);
        myInfoBoxView.setOnClickListener(activityListener);
        
        circleBoxView = (LinearLayout)findViewById(R.id.circleBox);
        circleBoxView.setOnClickListener(activityListener);
        
        browseHistoryBoxView = (LinearLayout)findViewById(R.id.browseHistoryBox);
        browseHistoryBoxView.setOnClickListener(activityListener);
        
        subscribeBoxView = (RelativeLayout)findViewById(R.id.subscribeBox);
        subscribeBoxView.setOnClickListener(activityListener);
        
        myMembershipBoxView = (LinearLayout)findViewById(R.id.myMembershipBox);
        myMembershipBoxView.setOnClickListener(activityListener);        
        
        tweetBoxView = (LinearLayout)findViewById(R.id.tweetBox);
        tweetBoxView.setOnClickListener(activityListener);
        
        myFavsBoxView = (LinearLayout)findViewById(R.id.myFavsBox);
        myFavsBoxView.setOnClickListener(activityListener);
        
        myEventsBoxView = (LinearLayout)findViewById(R.id.myEventsBox);
        myEventsBoxView.setOnClickListener(activityListener);
		
        myCertBoxView = (LinearLayout)findViewById(R.id.myCertBox);
        myCertBoxView.setOnClickListener(activityListener);
        
        groupBoxView = (LinearLayout)findViewById(R.id.groupBox);
        groupBoxView.setOnClickListener(activityListener);  
        
        bizBoxView = (RelativeLayout)findViewById(R.id.bizBox);
        bizBoxView.setOnClickListener(activityListener);
        
        shareAppBoxView = (LinearLayout)findViewById(R.id.shareAppBox);
        shareAppBoxView.setOnClickListener(activityListener);
        
        moreAppsBoxView = (LinearLayout)findViewById(R.id.moreAppsBox);
        moreAppsBoxView.setOnClickListener(activityListener);
        
        feedbackBoxView = (LinearLayout)findViewById(R.id.feedbackBox);
        feedbackBoxView.setOnClickListener(activityListener);
        
        workFormBoxView = (LinearLayout)findViewById(R.id.workFormBox);
        workFormBoxView.setOnClickListener(activityListener);
        
        blackListBoxView = (LinearLayout)findViewById(R.id.blackListBox);
        blackListBoxView.setOnClickListener(activityListener);   
        
        blockersBoxView = (LinearLayout)findViewById(R.id.blockersBox);
        blockersBoxView.setOnClickListener(activityListener);
        
        noticeBoxView = (LinearLayout)findViewById(R.id.noticeBox);
        noticeBoxView.setOnClickListener(activityListener);
        
        myWorkSheetsBoxView = (LinearLayout)findViewById(R.id.myWorkSheetsBox);
        myWorkSheetsBoxView.setOnClickListener(activityListener);        
        
        switchModeBox();
        
        // Runs for each PullThread result. The loading box is hidden in every case. Only status
        // LesConst.YES reveals the scroll area. Within it, a non-empty user_info renders the
        // profile. Otherwise a 500 text goes into the failure box, a 404 text shows as a toast,
        // and with neither the failure box shows the connection message. Any other status leaves
        // the screen with only the loader hidden.
        respHandler = new MessageHandler(){
        	@Override
        	public void handleMessage(Message msg){
        		try {
        			dataLoadingBoxView.setVisibility(View.GONE);
        			
			    	int status = msg.what;
			    	Bundle data = msg.getData();
			    	
	         		if (status == LesConst.YES){
	         			scrollBoxView.setVisibility(View.VISIBLE);
	         			
	         			String profile = data.getString("user_info");
	        	    	if (!Utils.isNullOrEmpty(profile)){
	        	    		profileLoaded = 1;
	                		displayUserInfo(profile);
	        	    	} else {
	        	    		String msg404 = data.getString(LesConst.ERROR_404);
	        	    		String msg500 = data.getString(LesConst.ERROR_500);
	        	    		
	        	    		if (!Utils.isNullOrEmpty(msg500)){
	        	    			loadFailedBoxView.setVisibility(View.VISIBLE);
	    	    				loadFailedTextView.setText(msg500);	   
	        	    		} else if (!Utils.isNullOrEmpty(msg404)){
	        	    			Toast.makeText(context, msg404, Toast.LENGTH_SHORT).show();
	        	    		} else {
	        	    			loadFailedBoxView.setVisibility(View.VISIBLE);
	    	    				loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));	
	        	    		}
	        	    	}
	         		}		         	
        		} catch (Exception e) {
        			// If rendering throws outside displayUserInfo's own catch, the failure box
        			// shows the data-unloaded text.
        			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));	
			    	loadFailedBoxView.setVisibility(View.VISIBLE);
			    }
        	}
        };
        
        // Only signed-in users get the message box, a profile pull and a badge check; signed-out
        // users get no network request from onCreate.
        if (AppConst.userState.isLoggedIn()){
        	msgsBoxView.setVisibility(View.VISIBLE);
    		PullThread pt = new PullThread();
            pt.start();
            
            checkNewMsg();
        } else {
        	msgsBoxView.setVisibility(View.GONE);
        }
        
	    // The upload starts only when add_photo equals YES and the shared userPhotos map holds at
	    // least one entry. The progress dialog then stays up until photoHandler or PhotoUploadTask
	    // dismisses it.
	    if (addPhoto == LesConst.YES && AddUserPhotoActivity.userPhotos.size() > 0){
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
		}
	    
	    // Handles the FinishThread result. On YES it clears the shared pending photos and their
	    // ids, then starts this activity again so the profile reloads. On any other status, a
	    // non-empty LOGGED_IN entry in the data means the session is no longer valid and the login
	    // popup opens with that notice; any other failure, or an exception, shows the
	    // upload-failed toast.
	    photoHandler = new MessageHandler(){
	    	@Override
	    	public void handleMessage(Message msg){
	    		 try {
	    			 mProgressDialog.dismiss();
	    			 
	    			 int status = msg.what;
	    			 Bundle data = msg.getData();
	    			 
	    			 if (status == LesConst.YES){
	    				 AddUserPhotoActivity.userPhotos.clear();
	    				 AddUserPhotoActivity.userPhotoIds = null;
	    				 
	    				 Intent intent = new Intent(context, ProfileHomeActivity.class);
	    				 startActivity(intent);
	    			 } else {
	    				 String session = data.getString(LesConst.LOGGED_IN);
	    				 if (!Utils.isNullOrEmpty(session)){
	    					 popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
	    				 } else {
	    					 Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
	    				 }
	    			 }
	    		 } catch (Exception e) {
	    			 Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
	    		 }
	    	}
	    };
    }
	
	/**
	 * Fetches the profile off the main thread and sends the filled Message to respHandler. If
	 * pullData fails, the Message goes out unchanged, with what at 0 and an empty data bundle.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
	    	respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Reads the timestamp that the previous pull stored and writes the current time back before
	 * making the request, so each call both reports and advances the marker. The old value is sent
	 * to /profile/myprofile as last_login, and it is left out when the file is empty, as on a
	 * first run. MsgWrapper.wrap turns the reply into the Message's status and data. Exceptions
	 * are printed and leave msg untouched.
	 */
	private void pullData(Message msg){
		try {		
			String lastLogin = Utils.readFile("last_login.together.ini");
			Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
			
		 	Map<String, String> params = new HashMap<String, String>();
		 	if (!Utils.isNullOrEmpty(lastLogin)){
		 		params.put("last_login", lastLogin);
		 	}
			String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			MsgWrapper.wrap(jsonStr, msg);		
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders the profile JSON. JSONObject.getString throws when a key is absent, so city, name,
	 * daysPassed, avatar, story, is_member, the three certification keys, circleJoinAppliesCount
	 * and both skill keys must all be present. A throw skips every later step and shows the
	 * exception text as a toast. Only points, level and new_order_count are optional, defaulting
	 * to "0", "Lv1" and 0.
	 */
	private void displayUserInfo(String profile){
		try {
			JSONObject profileObj = new JSONObject(profile);
			
			// Swaps the login prompt for the profile card as soon as the JSON parses.
			loginSignUpBoxView.setVisibility(View.GONE);
			userProfileBoxView.setVisibility(View.VISIBLE);			
			
			String loc = profileObj.getString("city");
			// An empty city leaves both location views with their current text.
			if (!Utils.isNullOrEmpty(loc)){
				userLocView.setText(loc);
				editLocationTextView.setText(loc);
			}		
			
			String name = profileObj.getString("name"); 
			userNameView.setText(name);
			
			String points = "0";
			if (profileObj.has("points")){
				points = profileObj.getString("points");
			}
			pointsView.setText(points);
			
			String level = "Lv1";
			if (profileObj.has("level")){
				level = profileObj.getString("level");
			}
			levelView.setText(level);
			
			String days = profileObj.getString("daysPassed");
			// Each "#" in the days_tip resource is replaced by daysPassed, so a value of "12" puts
			// 12 wherever the placeholder sits.
			profileTipView.setText(getResources().getString(R.string.days_tip).replace("#", days));
			
			userPhoto = profileObj.getString("avatar");
    		// The avatar image is only requested when the avatar value is non-empty.
    		if (!Utils.isNullOrEmpty(userPhoto)){
    			loadImage(userPhotoView, userPhoto);
    		}
			
    		String userDesc = profileObj.getString("story");
			// The story view is only shown, never hidden, here; an empty story leaves its
			// visibility as it was.
			if (!Utils.isNullOrEmpty(userDesc)){
				userDescView.setText(userDesc);
				userDescView.setVisibility(View.VISIBLE);
			}	
			
			// Any is_member value above 0 counts as membership and shows the badge.
			int isMember = Utils.toIntValue(profileObj.getString("is_member"));    				
			if (isMember > 0){
				membershipTagView.setVisibility(View.VISIBLE);
			} else {
				membershipTagView.setVisibility(View.GONE);
			}
    		
			certificationVerified = Utils.toIntValue(profileObj.getString("certification_verified"));
			certificationThumb = profileObj.getString("certification_thumb");		    
    		certificationOriginal = profileObj.getString("certification_original");    
    		
    		String circleJoinAppliesCount = profileObj.getString("circleJoinAppliesCount");
			// With a count of "3", the unprocessed_applies text gets 3 in place of "#" and is
			// shown; a count of 0 or less hides the line.
			if (Utils.toIntValue(circleJoinAppliesCount) > 0){
				circleJoinAppliesCountView.setText(getString(R.string.unprocessed_applies).replace("#", circleJoinAppliesCount));
				circleJoinAppliesCountView.setVisibility(View.VISIBLE);
			} else {
				circleJoinAppliesCountView.setVisibility(View.GONE);
			}
    		
        	int newOrderCount = 0;
        	if (profileObj.has("new_order_count")){
        		newOrderCount = Utils.toIntValue(profileObj.getString("new_order_count"));
        	}
			// A new_order_count of "3" shows "+3"; a missing key or 0 clears the text and hides
			// the badge.
			if (newOrderCount > 0){
				myNewOrderStatsView.setText("+" + newOrderCount);
				myNewOrderStatsView.setVisibility(View.VISIBLE);
			} else {
				myNewOrderStatsView.setText("");
				myNewOrderStatsView.setVisibility(View.GONE);
			}
			
			String outboundInfo = profileObj.getString(AppConst.OUTBOUND_SKILLS);
			// An empty outbound value only reveals the placeholder; displaySkillsInfo is not
			// called for that strip.
			if (Utils.isNullOrEmpty(outboundInfo)){
				myOutboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
			} else {
				displaySkillsInfo(outboundInfo, AppConst.OUTBOUND);
			}
			
			String inboundInfo = profileObj.getString(AppConst.INBOUND_SKILLS);
			if (Utils.isNullOrEmpty(inboundInfo)){
				myInboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
			} else {
				displaySkillsInfo(inboundInfo, AppConst.INBOUND);
			}			
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fills one of two tag strips from a JSON array string; bound picks the outbound or inbound
	 * strip by a case-insensitive match, and any other value changes nothing. The strip is emptied
	 * first, so repeated pulls from onResume do not stack duplicate tags. An empty array shows the
	 * placeholder and hides the scroll strip; otherwise TagAdapter builds the views and each one
	 * is wired to activityListener. A parse error shows its message as a toast.
	 */
	private void displaySkillsInfo(String skillsInfo, String bound){
		try {			
			JSONArray array = new JSONArray(skillsInfo);
			
			if (AppConst.OUTBOUND.equalsIgnoreCase(bound)){
				outboundTagBoxView.removeAllViews();				
				
				if (array.length() == 0){
					myOutboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
					outboundTagScrollBoxView.setVisibility(View.GONE);
				} else {
					myOutboundTagItemsEmptyBoxView.setVisibility(View.GONE);
					outboundTagScrollBoxView.setVisibility(View.VISIBLE);
					
					// Each tag view is given activityListener, which handles it under the tagItem
					// id by reading the strip's tag.
					TagAdapter tagAdapter = new TagAdapter(context, R.layout.tag_item_col, array, null, false, true);
					tagAdapter.addViews();
					List<View> items = tagAdapter.getItems();
					if (items != null && items.size() > 0){
						for (int i = 0; i < items.size(); i++){
							View view = items.get(i);
							view.setOnClickListener(activityListener);
							outboundTagBoxView.addView(view);
						}
					}
				}
			} else if (AppConst.INBOUND.equalsIgnoreCase(bound)){
				inboundTagBoxView.removeAllViews();				
				
				if (array.length() == 0){
					myInboundTagItemsEmptyBoxView.setVisibility(View.VISIBLE);
					inboundTagScrollBoxView.setVisibility(View.GONE);
				} else {
					myInboundTagItemsEmptyBoxView.setVisibility(View.GONE);
					inboundTagScrollBoxView.setVisibility(View.VISIBLE);
					
					TagAdapter tagAdapter = new TagAdapter(context, R.layout.tag_item_col, array, null, false, true);
					tagAdapter.addViews();
					List<View> items = tagAdapter.getItems();
					if (items != null && items.size() > 0){
						for (int i = 0; i < items.size(); i++){
							View view = items.get(i);
							view.setOnClickListener(activityListener);
							inboundTagBoxView.addView(view);
						}
					}
				}
			}					
		} catch (Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Sends s as "0" and l as AppConst.TOP_50 to /profile/myproofs and wraps the reply into msg;
	 * failures are printed and leave msg untouched.
	 */
	private void pullSkillsData(Message msg){
		try {		
		 	Map<String, String> params = new HashMap<String, String>();
		 	params.put("s", "0");
		 	params.put("l", AppConst.TOP_50 + "");
			String jsonStr = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myproofs");
			MsgWrapper.wrap(jsonStr, msg);		
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports the uploaded photo ids to the server off the main thread and hands the result to
	 * photoHandler; only PhotoUploadTask.onPostExecute starts it, after the ids are known.
	 */
	class FinishThread extends Thread {
		@Override
		public void run() {
			// A Looper is prepared on this worker thread before the network call. It is quit
			// after the result is posted to photoHandler on the main thread, so Looper.loop()
			// returns and the thread ends.
			Looper.prepare();
			Message msg = new Message();
			finishData(msg);
			photoHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Sends the shared AddUserPhotoActivity.userPhotoIds, set by onPostExecute just before this
	 * thread starts, through UpdateUserPhotoInfoWS; a failure is printed and leaves msg untouched.
	 */
	private void finishData(Message msg){
		try {		
			String jsonStr = new UpdateUserPhotoInfoWS().request(context, AddUserPhotoActivity.userPhotoIds);
			MsgWrapper.wrap(jsonStr, msg);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads the chosen photo files in one call to MessageHelper.sendParamsPosts. resultSet
	 * collects the strings that the helper returns, and onPostExecute reads the first one as the
	 * photo id value.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {	
		private List<String> resultSet = new ArrayList<String>();
		
		protected void onPreExecute(){

		}
		
		// the last argument is a trailing marker and is not uploaded
		protected String doInBackground(String... photoPaths) {		
			List<File> photoFiles = new ArrayList<File>();
			// Paths that do not name an existing regular file are dropped, so the post can carry
			// fewer files than were chosen, or none at all.
			for (int i = 0; i < photoPaths.length - 1; i++){
				String path = photoPaths[i];
				File file = new File(path);
				if (file.isFile()){
					photoFiles.add(file);
				}
			}					
			
			Map<String, String> params = new HashMap<String, String>();
			// addLoggedUser fills params before the post.
			addLoggedUser(params);
						
			MessageHelper messageHelper = new MessageHelper(context);
			String resultCode = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", photoFiles, params, resultSet);
			return resultCode;			
		}
		
		/**
		 * A result code of "0" is success. Then the first resultSet entry becomes the shared
		 * userPhotoIds: with no entry the upload counts as failed and the dialog closes, and
		 * otherwise FinishThread reports the ids. Any other code shows the failure toast and
		 * closes the dialog.
		 */
		protected void onPostExecute(String resultCode) {
			if ("0".equals(resultCode)){				
				String result = null;
				if (resultSet.size() > 0){
					result = resultSet.get(0);
				}
				AddUserPhotoActivity.userPhotoIds = result;
				if (result == null){
					Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();					
				} else {		
					FinishThread ft = new FinishThread();
			        ft.start();
				}
			} else {
				Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();	
			}
		}
	}
	
	/**
	 * Runs uploadPhotos on a new thread; any error while building or starting that thread is only
	 * printed.
	 */
	private void uploadPhotosRunnable(){
		try {
			Runnable uploadPhotosRunnableThread = new Runnable() {
				public void run() {
					// The thread gets its own Looper before uploadPhotos builds the AsyncTask on
					// it. The looper is quit once the task is started, so Looper.loop() returns
					// and this thread ends.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			
			new Thread(uploadPhotosRunnableThread).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the keys of the shared userPhotos map, in the map's iteration order, and passes them
	 * to PhotoUploadTask with a trailing "0" that doInBackground skips. Counts from 1 to 9 are
	 * handled; for 0 or more than 9 no task is started. Example: three photos give {p0, p1, p2,
	 * "0"}, and doInBackground walks indices 0 to 2. Any exception shows the action-failed toast.
	 */
	private void uploadPhotos(){
		try {
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			
			List<String> photoPaths = new ArrayList<String>();
			for (String photoPath : AddUserPhotoActivity.userPhotos.keySet()){
				photoPaths.add(photoPath);
			}

			int photoCount = photoPaths.size();				
			if (photoCount == 1){
				photoUploadTask.execute(new String[] {photoPaths.get(0), "0"});
			} else if (photoCount == 2){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), "0"});
			} else if (photoCount == 3){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), "0"});
			} else if (photoCount == 4){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), "0"});
			} else if (photoCount == 5){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), photoPaths.get(4), "0"});
			} else if (photoCount == 6){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), photoPaths.get(4), 
																photoPaths.get(5), "0"});
			} else if (photoCount == 7){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), photoPaths.get(4), 
														photoPaths.get(5), photoPaths.get(6), "0"});
			} else if (photoCount == 8){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), photoPaths.get(4), 
														photoPaths.get(5), photoPaths.get(6), photoPaths.get(7), "0"});
			} else if (photoCount == 9){
				photoUploadTask.execute(new String[] {photoPaths.get(0), photoPaths.get(1), photoPaths.get(2), photoPaths.get(3), photoPaths.get(4), 
														photoPaths.get(5), photoPaths.get(6), photoPaths.get(7), photoPaths.get(8), "0"});
			}
		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Starts TabMainActivity with tab set to "tab4" instead of re-querying in place.
	 */
	protected void reloadPage() {		
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab4");		

		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Runs after onCreate on the first start and again each time the screen returns. The badges
	 * are checked against the cached stats before a new PullThread starts, and that pull's result
	 * later redraws the profile and the order badge through respHandler. On the first start,
	 * onCreate and onResume each start a pull.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		switchModeBox();
		
		if (AppConst.userState.isLoggedIn()){
    		checkNewOrder();
			checkNewMsg();
			
			try {
	    		PullThread pt = new PullThread();
	            pt.start();
    		} catch (Exception e){
    			e.printStackTrace();
    		}
		}
	}
	
	/**
	 * Hides the new-order badge once the cached stats hold a key made of the stored last-login
	 * time followed by AppConst.ORDER_CHECK. Without stats, without a stored time, or without that
	 * key, the badge keeps the state that displayUserInfo gave it.
	 */
	public void checkNewOrder(){
		JSONObject statsObj = AppConst.userState.getStatsObj();
		
		if (statsObj != null){
			try {
				String lastLogin = Utils.readFile("last_login.together.ini");
				if (!Utils.isNullOrEmpty(lastLogin)){
					if (statsObj.has(lastLogin + AppConst.ORDER_CHECK)){
						myNewOrderStatsView.setText("");
						myNewOrderStatsView.setVisibility(View.GONE);
					}
				} 											
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Sets the "+n" badges for new messages and system notices from the cached stats. If the key
	 * made of the stored last-login time plus AppConst.MSG_CHECK exists, it returns at once and
	 * both badges stay as they are. Each badge shows only when its count is above 0 and its
	 * checked flag is false; activityListener sets those flags when the user opens the message or
	 * notice list. Example: msg_count "5" with messages unchecked shows "+5".
	 */
	public void checkNewMsg(){
		JSONObject statsObj = AppConst.userState.getStatsObj();
		
		if (statsObj != null){
			try {
				String lastLogin = Utils.readFile("last_login.together.ini");
				if (!Utils.isNullOrEmpty(lastLogin)){
					if (statsObj.has(lastLogin + AppConst.MSG_CHECK)){
						return;
					}
				}
				
				// getString throws when msg_count or sys_msg_count is absent; the catch then
				// leaves any badge not yet updated unchanged.
				int newMsgCount = Utils.toIntValue(statsObj.getString("msg_count"));
    			if (newMsgCount > 0 && AppConst.userState.getMessageChecked() == false){
    				myNewMsgStatsView.setText("+" + newMsgCount);
    				myNewMsgStatsView.setVisibility(View.VISIBLE);
    			} else {
    				myNewMsgStatsView.setText("");
    				myNewMsgStatsView.setVisibility(View.GONE);
    			}
    		    
    			int newSysMsgCount = Utils.toIntValue(statsObj.getString("sys_msg_count"));
    			if (newSysMsgCount > 0 && AppConst.userState.getSysMessageChecked() == false){
    				myNewSysMsgStatsView.setText("+" + newSysMsgCount);
    				myNewSysMsgStatsView.setVisibility(View.VISIBLE);
    			} else {
    				myNewSysMsgStatsView.setText("");
    				myNewSysMsgStatsView.setVisibility(View.GONE);
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void switchModeBox(){	
	}
	
	/**
	 * Shares a download invitation as plain text through the system chooser. The same text is put
	 * into the subject, text, sms_body and Kdescription extras, so a target app gets it from
	 * whichever of these it reads. A failure to start the chooser is only printed.
	 */
	private void shareTo(Drawable drawable){
		String shareContent = "找好搭人子，来好搭人！！APP下载链接：" + LesConst.WEBSITE_ROOT + "apps/Together.apk";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		intent.putExtra("sms_body", shareContent);				
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareContent);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }		
}
