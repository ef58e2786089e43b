/*
 * Binds a phone number to the current user through a two-step form. The user enters a number and
 * taps the code link, which sends a verification SMS and starts a 60-second countdown on that
 * link, then enters the code and submits. Each network call runs on a new Thread that wraps the
 * result in a Message and posts it to its own handler: sendSmsHandler for the code request and
 * postHandler for the bind. The handlers show the outcome as toasts. A successful bind writes the
 * number into the shared AppConst.userState and closes the screen.
 */
package com.xyz.together.profile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.utils.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

public class BindMobileActivity extends ActivityBase {
/* Common variables */
    private final Context context = this;

/* user info view */
    private ImageView backBtnView;
    private EditText mobileInpView;
    private TextView getVerifyCodeView;
    private EditText verifyCodeInpView;
    private Button submitBtnView;  // 提交按钮View
    private TextView submitNoteView;
/* others */
    private Handler sendSmsHandler;
    /**
     * Both handlers are assigned in onCreate and used by the worker threads; each thread only
     * builds the Message, and the handler does all the toasts and navigation.
     */
    private Handler postHandler;
    // Activity层监听器--监听其中的按钮
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back and submit buttons share this listener; the code link has its own
            // lambda set in onCreate.
            if (R.id.backBtn == v.getId()) {
                // 返回
                back();
            } else if (R.id.submitBtn == v.getId()) {
                // 提交网络请求
                postData();
            }
        } //onClick() end
    };
/* Permission variables */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

    /**
     * 生命周期
     * 初始化，设置视图
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);

// 1. 初始化用户组件
        // 1. 后退按钮
        this.backBtnView = (ImageView)findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(this.activityListener);
        // 2. 电话输入框
        this.mobileInpView = (EditText)findViewById(R.id.mobileInp);
        // 3. 发送验证码按钮
        this.getVerifyCodeView = (TextView)findViewById(R.id.getVerifyCode);
        // An empty number shows a hint and starts nothing. Otherwise the SMS request and the
        // countdown start together, so the link counts down 60000 ms in 1000 ms steps whatever the
        // send result turns out to be.
        this.getVerifyCodeView.setOnClickListener(v -> {
            if (Utils.isNullOrEmpty(this.mobileInpView.getText().toString())) {  //手机号码为空
                Toast.makeText(this.context, this.getString(R.string.mobile_input_hint), Toast.LENGTH_LONG).show();
            } else {  //手机号码不为空
                this.sendSms();
                new CountDownTimerUtils(this.context, this.getVerifyCodeView, 60000L, 1000L).start();
            }
        });
        // 4. 验证码输入框
        this.verifyCodeInpView = (EditText)findViewById(R.id.verifyCodeInp);
        // 5. 提交按钮
        this.submitBtnView = (Button)findViewById(R.id.submitBtn);
        this.submitBtnView.setOnClickListener(this.activityListener);

// 2. 执行权限操作
        // 是否授权读写文件权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for external storage write access on each open where it is not yet granted;
            // request code 7 is the value handed to requestPermissions for this request.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
        }

// 3. 填充数据
        // 已认证但未绑定手机号时显示提示
        this.submitNoteView = (TextView)findViewById(R.id.submitNote);
        // The note is shown only when userCert is 1 and no phone is stored; any other cert value,
        // or an existing phone, hides it.
        if (AppConst.userState.getUserCert() == 1 && Utils.isNullOrEmpty(AppConst.userState.getUserPhone())) {
            this.submitNoteView.setVisibility(View.VISIBLE);
        } else {
            this.submitNoteView.setVisibility(View.GONE);
        }

// 4. 初始化请求处理器
        // 1. 发送验证码结果处理
        this.sendSmsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
// process incoming messages here
                try {
                    // A what equal to LesConst.YES is success; any other value is treated as
                    // failure, and the bundle is searched for a reason.
                    int cmd = msg.what;
                    Bundle respObj = msg.getData();
                // 处理网络响应
                // 成功
                    if (cmd == LesConst.YES) {
                        String respStr = respObj.getString("resp");
                        // The "resp" body is turned into an int, and only 1 counts as sent; any
                        // other value gives the send-failed toast, and any exception in this block
                        // shows DATA_UNLOADED instead.
                        int sendState = Utils.toIntValue(respStr);
                        if (sendState == 1) {  // 发送成功
                            Toast.makeText(context, getString(R.string.sended), Toast.LENGTH_LONG).show();
                        } else {  // 发送失败
                            Toast.makeText(context, getString(R.string.send_failed), Toast.LENGTH_LONG).show();
                        }
                    } else {  //失败
                        // 未登录
                        String needLogin = respObj.getString(LesConst.LOGGED_IN);
                        // Failure reasons are checked in order: a login flag opens the login
                        // popup, then a server error text is shown as it is, and with neither the
                        // generic connection message appears.
                        if (!Utils.isNullOrEmpty(needLogin)) {
                            popupLoginWindow(null);
                        } else {
                            // 服务器出错
                            String error500 = respObj.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(error500)) {
                                Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } /*else*/
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            } //handleMessage() end
        };
        // 2. 提交结果处理
        this.postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
// process incoming messages here
                int cmd = msg.what;
                Bundle respObj = msg.getData();
                try {
                    // 处理网络响应
                    // 成功
                    if (cmd == LesConst.YES) {
                        // On success the user's phone is the one bound, and the screen closes right after the toast.
                        AppConst.userState.setUserPhone(mobileInpView.getText().toString());
                        Toast.makeText(context, getString(R.string.bind_done), Toast.LENGTH_SHORT).show();
                        back();
                    } else {  // 失败
                        // Field errors for phone, code and password are joined in that order with
                        // nothing between them; if none is present, the failure is reported as a
                        // connection problem.
                        StringBuffer errorMsg = new StringBuffer();
                        // 手机号
                        String phoneError = respObj.getString(LesConst.PHONE);
                        if (!Utils.isNullOrEmpty(phoneError)) {
                            errorMsg.append("").append(phoneError);
                        }
                        // 验证码
                        String verifyCodeError = respObj.getString(LesConst.VERIFY_CODE);
                        if (!Utils.isNullOrEmpty(verifyCodeError)) {
                            errorMsg.append("").append(verifyCodeError);
                        }
                        // 密码
                        String passError = respObj.getString(LesConst.PASS);
                        if (!Utils.isNullOrEmpty(passError)) {
                            errorMsg.append("").append(passError);
                        }
                        // 显示提示信息
                        if (!Utils.isNullOrEmpty(errorMsg.toString())) {
                            Toast.makeText(context, errorMsg.toString(), Toast.LENGTH_LONG).show();
                        } else {  // 服务器错误--从资源中获取提示信息
                            Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    } //end else
                } catch (Exception e) {
                    // Any exception while reading the response ends as a generic bind-failed
                    // toast.
                    Toast.makeText(context, getString(R.string.bind_failed), Toast.LENGTH_SHORT).show();
                }
            } //handleMessage() end
        };
    } //onCreate() end

    // 发送短信
    public void sendSms() {
        String mobile = this.mobileInpView.getText().toString();
        // Repeats the empty check so that a call from anywhere other than the code link still
        // sends no request for an empty field.
        if (Utils.isNullOrEmpty(mobile)) {
            Toast.makeText(this.context, getString(R.string.mobile_input_hint), Toast.LENGTH_LONG).show();
            return;
        }
        // 网络请求线程
        new Thread() {
            public void run() {
                // 构建请求参数
                // 请求后台服务，发送校验码
                Map<String, String> restParams = new HashMap<>();
                restParams.put("phone", mobile);
                // The code request sends the number under the key "phone" with the BIND type,
                // while the bind request sends it under "mobile".
                restParams.put("type", AppConst.BIND);
                String requestResult = (new RequestWS()).request(context, restParams, LesConst.WEB_SERVICE_ROOT + "/app/gen_verify_code");
                // 响应结果
                Message msg = new Message();
                MsgWrapper.wrap(requestResult, msg);
                // Hands the wrapped result back, so the toast is shown by sendSmsHandler and not
                // on this worker thread.
                sendSmsHandler.sendMessage(msg);
            }
        }.start();
    } //sendSms() end

    // 提交数据
    private void postData() {
// 1. 构建请求参数
        // 获取输入的数据
        String mobile = this.mobileInpView.getText().toString();
        // Only the code is trimmed; the number is checked and sent as typed, spaces included.
        String verifyCode = this.verifyCodeInpView.getText().toString().trim();
        // 表单数据校验--不为空
        if (Utils.isNullOrEmpty(mobile)) {
            Toast.makeText(this.context, this.getString(R.string.mobile_input_hint), Toast.LENGTH_LONG).show();
            this.mobileInpView.requestFocus();
            return;
        }
        // 表单数据校验--不过长
        if ( 30 < mobile.length() ) {
            Toast.makeText(this.context, this.getString(R.string.mobile_input_to_long), Toast.LENGTH_LONG).show();
            this.mobileInpView.requestFocus();
            return;
        }
        // 表单数据校验--不为空
        if (Utils.isNullOrEmpty(verifyCode)) {
            Toast.makeText(this.context, this.getString(R.string.verify_code_hint), Toast.LENGTH_LONG).show();
            this.verifyCodeInpView.requestFocus();
            return;
        }
        // 参数组装
        Map<String, String> postParams = new HashMap<>();
        // The values are read before the thread starts, so edits made while the request runs do
        // not change what is posted.
        postParams.put("mobile", mobile);
        postParams.put("verify_code", verifyCode);
// 2. 校验手机号，并绑定
        // 线程，提交数据
        new Thread() {
            public void run() {
                // 1. 从网络请求数据
                String requestResult = (new RequestWS()).request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/bind_mobile");
                // 响应结果
                Message msg = new Message();  //从线程发送请求结果
                MsgWrapper.wrap(requestResult, msg);
                //发送结果处理
                postHandler.sendMessage(msg);
            }
        }.start();
    } //postData() end

} //class end
