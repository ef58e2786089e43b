/*
 * Shows a broker's account page with four tabbed panels (logo, base info, pay account, deposit)
 * and a bottom membership bar. onCreate reads a "biz_id" string from the intent. When that
 * resolves to 0, a background thread calls a pre-add service whose reply sets bizId; otherwise
 * another thread fetches the broker record, and readResults copies it into the views. Each thread
 * hands its Message to a handler built in onCreate, which closes the loading dialog and acts on
 * the result. One shared click listener switches tabs and opens the editing screens, passing bizId
 * on as a string.
 */
package com.xyz.together.broker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.WebPageActivity;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.AddProductActivity;
import com.xyz.together.profile.MyBizProductsActivity;
import com.xyz.together.shop.ShopActivity;
import com.xyz.together.webservice.endpoint.broker.PreAddBrokerWS;
import com.xyz.together.webservice.endpoint.profile.broker.MyBrokerWS;

import org.json.JSONObject;

public class BrokerAccountActivity extends ActivityBase
	//Intent中获取参数如下：
	// "biz_id"
{
	/**
	 * The activity itself, kept as a Context for inflating layouts, building dialogs and calling
	 * the web services.
	 */
	private final Context context = this;
	/**
	 * 0 means no broker id is known yet; it is set from the intent in onCreate or from a
	 * successful pre-add reply, and most editor clicks refuse to continue while it is still 0.
	 */
	private long bizId;
	//Binding UI Widgets
	private RelativeLayout bizInfoBoxView;
	private TextView baseInfoTabView;
	private RelativeLayout logoBoxView;
	private TextView logoTabView;
	private RelativeLayout locBoxView;
	private LinearLayout locInpBoxView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;

	private LinearLayout botBarBoxView;
	/**
	 * Hidden until readResults finds an active, unexpired membership (is_biz 1, is_biz_expired 0);
	 * only then are the item management and creation buttons reachable.
	 */
	private LinearLayout moreActionsBoxView;  //需要登录成功后判断权限界面的显示
	private TextView viewShopBtnView;

	private EditText locInpView;
	private ImageView bizLogoView;
	private FrameLayout logoInpView;
	private ImageView picPickerView;
	private TextView picPickerTipView;
	private TextView editBizInfoView;
	private LinearLayout bizInfoInpView;
	private TextView bizNameView;
	private TextView bizDescView;
	private TextView bizCatView;
	private TextView bizWeixinView;
	private TextView bizPhoneView;
	private TextView bizQqView;
	private TextView bizGzhView;
	private TextView bizWeiboView;
	private TextView bizDouyinView;
	private TextView bizKuaishouView;
	private TextView bizWebsiteView;

	private TextView editPayInfoView;
	private LinearLayout payInfoInpView;
	private TextView alipayOptView;
	private TextView bankOptView;
	private TextView othersOptView;
	private TextView accountNoView;
	private TextView accountNameView;

	private TextView editDepositInfoView;
	private LinearLayout depositInfoInpView;
	private TextView depositInfoView;

	/**
	 * Membership flags copied from the broker record; together they decide whether the
	 * open-membership button or the expiry note and extra actions are shown.
	 */
	private int isBiz = 0;
	private int isBizExpired = 0;
	private String bizExpireTime = "";
	private int bizStatus; //1 -audited
	private TextView openMembershipView;
	private TextView openMembershipNoteView;

	/**
	 * Numeric pay account type from "biz_pa_type", compared against each option view's tag to
	 * highlight the chosen one.
	 */
	private int payAccountType;
	private RelativeLayout payInfoBoxView;
	private TextView accountInfoTabView;

	private RelativeLayout depositInfoBoxView;
	private TextView depositInfoTabView;

	private TextView manItemsBtnView;
	private TextView createItemBtnView;
	private TextView guranteeBtnView;

	/**
	 * Created and shown at the end of onCreate and cancelled by whichever response handler runs
	 * first; both handlers check for null and for isShowing before cancelling.
	 */
	public Dialog loadingDialog;

	//handler & thread
	private Handler respHandler;

	/**
	 * Receives the pre-add reply; on success it stores the new bizId, so later editor clicks pass
	 * that id instead of stopping at the zero check.
	 */
	private Handler preAddBizRespHandler;

	//Dialog
	private CommonDialog payComfirmDialogView;  //开店缴费提醒
	/**
	 * Built lazily on first use and then reused, so repeated taps show the same dialog with fresh
	 * listeners attached.
	 */
	private CommonDialog verifyComfirmDialogView;  //认证提醒

	/**
	 * Asks the broker to confirm before verification; confirming opens OpenBrokerPayActivity with
	 * the current bizId, while this page stays open underneath.
	 */
	private void popupVerifyComfirmDialog()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (verifyComfirmDialogView == null)
		{
			verifyComfirmDialogView = new CommonDialog(context, view);
		}

		// The tip and button views are looked up through the dialog, which hosts the inflated
		// confirm layout, not through the activity's own layout.
		TextView tipTextView = (TextView)verifyComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.verify_notice));
		TextView cancelBtn = (TextView)verifyComfirmDialogView.findViewById(R.id.actCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				verifyComfirmDialogView.cancel();
			}
		});
		TextView confirmBtn = (TextView)verifyComfirmDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The dialog is closed before the next screen starts, so it is not left showing
				// when the user returns here.
				verifyComfirmDialogView.cancel();

				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(BrokerAccountActivity.this, OpenBrokerPayActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		verifyComfirmDialogView.show();
	}

	//监听器
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		// Dispatches on the clicked view's id. Several ids can lead to the same target, so a whole
		// row and its edit label behave alike.
		public void onClick(View v)
		{
			if(R.id.backBtn == v.getId())
			{
				back();
			}
			else if(R.id.shopRightsBtn == v.getId())
			{
				// Opens the shared web page screen, with its URL and header taken from string
				// resources.
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.shop_rights_web_link));
				bundle.putString("title", getResources().getString(R.string.shop_rights_header));
				Intent intent = new Intent(BrokerAccountActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.viewShopBtn == v.getId())
			{
				//直接查看店铺页面
                Bundle bundle = new Bundle();
                // bizId goes out as a string, the same form onCreate reads back through
                // getStringExtra.
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, ShopActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.logoTab == v.getId())
			{
				// Each tab branch follows one pattern: it underlines and colours its own tab,
				// resets the other three to no background in dark grey, shows its own box and
				// hides the other three, so exactly one panel is visible after any tab click.
				logoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				logoTabView.setTextColor(getResources().getColor(R.color.app_color));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

				logoBoxView.setVisibility(View.VISIBLE);
				bizInfoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			}
			else if(R.id.baseInfoTab == v.getId())
			{
				baseInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.red));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

				bizInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			}
			else if(R.id.accountInfoTab == v.getId())
			{
				accountInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.red));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				depositInfoTabView.setBackgroundResource(0);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

				payInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				bizInfoBoxView.setVisibility(View.GONE);
				depositInfoBoxView.setVisibility(View.GONE);
			}
			else if(R.id.depositInfoTab == v.getId())
			{
				depositInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
				depositInfoTabView.setTextColor(getResources().getColor(R.color.red));
				baseInfoTabView.setBackgroundResource(0);
				baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				accountInfoTabView.setBackgroundResource(0);
				accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				logoTabView.setBackgroundResource(0);
				logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

				depositInfoBoxView.setVisibility(View.VISIBLE);
				logoBoxView.setVisibility(View.GONE);
				bizInfoBoxView.setVisibility(View.GONE);
				payInfoBoxView.setVisibility(View.GONE);
			}
			else if(R.id.openMembership == v.getId())
			{
				//弹出经纪人认证提醒
				popupVerifyComfirmDialog();

			}
			else if(R.id.logoInp == v.getId() || R.id.picPicker == v.getId() || R.id.picPickerTip == v.getId())
			{
				//选择LOGO上传目录
                if(bizId == 0)
                {
                    // Without a broker id there is nothing to edit, so the page shows a parameter
                    // error and leaves through back() instead of opening the editor.
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }

				Bundle bundle = new Bundle();
				// "from" tells the upload screen which caller opened it; here the value is "shop".
				bundle.putString("from", "shop");
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(BrokerAccountActivity.this, LogoUploadDirsActivity.class);
				intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.locInpBox == v.getId() || R.id.locInp == v.getId())
			{
				//跳转到地区设置界面
				Bundle bundle = new Bundle();
				// Unlike the editors below, this branch has no bizId check, so the current value,
				// 0 included, is passed to the location screen.
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(BrokerAccountActivity.this, BrokerLocSetActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.editBizInfo == v.getId() || R.id.bizInfoInp == v.getId())
			{
				//跳转到编辑店铺基础信息界面
                if(bizId == 0)
                {
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }

                Bundle bundle = new Bundle();
				bundle.putString("from", "shop");
				// Same zero guard as the logo branch; the settings screen gets both the "shop"
				// caller tag and the id.
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(BrokerAccountActivity.this, BrokerSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.editPayInfo == v.getId() || R.id.payInfoInp == v.getId())
			{

                if(bizId == 0)
                {
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                //转到用户售卖货款设置界面
                Bundle bundle = new Bundle();
                // This branch and the ones below each repeat the zero guard before passing bizId
                // to their target screen.
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, BrokerPayAccountSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.editDepositInfo == v.getId() || R.id.depositInfoInp == v.getId() || R.id.guranteeBtn == v.getId())
			{
                if(bizId == 0)
                {
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                //转到保证金设置界面
                Bundle bundle = new Bundle();
                bundle.putString("from", "shop");
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, BrokerDepositSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.manItemsBtn == v.getId())
			{
                if(bizId == 0)
                {
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                //转到产品管理界面
                Bundle bundle = new Bundle();
                // The product screens get "biz" as the caller tag, not the "shop" value used by
                // the settings editors.
                bundle.putString("from", "biz");
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, MyBizProductsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.createItemBtn == v.getId())
			{
                if(bizId == 0)
                {
                    Toast.makeText(BrokerAccountActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                //转到新建产品界面
                Bundle bundle = new Bundle();
                bundle.putString("from", "biz");
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, AddProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
			else if(R.id.refreshBtn == v.getId())
			{
				// Refresh starts a new instance of this activity with the current bizId, so that
				// instance reloads the same record. The current instance is finished.
				Intent intent = new Intent(BrokerAccountActivity.this,
											BrokerAccountActivity.class);
				// The key and string form match what onCreate reads, so the new instance fetches
				// the same broker record.
				intent.putExtra("biz_id", bizId+"");
				startActivity(intent);
				finish();
			}
		}
	};

	//预添加经纪人，获取biz_id
	class PullPreAddBizThread extends Thread
	{
		/**
		 * Runs the pre-add request off the UI thread and always posts the message, even when the
		 * request threw, so the handler still runs and closes the loading dialog.
		 */
		public void run()
		{
			// A fresh Message has what equal to 0 and an empty data bundle until the wrapper fills
			// it from the reply.
			Message message = new Message();
			pullPreAddBizData(message);
			preAddBizRespHandler.sendMessage(message);
		}
	}

	//获取biz_id
	private void pullPreAddBizData(Message m)
	{
		// Any failure in the request or in wrapping is only printed; the caller then sends the
		// message in whatever state it was left.
		try
		{
			PreAddBrokerWS myBizWS = new PreAddBrokerWS();
			String json = myBizWS.request(context);
			MsgWrapper.wrap(json, m);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	class PullThread extends Thread
	{
		/**
		 * Same pattern as the pre-add thread, but fetches the full record for the current bizId
		 * and posts it to respHandler.
		 */
		public void run()
		{
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	//说明：登录用户获取自己的聚店信息
	private void pullData(Message msg)
	{
		try
		{
			MyBrokerWS myBizWS = new MyBrokerWS();
			// The request is made with bizId, which is non-zero on this path because onCreate
			// starts this thread only when bizId is not 0.
			String json = myBizWS.request(context, bizId);
			MsgWrapper.wrap(json, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//读取返回结果
	private void readResults(Bundle bundle)
	{
		// The record arrives as a JSON string under AppConst.BIZ_INFO; without it the panels stay
		// as the layout left them.
		String bizInfo = bundle.getString(AppConst.BIZ_INFO);
		if(bizInfo == null)
		{
			return;
		}

		try
		{
			// The main boxes are shown before parsing, so they stay visible even if parsing stops
			// partway.
			logoBoxView.setVisibility(View.VISIBLE);
			locBoxView.setVisibility(View.VISIBLE);
			payInfoBoxView.setVisibility(View.VISIBLE);
			botBarBoxView.setVisibility(View.VISIBLE);

			openMembershipNoteView.setVisibility(View.VISIBLE);

			//解析数据，显示到界面上
			JSONObject jsonObj = new JSONObject(bizInfo);
			// org.json's getString throws when a key is missing. Every top-level key read here
			// without a has() check is therefore required, and a missing one skips all the fields
			// after it through the catch below.
			String name = jsonObj.getString("name");
			bizNameView.setText(name == null ? "": name);
			// The logo is loaded only when a photo path is present, which keeps whatever image the
			// layout already shows.
			String photoNormal = jsonObj.getString("photo_normal");
			if(!Utils.isNullOrEmpty(photoNormal))
			{
				loadImage(bizLogoView, photoNormal);
			}
			String desc = jsonObj.getString("desc");
			bizDescView.setText(desc == null ? "" : desc);
			String bizCatName = jsonObj.getString("biz_cat_name");
			bizCatView.setText(bizCatName == null ? "" : bizCatName);
			String cityName = jsonObj.getString("city_name");
			locInpView.setText(cityName == null ? "" : cityName);

			// is_biz, is_biz_expired and status must be numbers, or getInt throws and parsing
			// stops here.
			isBiz = jsonObj.getInt("is_biz");
			isBizExpired = jsonObj.getInt("is_biz_expired");
			bizExpireTime = jsonObj.getString("expire_time");

			bizStatus = jsonObj.getInt("status");
			// Only status 1 relabels the view-shop button; any other status keeps its layout text.
			if(bizStatus == 1)
			{
				//店铺是通过审核的
				viewShopBtnView.setText(getResources().getString(R.string.view_shop_page));
			}

			// Each contact row stays hidden unless its value is non-empty. Visibility is set on
			// the value's parent, so the label and value appear or hide together.
			String bizWeixin = jsonObj.getString("biz_weixin");
			if(!Utils.isNullOrEmpty(bizWeixin))
			{
				bizWeixinView.setText(bizWeixin);
				((View)bizWeixinView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizPhone = jsonObj.getString("biz_phone");
			if(!Utils.isNullOrEmpty(bizPhone))
			{
				bizPhoneView.setText(bizPhone);
				((View)bizPhoneView.getParent()).setVisibility(View.VISIBLE);
			}
			// "infoset" itself is required, but its entries are optional: each is read only after
			// has(), so a missing key leaves the value null and its row hidden.
			JSONObject shopInfoSet = jsonObj.getJSONObject("infoset");
			String bizQQ = null;
			if(shopInfoSet.has("biz_qq"))
			{
				bizQQ = shopInfoSet.getString("biz_qq");
			}
			if(!Utils.isNullOrEmpty(bizQQ))
			{
				bizQqView.setText(bizQQ);
				((View)bizQqView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizWeibo = null;
			if(shopInfoSet.has("biz_weibo"))
			{
				bizWeibo = shopInfoSet.getString("biz_weibo");
			}
			if(!Utils.isNullOrEmpty(bizWeibo))
			{
				bizWeiboView.setText(bizWeibo);
				((View)bizWeiboView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizDouyin = null;
			if(shopInfoSet.has("biz_douyin"))
			{
				bizDouyin = shopInfoSet.getString("biz_douyin");
			}
			if(!Utils.isNullOrEmpty(bizDouyin))
			{
				bizDouyinView.setText(bizDouyin);
				((View)bizDouyinView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizKuaishou = null;
			if(shopInfoSet.has("biz_kuaishou"))
			{
				bizKuaishou = shopInfoSet.getString("biz_kuaishou");
			}
			if(!Utils.isNullOrEmpty(bizKuaishou))
			{
				bizKuaishouView.setText(bizKuaishou);
				((View)bizKuaishouView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizGzh = null;
			if(shopInfoSet.has("biz_gzh"))
			{
				bizGzh = shopInfoSet.getString("biz_gzh");
			}
			if(!Utils.isNullOrEmpty(bizGzh))
			{
				bizGzhView.setText(bizGzh);
				((View)bizGzhView.getParent()).setVisibility(View.VISIBLE);
			}
			String bizWebsite = null;
			if(shopInfoSet.has("biz_website"))
			{
				bizWebsite = shopInfoSet.getString("biz_website");
			}
			if(!Utils.isNullOrEmpty(bizWebsite))
			{
				bizWebsiteView.setText(bizWebsite);
				((View)bizWebsiteView.getParent()).setVisibility(View.VISIBLE);
			}
			//支付账号类型
			String bizPaType = jsonObj.getString("biz_pa_type");
			// Each option view carries its type number as a tag. If "biz_pa_type" is "2" and
			// bankOptView's tag converts to 2, only the bank option turns app-coloured; options
			// never matched keep their layout colour.
			if(!Utils.isNullOrEmpty(bizPaType))
			{
				payAccountType = Utils.toIntValue(bizPaType);
				if(Utils.toIntValue(alipayOptView.getTag()) == payAccountType)
				{
					alipayOptView.setTextColor(getResources().getColor(R.color.app_color));
				}
				if(Utils.toIntValue(bankOptView.getTag()) == payAccountType)
				{
					bankOptView.setTextColor(getResources().getColor(R.color.app_color));
				}
				if(Utils.toIntValue(othersOptView.getTag()) == payAccountType)
				{
					othersOptView.setTextColor(getResources().getColor(R.color.app_color));
				}
			}
			//支付账号
			String bizPaNo = jsonObj.getString("biz_pa_no");
			// Account number and holder name are shown as received, with no masking.
			accountNoView.setText(bizPaNo == null ? "" : bizPaNo);
			//支付账号相关姓名
			String bizPaName = jsonObj.getString("biz_pa_name");
			accountNameView.setText(bizPaName == null ? "" : bizPaName);


			// Example: is_biz 0 shows the open-membership button. is_biz 1 with is_biz_expired 1
			// shows it too. is_biz 1 with is_biz_expired 0 instead shows "有效期至：" plus expire_time
			// and the extra actions. Any other combination shows neither.
			if(isBiz == 0 || (isBiz == 1 && isBizExpired == 1))
			{
				openMembershipView.setVisibility(View.VISIBLE);
			}
			else if(isBiz == 1 && isBizExpired == 0)
			{
				String note = "有效期至：" + bizExpireTime;
				openMembershipNoteView.setText(note);
				moreActionsBoxView.setVisibility(View.VISIBLE);
			}

			//保障金
			String bizDepositVal = jsonObj.getString("biz_deposit_val");
			// The deposit amount is shown with the yuan suffix, so "500" becomes "500元".
			depositInfoView.setText((bizDepositVal == null ? "" : bizDepositVal+"元"));

			// Once a deposit value exists, the bottom-bar guarantee button is hidden; the deposit
			// tab still leads to the same settings screen.
			if(!Utils.isNullOrEmpty(bizDepositVal))
			{
				guranteeBtnView.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			// ignore
		}
	}

	//支付认证费用
	private void popupPayComfirmDialog()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if (payComfirmDialogView == null)
		{
			payComfirmDialogView = new CommonDialog(context, view);
		}

		TextView tipTextView = (TextView)payComfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getResources().getString(R.string.open_shop_tip));
		TextView cancelBtn = (TextView)payComfirmDialogView.findViewById(R.id.actCancel);
		cancelBtn.setText(getResources().getString(R.string.try_later));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				payComfirmDialogView.cancel();
			}
		});
		TextView confirmBtn = (TextView)payComfirmDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setText(getResources().getString(R.string.continue_open));
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				payComfirmDialogView.cancel();

                Bundle bundle = new Bundle();
                bundle.putString("biz_id", bizId+"");
                Intent intent = new Intent(BrokerAccountActivity.this, OpenBrokerPayActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                finish();
			}
		});

		payComfirmDialogView.show();
	}

	/**
	 * Binds the views and listeners, builds both response handlers, and only then starts one of
	 * the two background threads, because each thread's run() posts to a handler field that must
	 * already be assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broker_account);

        //取值
        Intent intent = getIntent();
        if (intent != null)
        {
            // The id arrives as a string extra and is converted to a long; the zero test further
            // down decides which request runs.
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
        }

		//绑定UI控件
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		viewShopBtnView = (TextView)findViewById(R.id.viewShopBtn);
		viewShopBtnView.setOnClickListener(activityListener);

		//广告条
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		// The banner fields and rootActivityListener are not declared in this class; they are
		// wired here so the close button dismisses the banner.
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		logoBoxView = (RelativeLayout)findViewById(R.id.logoBox);
		logoTabView = (TextView)findViewById(R.id.logoTab);
		logoTabView.setOnClickListener(activityListener);
		locBoxView = (RelativeLayout)findViewById(R.id.locBox);
		locInpBoxView = (LinearLayout)findViewById(R.id.locInpBox);
		locInpBoxView.setOnClickListener(activityListener);
		locInpView = (EditText)findViewById(R.id.locInp);
		locInpView.setOnClickListener(activityListener);
		// Turning off focus keeps the keyboard from opening on the location field, so a tap just
		// fires the click listener and opens the location screen.
		locInpView.setFocusable(false);
		locInpView.setFocusableInTouchMode(false);

		bizInfoBoxView = (RelativeLayout)findViewById(R.id.bizInfoBox);
		baseInfoTabView = (TextView)findViewById(R.id.baseInfoTab);
		baseInfoTabView.setOnClickListener(activityListener);

		payInfoBoxView = (RelativeLayout)findViewById(R.id.payInfoBox);
		accountInfoTabView = (TextView)findViewById(R.id.accountInfoTab);
		accountInfoTabView.setOnClickListener(activityListener);

		depositInfoBoxView = (RelativeLayout)findViewById(R.id.depositInfoBox);
		depositInfoTabView = (TextView)findViewById(R.id.depositInfoTab);
		depositInfoTabView.setOnClickListener(activityListener);

		bizLogoView = (ImageView)findViewById(R.id.bizLogo);
		logoInpView = (FrameLayout)findViewById(R.id.logoInp);
		logoInpView.setOnClickListener(activityListener);
		picPickerView = (ImageView)findViewById(R.id.picPicker);
		picPickerView.setOnClickListener(activityListener);
		picPickerTipView = (TextView)findViewById(R.id.picPickerTip);
		picPickerTipView.setOnClickListener(activityListener);

		editBizInfoView = (TextView)findViewById(R.id.editBizInfo);
		editBizInfoView.setOnClickListener(activityListener);
		bizInfoInpView = (LinearLayout)findViewById(R.id.bizInfoInp);
		bizInfoInpView.setOnClickListener(activityListener);
		bizNameView = (TextView)findViewById(R.id.bizName);
		bizDescView = (TextView)findViewById(R.id.bizDesc);
		bizCatView = (TextView)findViewById(R.id.bizCat);
		bizWeixinView = (TextView)findViewById(R.id.bizWeixin);
		bizPhoneView = (TextView)findViewById(R.id.bizPhone);
		bizQqView = (TextView)findViewById(R.id.bizQq);
		bizGzhView = (TextView)findViewById(R.id.bizGzh);
		bizWeiboView = (TextView)findViewById(R.id.bizWeibo);
		bizDouyinView = (TextView)findViewById(R.id.bizDouyin);
		bizKuaishouView = (TextView)findViewById(R.id.bizKuaishou);
		bizWebsiteView = (TextView)findViewById(R.id.bizWebsite);

		editPayInfoView = (TextView)findViewById(R.id.editPayInfo);
		editPayInfoView.setOnClickListener(activityListener);
		payInfoInpView = (LinearLayout)findViewById(R.id.payInfoInp);
		payInfoInpView.setOnClickListener(activityListener);
		alipayOptView = (TextView)findViewById(R.id.alipayOpt);
		bankOptView = (TextView)findViewById(R.id.bankOpt);
		othersOptView = (TextView)findViewById(R.id.othersOpt);
		accountNoView = (TextView)findViewById(R.id.accountNo);
		accountNameView = (TextView)findViewById(R.id.accountName);

		editDepositInfoView = (TextView)findViewById(R.id.editDepositInfo);
		editDepositInfoView.setOnClickListener(activityListener);
		depositInfoInpView = (LinearLayout)findViewById(R.id.depositInfoInp);
		depositInfoInpView.setOnClickListener(activityListener);
		depositInfoView = (TextView)findViewById(R.id.depositInfo);

		botBarBoxView = (LinearLayout)findViewById(R.id.botBarBox);
		// The open-membership button starts the verification confirm dialog; readResults decides
		// whether it is visible.
		openMembershipView = (TextView)findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		openMembershipNoteView = (TextView)findViewById(R.id.openMembershipNote);

		moreActionsBoxView = (LinearLayout)findViewById(R.id.moreActionsBox);
		manItemsBtnView = (TextView)findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);
		guranteeBtnView = (TextView)findViewById(R.id.guranteeBtn);
		guranteeBtnView.setOnClickListener(activityListener);
		createItemBtnView = (TextView)findViewById(R.id.createItemBtn);
		createItemBtnView.setOnClickListener(activityListener);

        //消息处理函数，后台主程
        preAddBizRespHandler = new MessageHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    // The loading dialog is closed first, so it goes away whether the pre-add call
                    // succeeded or not.
                    if ((loadingDialog != null) && loadingDialog.isShowing())
                    {
                        loadingDialog.cancel();
                    }

                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES)
                    {
                        // The id comes back as a string; the explicit default of 0 keeps bizId at
                        // "unknown" when the reply lacks a usable value.
                        bizId = Utils.toLongValue(bundle.getString("biz_id"), 0);
                    }
                    else
                    {
                        // On failure, a non-empty ERROR_500 entry in the bundle is shown as a
                        // toast; otherwise the failure is silent.
                        String error_desc = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error_desc))
                        {
                            Toast.makeText(BrokerAccountActivity.this, error_desc, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        };

		// Handles the record fetch: success fills the panels through readResults; failure is
		// checked only for the not-logged-in marker.
		respHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					//隐藏Loading图标
					if ((loadingDialog != null) && loadingDialog.isShowing())
					{
						loadingDialog.cancel();
					}

					int what = msg.what;
					Bundle bundle = msg.getData();
					if(what == LesConst.YES)
					{
						readResults(bundle);
					}
					else
					{
						// A non-empty LOGGED_IN entry marks a session problem, so the login screen
						// is opened with a tip. This page stays open behind it.
						String notLoggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(notLoggedIn))
						{
							Bundle data = new Bundle();
							data.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(BrokerAccountActivity.this, LoginActivity.class);
							intent.putExtras(data);
							startActivity(intent);
						}
					}
				}
				catch(Exception e)
				{
					//ignore
				}
			}
		};

        // The choice is made once, at creation: with no id the page only pre-adds and stores the
        // returned id, and it does not fetch a record on this run.
        if(bizId == 0)
        {
            new PullPreAddBizThread().start(); //预添加店铺，获取必要参数
        }
        else
        {
            new PullThread().start();
        }

		//显示加载中图标
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
		loadingDialog.show();

	}

}
