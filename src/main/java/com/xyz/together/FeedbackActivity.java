/*
 * Feedback form: the text is trimmed and checked for being empty or longer than 2000 characters,
 * then filtered, and sent together with the email field to /profile/addfeedback on a worker
 * thread. postHandler receives the wrapped reply on the main thread; on success it shows a
 * "posted" toast and leaves the screen, and otherwise it shows the text the server returned under
 * the SUBMIT key.
 */
package com.xyz.together;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends ActivityBase {
    private final Context context = this;
    private ImageView backBtnView;//返回按钮（控件对象）
    private EditText feedbackMailView;//反馈邮箱
    private EditText feedbackDescView;//反馈内容
    private TextView saveBtnView;//发布按钮
    private Handler postHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // 获取控件对象
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener( activityListener );
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener( activityListener );

        feedbackMailView = (EditText) findViewById(R.id.feedbackMail);
        feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);

        // UI事件处理
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Any status other than YES shows the server text from the SUBMIT key, and the
                // form stays open so the user can edit and resend.
                try {
                    int statusCode = msg.what;
                    if (statusCode == LesConst.YES) {
                        Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
                        back();
                    }
                    else {
                        Bundle mBundle = msg.getData();
                        // Get extras bundled
                        String resMsg = mBundle.getString(LesConst.SUBMIT);
                        Toast.makeText(FeedbackActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e) {
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    //点击事件监听
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            int vid = v.getId();
            if (R.id.backBtn == vid){
                back();
            }
            else if (R.id.saveBtn == vid) {
                submitData();
            }
        }
    };

    private void submitData() {
        // The email is sent as typed, untrimmed and unchecked, and may be empty.
        final String email = feedbackMailView.getText().toString();
        // Trimmed first, so input made only of whitespace counts as empty.
        String detail = feedbackDescView.getText().toString().trim();

        if (Utils.isNullOrEmpty(detail)) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }
        // Counted after trimming; for example, 2001 characters are rejected and 2000 are accepted.
        if (detail.length() > 2000) {
            Toast.makeText(this, "反馈内容最多2000 字符", Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }
        // The length check above uses the unfiltered text; the filtered copy is the one that is
        // sent.
        final String detailTemp = Utils.filterText(detail, "");
        // The "posting" toast appears before the request starts, and each tap that passes the
        // checks starts a new request.
        Toast.makeText(this, getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();
        // 开启线程请求数据
        new Thread() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("email", email);
                paramMap.put("detail", detailTemp);

                // Blocking call on this worker thread; it uses the final locals captured from
                // submitData.
                String httpResp = (new RequestWS()).request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/addfeedback");

                Message msg = new Message();
                MsgWrapper.wrap(httpResp, msg);

                // The reply reaches the UI only through postHandler, which runs on the main
                // thread.
                postHandler.sendMessage(msg);
            }
        }.start();
    }
}
