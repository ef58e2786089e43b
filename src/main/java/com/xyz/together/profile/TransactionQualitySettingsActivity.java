/*
 * Shows the signed-in user's trading qualifications as status icons and an amount, and routes each
 * row to the screen that edits it. The qualifications are identity certification, payment account,
 * contact phone and guarantee money. While logged in, a PullThread fetches the profile from the
 * web service and posts the wrapped reply to respHandler. The handler closes the loading dialog
 * and then either fills the views through readResults or opens the login screen. The certification
 * values read in readResults are kept in fields, so a later tap on the certification row can
 * forward them.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransactionQualitySettingsActivity extends ActivityBase {

  /**
   * Holds the activity itself so the inner listener, handler and worker thread can pass it
   * wherever a Context is needed.
   */
  private final Context context = this;

  private ImageView backBtnView;
  private RelativeLayout verifyInfoWrapView;
  private ImageView verifyStatusView;
  private RelativeLayout payAccountInfoWrapView;
  private ImageView payAccountStatusView;
  private RelativeLayout contactInfoWrapView;
  private ImageView contactStatusView;
  private RelativeLayout guaranteeInfoWrapView;
  private ImageView guaranteeStatusView;
  private TextView noticeBarView;
  private TextView addGuranteeBtnView;
  private TextView moneyValView;

  /**
   * Stays -1 until a profile reply is parsed, and readResults then sets it from
   * certification_verified. A tap on the certification row forwards it as a string, so a tap
   * before loading sends "-1".
   */
  int certificationVerified = -1;
  String certificationThumb = null;
  String certificationOriginal = null;
  String phone = null;
  String payType = null;

  /**
   * Created in onCreate; PullThread only posts to it, so the worker thread itself never touches
   * any view.
   */
  private Handler respHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transaction_quality_settings);

    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);

    //init banner start {2<-----
    bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
    bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
    shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
    shutAdsBtnView.setOnClickListener(rootActivityListener);
    //init banner start end 2<-----

    verifyInfoWrapView = (RelativeLayout) findViewById(R.id.verifyInfoWrap);
    verifyInfoWrapView.setOnClickListener(activityListener);
    // The certification row is made visible only when the user state's cert flag is 1; for any
    // other value it keeps the visibility set in the layout.
    if (1 == AppConst.userState.getUserCert()) {
      verifyInfoWrapView.setVisibility(View.VISIBLE);
    }
    verifyStatusView = (ImageView) findViewById(R.id.verifyStatus);

    payAccountInfoWrapView = (RelativeLayout) findViewById(R.id.payAccountInfoWrap);
    payAccountInfoWrapView.setOnClickListener(activityListener);
    payAccountStatusView = (ImageView) findViewById(R.id.payAccountStatus);

    contactInfoWrapView = (RelativeLayout) findViewById(R.id.contactInfoWrap);
    contactInfoWrapView.setOnClickListener(activityListener);
    contactStatusView = (ImageView) findViewById(R.id.contactStatus);

    guaranteeInfoWrapView = (RelativeLayout) findViewById(R.id.guaranteeInfoWrap);
    guaranteeInfoWrapView.setOnClickListener(activityListener);
    guaranteeStatusView = (ImageView) findViewById(R.id.guaranteeStatus);

    noticeBarView = (TextView) findViewById(R.id.noticeBar);

    addGuranteeBtnView = (TextView) findViewById(R.id.addGuranteeBtn);
    addGuranteeBtnView.setOnClickListener(activityListener);

    moneyValView = (TextView) findViewById(R.id.moneyVal);

    respHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {

        try {
          // loadingDialog is created only in onCreate, while onResume also starts pulls, so it may
          // be null or already cancelled when a reply arrives.
          if (loadingDialog != null) {
            loadingDialog.cancel();
          }

          int retCode = msg.what;
          Bundle bundle = msg.getData();

          // LesConst.YES means the reply carried profile data. Any other code is checked only for
          // a non-empty LOGGED_IN entry, which opens LoginActivity with the not-logged-in tip;
          // other failures leave the screen as it is.
          if (retCode == LesConst.YES) {
            // my profile
            readResults(bundle);
          } else {
            String loginTip = bundle.getString(LesConst.LOGGED_IN);
            if (!Utils.isNullOrEmpty(loginTip)) {
              Bundle b = new Bundle();
              b.putString("tip", getString(R.string.not_login_tip));
              Intent intent = new Intent(TransactionQualitySettingsActivity.this, LoginActivity.class);
              intent.putExtras(b);
              startActivity(intent);
            }
          }
        } catch (Exception e) {
        }

      }
    };

    // A guest fetches nothing, so every icon keeps its layout default. onResume also runs right
    // after onCreate, so a first start sends two profile requests, and only this one shows the
    // dialog.
    if (AppConst.userState.isLoggedIn()) {
      new PullThread().start();
      loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
      loadingDialog.show();
    }
  }

  /**
   * Runs the blocking request off the UI thread and hands the filled Message to respHandler; every
   * pull starts a new thread.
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
   * Sends an empty parameter map to /profile/myprofile, and MsgWrapper copies the reply's code and
   * data into msg. On an exception the message is still sent, unfilled.
   */
  private void pullData(Message msg) {
    try {
      Map<String, String> params = new HashMap<>();
      RequestWS connectWS = new RequestWS();
      String url = LesConst.WEB_SERVICE_ROOT + "/profile/myprofile";
      String responseStr = connectWS.request(context, params, url);
      MsgWrapper.wrap(responseStr, msg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void readResults(Bundle bundle) {

    String userInfoStr = bundle.getString(AppConst.USER_INFO);
    // A reply without the user info entry leaves every view and cached field untouched.
    if (null == userInfoStr) {
      return;
    }

    try {
      // getString throws when a key is missing, so the first absent key skips every later step,
      // including the guarantee amount.
      JSONObject userInfo = new JSONObject(userInfoStr);

      certificationVerified = Utils.toIntValue(userInfo.getString("certification_verified"));
      certificationThumb = userInfo.getString("certification_thumb");
      certificationOriginal = userInfo.getString("certification_original");

      // Only 0 and 1 change the icon: 0 shows an arrow and 1 a check; any other value keeps the
      // current image.
      if (0 == certificationVerified) {
        verifyStatusView.setImageResource(R.drawable.ar_black);
      } else if (1 == certificationVerified) {
        verifyStatusView.setImageResource(R.drawable.chk);
      }

      phone = userInfo.getString("phone");
      if (!Utils.isNullOrEmpty(phone)) {
        contactStatusView.setImageResource(R.drawable.chk);
      }

      payType = userInfo.getString("pa_type");
      if (!Utils.isNullOrEmpty(payType)) {
        payAccountStatusView.setImageResource(R.drawable.chk);
      }

      // The verified note appears when certification is not required (flag 0), or is required and
      // approved (flag 1 and certification_verified 1), and phone and pay type are both non-empty.
      // For example, flag 1 with certification_verified 0 keeps the default notice even when phone
      // and pay type are set.
      if (0 == AppConst.userState.getUserCert() || (1 == AppConst.userState.getUserCert() && 1 == certificationVerified)) {
        if (!Utils.isNullOrEmpty(phone) && !Utils.isNullOrEmpty(payType)) {
          noticeBarView.setText(getResources().getString(R.string.digital_quality_verified_note));
        }
      }

      // Concatenation turns whatever JSON value my_gurantee holds into text, so a number 20 is
      // shown as "20".
      String moneyVal = "" + userInfo.get("my_gurantee");
      moneyValView.setText(moneyVal);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the icons on return from an edit screen; these pulls show no loading dialog.
    if (AppConst.userState.isLoggedIn()) {
      new PullThread().start();
    }
  }

  /**
   * Every row except back checks login first and opens the login popup for a guest; the guarantee
   * row and the add button lead to the same screen.
   */
  View.OnClickListener activityListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      if (R.id.backBtn == v.getId()) {
        back();

      } else if (R.id.guaranteeInfoWrap == v.getId() || R.id.addGuranteeBtn == v.getId()) {

        if (AppConst.userState.isLoggedIn()) {

          Bundle b = new Bundle();
          // back is passed as LesConst.YES in string form.
          b.putString("back", "" + LesConst.YES);
          Intent intent = new Intent(TransactionQualitySettingsActivity.this, DepositSettingsActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else {
          popupLoginWindow(null);
        }

      } else if (R.id.contactInfoWrap == v.getId()) {

        if (AppConst.userState.isLoggedIn()) {

          Intent intent = new Intent(TransactionQualitySettingsActivity.this, ProfileContactsSettingsActivity.class);
          startActivity(intent);

        } else {
          popupLoginWindow(null);
        }

      } else if (R.id.payAccountInfoWrap == v.getId()) {

        if (AppConst.userState.isLoggedIn()) {

          Intent intent = new Intent(TransactionQualitySettingsActivity.this, PayAccountSettingsActivity.class);
          startActivity(intent);

        } else {
          popupLoginWindow(null);
        }

      } else if (R.id.verifyInfoWrap == v.getId()) {

        if (AppConst.userState.isLoggedIn()) {

          Bundle b = new Bundle();

          // Forwards the cached certification state and image paths from the last parsed reply;
          // before any reply they are "-1", null and null.
          b.putString("certification", "" + certificationVerified);
          b.putString("certification_thumb", certificationThumb);
          b.putString("certification_original", certificationOriginal);

          Intent intent = new Intent(TransactionQualitySettingsActivity.this, CertificationPhotoActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else {

          popupLoginWindow(null);
        }

      }
    }
  };

}
