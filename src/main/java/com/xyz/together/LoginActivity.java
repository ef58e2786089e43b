/*
 * Signs a user in, either with a name and password posted to the app's login web service or
 * through QQ or Weibo authorisation, whose open id is then checked against the server. Clicks go
 * through activityListener, which blocks every sign-in path until the terms checkbox (picked) is
 * set; password login is also held behind a storage-permission dialog. login and checkAccount each
 * send their request on a background thread and pass the wrapped result to postHandler or
 * checkAccountHandler. Both methods share the global isLogining flag, which each handler clears.
 * Credentials saved after a successful password login are read back into the fields in onCreate.
 */
package com.xyz.together;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase {

    /**
     * Holds the activity itself so that anonymous listeners and handlers can pass it wherever a
     * Context is expected.
     */
    private final Context context = this;
    /**
     * Created in the Weibo authorisation callback from the app key and the returned token.
     */
    private UsersAPI mUsersAPI;
    private Oauth2AccessToken mAccessToken;
    private AuthInfo mAuthInfo;
    /**
     * Terms-and-privacy checkbox state: 0 is unchecked and 1 is checked. The pickIcon click
     * toggles it, and the submit, QQ, Weibo and WeChat buttons all check it before going on.
     */
    int picked = 0;
    private Tencent mTencent;
    /**
     * Share title and summary, read only by qqShare.
     */
    private String apiShareTitle = "让价值流动，让生活更美好";
    private String apiShareMsg = "通过让价值流动，让人们的生活变得更加美好。有好搭人，随时随地交换价值。找好物助力，找吃喝玩乐搭子，找学习监督或搭子，上好搭人。";
    private IUiListener mTencentListener = new BaseUIListener();
    /**
     * Starts empty and is overwritten by the QQ user-info callback. It is passed on to the sign-up
     * and phone-binding screens.
     */
    private String nickname = "";
    /**
     * Open id from QQ (the openid field) or Weibo (the numeric uid as text); it is the only
     * parameter checkAccount sends.
     */
    private String openId = null;
    /**
     * Set by the QQ or Weibo button before authorisation starts; onActivityResult uses it to
     * decide which SDK receives the result.
     */
    private String snsType = null;
    /**
     * Set only on the Weibo path, as a small JSON object carrying the uid; it stays null after a
     * QQ login.
     */
    private String additionalInfo = null;
    /**
     * Becomes true once the user accepts the storage dialog, so later submit taps skip the dialog
     * even if the permissions were not granted.
     */
    boolean priConfirmed = false;

    /**
     * postHandler receives /app/login results and checkAccountHandler receives /app/social/check
     * results; both are created in onCreate, so login and checkAccount must not run before it.
     */
    private Handler postHandler;
    private Handler checkAccountHandler;

    private ImageView backBtnView;
    private LinearLayout weixinBtnView;
    private LinearLayout qqBtnView;
    private LinearLayout weiboBtnView;
    private EditText userNameInpView;
    private EditText passInpView;
    private TextView findPassView;
    private Button submitBtnView;
    private Button signupBtnView;
    private ImageView pickIconView;
    private TextView termsLinkView;
    private TextView privacyLinkView;
    /**
     * Request code passed to requestPermissions when asking for storage read and write access.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
    /**
     * 确认对话框
     */
    public CommonDialog confirmDialogView;

    /**
     * Inflates a new dialog layout on each call, but the CommonDialog is built only on the first
     * call and then reused.
     */
    @Override
    public void popupConfirmWindow(String tip) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View formView = inflater.inflate(R.layout.confirm_dialog_cc, null);

        TextView tipText = formView.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(tip)) {
            tipText.setText(tip);
        }

        TextView cancelView = formView.findViewById(R.id.actCancel);
        cancelView.setText(getString(R.string.later_on));
        // The cancel button, labelled "later", and the confirm button share confirmListener, which
        // tells them apart by view id.
        cancelView.setOnClickListener(confirmListener);

        TextView confirmView = formView.findViewById(R.id.actConfirm);
        confirmView.setOnClickListener(confirmListener);

        if (confirmDialogView == null) {
            confirmDialogView = new CommonDialog(context, formView);
        }

        confirmDialogView.show();
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Declining skips the permission request: if the terms are checked, login starts at
            // once; otherwise the terms reminder toast is shown.
            if (R.id.actCancel == v.getId()) {
                confirmDialogView.dismiss();
                if (picked == 0) {
                    Toast.makeText(context, getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
            } else if (R.id.actConfirm == v.getId()) {
                // Accepting records priConfirmed before requesting both storage permissions, so
                // the next submit tap goes straight to the terms check and login.
                confirmDialogView.dismiss();
                priConfirmed = true;
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A QQ result goes to the Tencent instance. Every other case, including snsType still null
        // because no SNS button was tapped, goes to the base class and then to the Weibo
        // authorisation callback.
        if (AppConst.SNS_QQ.equals(snsType) && mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            mWBAPI.authorizeCallback(findActivity(context), requestCode, resultCode, data);
        }
    }

    /**
     * Opens SignUpActivity with the current nickname and an empty email; within this class only
     * ShareUiListener calls it, on both completion and cancel.
     */
    private void redirectToSignup() {
        Bundle bundle = new Bundle();
        bundle.putString("nickname", nickname);
        bundle.putString("email", "");

        Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
        i.putExtras(bundle);

        startActivity(i);
    }

    private void qqLogin() {
        // Comma-separated list of QQ permissions requested during authorisation.
        String scope = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
        mTencent.login(this, scope, mTencentListener);
    }

    /**
     * Builds a Qzone share with the class's title and summary, one target link and a one-item
     * image list; results go to ShareUiListener.
     */
    private void qqShare() {
        Bundle qqParams = new Bundle();
        qqParams.putString("req_type", "1");
        qqParams.putString("title", apiShareTitle);
        qqParams.putString("summary", apiShareMsg);
        qqParams.putString("targetUrl", "http://www.app.example/dimjob/digitchanimage/digitchan_android.png");

        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add("http://www.app.example/dimjob/digitchanimage/digitchan_android.png");
        qqParams.putStringArrayList("imageUrl", imageUrls);

        mTencent.shareToQzone(LoginActivity.this, qqParams, new ShareUiListener());
    }

    /**
     * Uses the QQ token stored by the preceding login, so it is called only from BaseUIListener
     * after authorisation succeeds.
     */
    private void getQQUserInfo() {
        UserInfo qqUserInfo = new UserInfo(context, mTencent.getQQToken());
        qqUserInfo.getUserInfo(new UserInfoUiListener());
    }

    /**
     * Handles the QQ login result and starts the chain that ends in checkAccount: this listener,
     * then UserInfoUiListener, then checkAccount.
     */
    private class BaseUIListener implements IUiListener {

        /**
         * If the response has no openid, getString throws; the catch shows a failure toast and the
         * chain stops before user info is requested.
         */
        protected void doComplete(JSONObject values) {
            try {
                openId = values.getString("openid");
                getQQUserInfo();
            } catch (Exception e) {
                Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onComplete(Object o) {
            // Casts the SDK's result object to JSONObject; a result of any other type would throw
            // ClassCastException here.
            doComplete((JSONObject) o);
        }

        @Override
        public void onError(com.tencent.tauth.UiError uiError) {
            Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Used only by qqShare; both completion and cancel go to the sign-up screen, and an error only
     * shows a toast.
     */
    private class ShareUiListener implements IUiListener {
        protected void doComplete(JSONObject values) {
            redirectToSignup();
        }


        @Override
        public void onComplete(Object o) {
            doComplete((JSONObject) o);
        }

        @Override
        public void onError(com.tencent.tauth.UiError uiError) {
            Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            redirectToSignup();
        }

    }

    private class UserInfoUiListener implements IUiListener {

        /**
         * A missing nickname only shows a toast; nickname keeps its earlier value (initially
         * empty) and checkAccount still runs with the openId stored by BaseUIListener.
         */
        protected void doComplete(JSONObject values) {
            try {
                nickname = values.getString("nickname");
            } catch (JSONException e) {
                Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
            }
            checkAccount(openId);
        }

        @Override
        public void onComplete(Object o) {
            doComplete((JSONObject) o);
        }

        @Override
        public void onError(com.tencent.tauth.UiError uiError) {
            Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Registers the Weibo API with the app key, a redirect URL and a comma-separated scope. It
     * must run before startAuth and onActivityResult, since both use mWBAPI.
     */
    private void initSdk() {
        mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "https://www.app.example/dimjob/login",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, mAuthInfo);
    }

    private void startAuth() {
        // Starts Weibo authorisation; the listener turns a valid token into an open id and passes
        // it to checkAccount.
        mWBAPI.authorize(findActivity(context), new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken token) {
                mAccessToken = token;
                mUsersAPI = new UsersAPI(context, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken);
                // With an invalid session the callback does nothing at all: no toast and no
                // account check.
                if (mAccessToken.isSessionValid()) {
                    Toast.makeText(LoginActivity.this, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();
                    // Long.parseLong throws NumberFormatException if the uid is not numeric. For
                    // uid "1234567890", openId becomes "1234567890" and additionalInfo becomes
                    // {"id":1234567890}.
                    long uid = Long.parseLong(mAccessToken.getUid());
                    openId = "" + uid;
                    additionalInfo = "{\"id\":" + uid + "}";
                    checkAccount(openId);
                }
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(LoginActivity.this, "微博授权出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "微博授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // wxApi is created with the WeChat app key, but no method in this class uses it.
        wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
        initSdk();
        // Created before the click listeners are attached, because the QQ button calls
        // isSessionValid on this instance.
        mTencent = Tencent.createInstance(AppConst.QQ_AP_ID, getApplicationContext());

        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        weixinBtnView = findViewById(R.id.weixinBtn);
        weixinBtnView.setOnClickListener(activityListener);

        qqBtnView = findViewById(R.id.qqBtn);
        qqBtnView.setOnClickListener(activityListener);

        weiboBtnView = findViewById(R.id.weiboBtn);
        weiboBtnView.setOnClickListener(activityListener);

        // The cache file holds the UTF-8-encoded user name and password joined by
        // LesConst.OBJECT_SP, as written by postHandler after a successful login.
        String inParamsCache = Utils.readTxtFile("log_ui.together.ini");
        String userName = "";
        String pass = "";
        if (!Utils.isNullOrEmpty(inParamsCache)) {
            // With no separator the split yields one element, so only the user name is filled in
            // and the password stays empty.
            String[] userLogon = inParamsCache.split(LesConst.OBJECT_SP);
            userName = Utils.decodeUTF8(userLogon[0], "");
            if (userLogon.length > 1) {
                pass = Utils.decodeUTF8(userLogon[1], "");
            }
        }

        userNameInpView = findViewById(R.id.userNameInp);
        passInpView = findViewById(R.id.passInp);

        userNameInpView.setText(userName);
        passInpView.setText(pass);
        // When a saved user name exists, focus goes to the password field so the user can type
        // straight into it.
        if (!Utils.isNullOrEmpty(userName)) {
            passInpView.requestFocus();
        }

        findPassView = findViewById(R.id.findPass);
        findPassView.setOnClickListener(activityListener);
        submitBtnView = findViewById(R.id.submitBtn);
        submitBtnView.setOnClickListener(activityListener);
        signupBtnView = findViewById(R.id.signupBtn);
        signupBtnView.setOnClickListener(activityListener);

        pickIconView = findViewById(R.id.pickIcon);
        pickIconView.setOnClickListener(activityListener);

        termsLinkView = findViewById(R.id.termsLink);
        termsLinkView.setOnClickListener(activityListener);

        privacyLinkView = findViewById(R.id.privacyLink);
        privacyLinkView.setOnClickListener(activityListener);

        // Handles the /app/login result that login posts from its worker thread.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The flag is cleared before any branch runs, so a failed or unparsable
                    // response still allows another login attempt.
                    AppConst.userState.setIsLogining(false);

                    if (msg.what == LesConst.YES) {
                        Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.login_congras), Toast.LENGTH_SHORT).show();

                        Bundle data = msg.getData();
                        String userInfo = data.getString("user");
                        if (!Utils.isNullOrEmpty(userInfo)) {
                            try {
                                JSONObject userJson = new JSONObject(userInfo);
                                // A uid that cannot be parsed falls back to 0L.
                                long uid = Utils.toLongValue(userJson.getString("uid"), 0L);
                                String uname = userJson.getString("uname");
                                String uphoto = userJson.getString("uphoto");
                                int hasuphoto = Utils.toIntValue(userJson.getString("hasuphoto"));
                                String uphone = userJson.getString("uphone");
                                // Any parsing error in the user JSON is swallowed, and the success
                                // path still goes on to save the credentials and open the main
                                // screen.
                                AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
                            } catch (Exception ce) {
                            }
                        }
                        //保存账号密码，下次打开时回填
                        String userName = userNameInpView.getText().toString().trim();
                        String pass = passInpView.getText().toString().trim();
                        // Saves the trimmed fields in the same format that onCreate reads back.
                        Utils.saveFile("log_ui.together.ini", Utils.encodeUTF8(userName) + LesConst.OBJECT_SP + Utils.encodeUTF8(pass));

                        // Opens TabMainActivity but does not call finish on this activity.
                        Intent i = new Intent(context, TabMainActivity.class);
                        startActivity(i);
                    } else {
                        Bundle data = msg.getData();
                        // The server's error text is read under LesConst.SIGNIN; if it is absent,
                        // a connection-unavailable message is shown instead.
                        String error = data.getString(LesConst.SIGNIN);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        } else {
                            error = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the /app/social/check result for a QQ or Weibo open id.
        checkAccountHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    AppConst.userState.setIsLogining(false);

                    Bundle data = msg.getData();
                    if (msg.what == LesConst.YES) {
                        long uid = Utils.toLongValue(data.getString(AppConst.USER_ID));
                        // A uid of 0 means no account is linked to this open id, so a dialog
                        // offers to register or bind one.
                        if (uid == 0) {
                            LayoutInflater inflater = LayoutInflater.from(context);
                            View formView = inflater.inflate(R.layout.confirm_dialog_social, null);
                            // This local dialog hides the confirmDialogView field; each check
                            // builds a new one.
                            final CommonDialog confirmDialogView = new CommonDialog(context, formView);

                            TextView cancelView = formView.findViewById(R.id.cancelIt);
                            cancelView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Declining closes the dialog and this activity.
                                    confirmDialogView.cancel();
                                    finish();
                                }
                            });

                            TextView confirmView = formView.findViewById(R.id.confirmIt);
                            confirmView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    confirmDialogView.cancel();

                                    //跳转到手机号绑定页面
                                    Bundle bundle = new Bundle();
                                    // Passes the SNS type, open id, nickname and Weibo info on to
                                    // the binding screen, then finishes this activity.
                                    bundle.putString("sns_type", snsType);
                                    bundle.putString("open_id", openId);
                                    bundle.putString("nickname", nickname);
                                    bundle.putString("additional_info", additionalInfo);

                                    Intent i = new Intent(context, SignUpByMobileOrSnsActivity.class);
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            confirmDialogView.show();
                        } else {
                            String userInfo = data.getString("user");
                            if (!Utils.isNullOrEmpty(userInfo)) {
                                try {
                                    JSONObject userJson = new JSONObject(userInfo);
                                    String uname = userJson.getString("uname");
                                    String uphoto = userJson.getString("uphoto");
                                    int hasuphoto = Utils.toIntValue(userJson.getString("hasuphoto"));
                                    String uphone = userJson.getString("uphone");

                                    // The uid stored here is the one from AppConst.USER_ID, not a
                                    // uid field inside the user JSON.
                                    AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
                                } catch (Exception ce) {
                                }
                            }

                            Toast.makeText(context, getResources().getString(R.string.login_congras), Toast.LENGTH_SHORT).show();
                            // On success the uid is saved to a separate cache file, and finish
                            // returns to the previous screen instead of opening the main screen.
                            Utils.saveFile("log_uid.together.ini", "" + uid);
                            finish();
                        }
                    } else {
                        // The error text for this request is read under LesConst.ERROR_500.
                        String error = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        } else {
                            error = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.submitBtn == v.getId()) {
                // The storage dialog is shown only when either permission is missing and the user
                // has not yet accepted it; otherwise the terms check follows.
                if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                        !priConfirmed) {
                    //请求存储读写权限
                    popupConfirmWindow(context.getResources().getString(R.string.login_storage_hint));
                } else {
                    if (picked == 0) {
                        Toast.makeText(context, LoginActivity.this.getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
                    } else {
                        login();
                    }
                }
            } else if (R.id.termsLink == v.getId()) {
                Uri uri = Uri.parse(getResources().getString(R.string.terms_web_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if (R.id.privacyLink == v.getId()) {
                Uri uri = Uri.parse(getResources().getString(R.string.privacy_web_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if (R.id.signupBtn == v.getId()) {
                Intent i = new Intent(LoginActivity.this, LoginOptionsActivity.class);
                startActivity(i);
            } else if (R.id.findPass == v.getId()) {
                Intent i = new Intent(LoginActivity.this, FindPassActivity.class);
                startActivity(i);
            } else if (R.id.weixinBtn == v.getId()) {
                if (picked == 0) {
                    Toast.makeText(context, LoginActivity.this.getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
                } else {
                    Intent namePassLoginIntent = new Intent(LoginActivity.this, FindPassActivity.class);
                    startActivity(namePassLoginIntent);
                }
            } else if (R.id.qqBtn == v.getId()) {
                if (picked == 0) {
                    Toast.makeText(context, LoginActivity.this.getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
                } else {
                    // snsType must be set before authorisation so that onActivityResult sends the
                    // result to the Tencent instance.
                    snsType = AppConst.SNS_QQ;
                    //QQ登录
                    if (!mTencent.isSessionValid()) {
                        // A new Tencent instance is created when there is no valid QQ session.
                        mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
                    }

                    qqLogin();
                }
            } else if (R.id.weiboBtn == v.getId()) {
                if (picked == 0) {
                    Toast.makeText(context, LoginActivity.this.getString(R.string.terms_n_privacy_pick_tip), Toast.LENGTH_LONG).show();
                } else {
                    // Marks the Weibo path, so onActivityResult falls through to the Weibo
                    // authorisation callback.
                    snsType = AppConst.SNS_SINA_WEIBO;
                    //微博登录
                    startAuth();
                }
            } else if (R.id.pickIcon == v.getId()) {
                // Toggles between 0 and 1 and swaps the checkbox image to match.
                if (picked == 0) {
                    picked = 1;
                    pickIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
                } else {
                    picked = 0;
                    pickIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
                }
            }
        }

    };

    /**
     * Ignored while another login or account check is in flight; both requests share the same
     * flag.
     */
    private void login() {
        if (AppConst.userState.getIsLogining()) {
            return;
        }

        final String userName = userNameInpView.getText().toString().trim();
        final String password = passInpView.getText().toString().trim();

        // Only the password is validated. When it fails, focus moves to the user name field and no
        // request is sent.
        boolean valid = Validator.validatePassword(password);
        if (!valid) {
            Toast.makeText(context, getString(R.string.login_error_tip), Toast.LENGTH_SHORT).show();
            userNameInpView.requestFocus();
            return;
        }

        try {
            // The request runs off the UI thread; MsgWrapper turns the raw result into the
            // message's what and data, which postHandler reads.
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", userName);
                    params.put("pass", password);

                    String result = (new RequestWS()).request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/login");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    postHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The flag is set after the thread starts; if starting the thread throws, the exception is
        // only printed and the flag is set anyway.
        AppConst.userState.setIsLogining(true);
    }

    /**
     * Sends only the open id; the SNS type and nickname stay in fields until the binding dialog
     * forwards them.
     */
    private void checkAccount(final String openId) {
        if (AppConst.userState.getIsLogining()) {
            return;
        }

        try {
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("open_id", openId);

                    String result = (new RequestWS()).request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/social/check");
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    checkAccountHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Set here and cleared when checkAccountHandler handles the response, so repeated taps do
        // nothing until the reply arrives.
        AppConst.userState.setIsLogining(true);
    }

}
