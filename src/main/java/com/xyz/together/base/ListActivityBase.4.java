package com.xyz.together.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.webservice.endpoint.RequestWS;
import java.util.HashMap;
import java.util.Map;

public class ListActivityBase extends ListActivity {
    private final Context context = this;

    /**
     * 创建一个正在加载框
     */
    protected Dialog createLoadingDialog(Context context, String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView)v.findViewById(R.id.loadingImg);
        TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);// 不可以用"返回键"取消
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        Window window = loadingDialog.getWindow();
        window.getDecorView().setBackgroundResource(android.R.color.transparent);

        return loadingDialog;

    }

    protected Handler silentLoginHandler;

    /**
     * 静默登录：读取本地保存的账号和设备UID，并请求服务器登录
     */
    protected void silentLogin() {
        try {
            new Thread() {
                public void run() {
                    String loginStr = Utils.readTxtFile("log_ui.together.ini");
                    String name = null;
                    String pass = null;
                    if (!Utils.isNullOrEmpty(loginStr)) {
                        String[] strArray = loginStr.split(LesConst.OBJECT_SP);
                        name = Utils.decodeUTF8(strArray[0]);
                        if (strArray.length > 1){
                            pass = Utils.decodeUTF8(strArray[1]);
                        }
                    }
                    String cacheLog = Utils.readTxtFile("log_uid.together.ini");
                    Map<String, String> paramsMap;
                    String responseMessage;
                    // 1、用户名和密码都存在且当前未在登录中
                    if (!Utils.isNullOrEmpty(name) && !Utils.isNullOrEmpty(pass)) {
                        if(!AppConst.userState.getIsLogining()) {
                            paramsMap = new HashMap<String, String>();
                            if (!Utils.isNullOrEmpty(name)) {
                                paramsMap.put("name", name);
                            }
                            if (!Utils.isNullOrEmpty(pass)) {
                                paramsMap.put("pass", pass);
                            }
                            if (!Utils.isNullOrEmpty(cacheLog)) {
                                paramsMap.put("puid", cacheLog);
                            }
                            responseMessage = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
                            Message msg = new Message();
                            MsgWrapper.wrap(responseMessage, msg);
                            silentLoginHandler.sendMessage(msg);
                        }
                    }
                    // 2、账号不完整时使用UID
                    else {
                        if (!Utils.isNullOrEmpty(cacheLog)) {
                            // 当前未在登录中
                            if(!AppConst.userState.getIsLogining()) {
                                paramsMap = new HashMap<String, String>();
                                if (!Utils.isNullOrEmpty(name)) {
                                    paramsMap.put("name", name);
                                }
                                if (!Utils.isNullOrEmpty(pass)) {
                                    paramsMap.put("pass", pass);
                                }
                                if (!Utils.isNullOrEmpty(cacheLog)) {
                                    paramsMap.put("puid", cacheLog);
                                }
                                responseMessage = new RequestWS().request(context, paramsMap, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
                                Message msg = new Message();
                                MsgWrapper.wrap(responseMessage, msg);
                                silentLoginHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
