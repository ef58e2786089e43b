/*
 * Lets the user write and send an email from four fields, with the subject and body prefilled from
 * the title and text extras. send checks the recipients field, shows a progress dialog and sends
 * on a new thread through MailSender. The outcome is posted to mailHandler, which dismisses the
 * dialog and then either leaves the screen or reports failure.
 */
package com.xyz.together;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.MailSender;

public class WriteEmailActivity extends ActivityBase {
	private ImageView backBtnView;
	private TextView submitView;
	private EditText inp1View;
	private EditText inp2View;
	private EditText inp3View;
	private EditText inp4View;
	
	private Handler mailHandler;
	private String title;
	private String text;
	
	/**
	 * Shown by send before the mail thread starts and dismissed by mailHandler when the outcome
	 * arrives.
	 */
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_email);
		
		Intent intent = this.getIntent();
		if(intent != null) {
			this.title = Utils.toStringValue(intent.getStringExtra("title"), "");
			this.text = Utils.toStringValue(intent.getStringExtra("text"), "");
		}
		
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);
		submitView = (TextView) this.findViewById(R.id.submit);
		submitView.setOnClickListener(this.activityListener);
		inp1View = (EditText) this.findViewById(R.id.inp1);
		inp2View = (EditText) this.findViewById(R.id.inp2);
		inp3View = (EditText) this.findViewById(R.id.inp3);
		inp3View.setText(this.title);
		inp4View = (EditText) this.findViewById(R.id.inp4);
		inp4View.setText(this.text);
		
		// YES means that every MailSender.send call returned without throwing; the screen then
		// closes through back().
		this.mailHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					progressDialog.dismiss();
					int status = msg.what;
					if(status == LesConst.YES) {
						Toast.makeText(WriteEmailActivity.this, 
								getResources().getString(R.string.POST_SUCCEED), Toast.LENGTH_SHORT).show();
						back();
					} else {
						Toast.makeText(WriteEmailActivity.this, 
								getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e){
					Toast.makeText(WriteEmailActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private OnClickListener activityListener = new OnClickListener(){
		public void onClick(View v) {
			 if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.submit == v.getId()) {
				send();
			}
		}
	};
	
	/**
	 * Recipients and cc are lists split on single spaces, and nothing happens if the first field
	 * is blank. One mail goes out per recipient and cc pair: to "a b" with cc "c d" sends four,
	 * a+c, a+d, b+c and b+d. Without cc, one mail goes to each recipient. Empty tokens from
	 * repeated spaces are skipped.
	 */
	private void send() {
		final String inp1 = inp1View.getText().toString();
		final String inp2 = inp2View.getText().toString();
		final String inp3 = inp3View.getText().toString();
		final String inp4 = inp4View.getText().toString();
		
		if(!Utils.isNullOrEmpty(inp1.trim()) ) {
			this.progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.SENDING));
			Thread mailThread = new Thread() {
				public void run() {
					String[] to = inp1.split(" ");
					String[] cc = null;
					if(!Utils.isNullOrEmpty(inp2.trim())) {
						cc = inp2.split(" ");
					}
					Message msg = new Message();
					try {
						for(String toAddr : to) {
							if(!toAddr.trim().equals("")) {
								if(cc == null) {
									MailSender mailSender = new MailSender();
									mailSender.setEmailType(LesConst.TEXT_HTML);
									mailSender.setTo(toAddr.trim());
									mailSender.setSubject(inp3);
									mailSender.setContent(inp4);
									mailSender.send();
								} else {
									for(String ccAddr : cc) {
										if(!ccAddr.trim().equals("")) {
											MailSender mailSender = new MailSender();
											mailSender.setEmailType(LesConst.TEXT_HTML);
											mailSender.setTo(toAddr.trim());
											mailSender.setCc(ccAddr.trim());
											mailSender.setSubject(inp3);
											mailSender.setContent(inp4);
											mailSender.send();
										}
									}
								}
							}
						}
						msg.what = LesConst.YES;
					} catch (Exception e) {
						msg.what = LesConst.NO;
						e.printStackTrace();
					}
					mailHandler.sendMessage(msg);
				}
			};
			mailThread.start();
		}
	}
}
