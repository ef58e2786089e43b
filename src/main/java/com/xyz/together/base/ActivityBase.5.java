package com.xyz.together.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity {

	/**
	 * Shared by every activity because it is static. Empty, failed or unparseable payment results
	 * trigger another check only while this is below 10; after that the paying_failed toast is
	 * shown.
	 */
	private static int alipayRespCheckedTimes = 0;
	/**
	 * These static fields are shared by every activity that extends this class. onCreate clears
	 * them, so any value set by an earlier screen is gone once a new activity is created.
	 */
	protected static String orderIdUpd = null;
	protected static String orderUpd = null;
	protected static String proIdUpd = null;
	protected static String proUpd = null;
	protected static String orderUpdType = null;

	/**
	 * Alias for this activity. Anonymous handler classes use it, for example when building the
	 * fraud warning dialog.
	 */
	private final Context context = this;
	protected LinearLayout resultListBoxView, resultListBox1View, resultListBox2View;
	protected TextView discoveryCountView, newMsgCountView;
	public Dialog loadingDialog;

	protected GridView dataResultListView, recommendResultListView, brandResultListView, nearbyResultListView;
	
	public String optId = null;
	public String optType = null;
	private DisplayMetrics dm;
	
	protected CommonDialog loginDialogView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Screen metrics are captured once per activity creation.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Clears any pending order or product update left by a previous activity, so its handlers
		// cannot act on another screen's values.
		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;

		postReportDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.SUBMIT);
						Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		loginHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, "登录成功", Toast.LENGTH_SHORT).show();
						Bundle b = msg.getData();
						// A missing or non-numeric uid is stored as 0.
						long uid = Utils.toLongValue(b.getString("uid"), 0);
						String uname = b.getString("uname");
						String uphoto = b.getString("uphoto");
						int hasuphoto = Utils.toIntValue(b.getString("hasuphoto"));
						String uphone = b.getString("uphone");
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);

						// The dialog closes only after the login state is stored. silentLogin then
						// refreshes the full profile, and reloadPage redraws the screen for the
						// signed-in user.
						loginDialogView.cancel();
						silentLogin();
						//add ui reload
						reloadPage();
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.SIGNIN);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};

		silentLoginHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Bundle b = msg.getData();
						String user = b.getString("user");
						if (!Utils.isNullOrEmpty(user)) {
							JSONObject jo = new JSONObject(user);
							long uid = Utils.toLongValue(jo.getString("uid"), 0);
							String uname = jo.getString("uname");
							String uphoto = jo.getString("uphoto");
							int hasuphoto = Utils.toIntValue(jo.getString("hasuphoto"));
							String uphone = jo.getString("uphone");

							// Read before setLoggedIn. If the "tags" key is missing, getString
							// throws, the login state is not updated, and the error is silently
							// dropped.
							String tags = jo.getString("tags");

							AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone);
							// An empty tags string keeps the existing tag set unchanged.
							if (!Utils.isNullOrEmpty(tags)) {
								JSONArray ja = new JSONArray(tags);
								AppConst.userState.setTagsSet(ja);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		logoutHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						
						// Logging out resets the in-memory user, empties both saved login files,
						// and returns to the main tab screen.
						AppConst.userState.setLoggedIn(false, 0, "", "", LesConst.NO, "");
						
						Utils.saveFile("log_ui.together.ini", "");
						Utils.saveFile("log_uid.together.ini", "");
						
						Intent intent = new Intent(ActivityBase.this, TabMainActivity.class);
						startActivity(intent);
					} else {
						Bundle b = msg.getData();
						String info = b.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(info)) {
							Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		/**
		 * 读取消息数
		 */
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String mc = b.getString("mc");
						// Badges are only shown, never hidden. A count of zero leaves them in
						// their current state.
						if (Utils.toIntValue(mc) > 0) {
							if (discoveryCountView != null) {
								discoveryCountView.setVisibility(View.VISIBLE);
							}
							if (newMsgCountView != null) {
								newMsgCountView.setText(mc);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		versionUdpHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						// A successful update closes this activity. Failure keeps it open and
						// shows a toast.
						finish();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Must stay after msgHandler is assigned, because the thread's run() posts to msgHandler.
		new MessageThread().start();

		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					// what 1 starts a payment scan. what 2 shows the check result carried in
					// msg.obj.
					if (what == 1) {
						scanAlipay();
					} else if (what == 2) {
						Toast.makeText(ActivityBase.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						alipaySigned(b);
					} else {
						Toast.makeText(ActivityBase.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String payment = b.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < 10) {
								rescanAlipay();
							} else {
								Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
							}
						} else {
							// The payment record must have at least four VALUE_SP-separated
							// fields. With fewer, indexing ss[3] throws, and the catch below
							// treats that like a failed check.
							String[] ss = payment.split(LesConst.VALUE_SP);
							// mismatching values in the payment record are treated as a suspicious transaction
							if (!ss[1].equals(ss[3])) {
								new AlertDialog.Builder(context).setTitle("警告")
										.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).show();
								// Returning here keeps the warned transaction from being applied.
								// Closing the dialog finishes the activity.
								return;
							}
							// optType and optId must be set before payment starts. A null optType
							// throws here and lands in the retry branch. Any prefix other than
							// "top" or "hot" does nothing.
							if (optType.startsWith("top")) {
								topPro(optId, optType);
							} else if (optType.startsWith("hot")) {
								hotPro(optId, optType);
							}
						}
					} else if (alipayRespCheckedTimes < 10) {
						rescanAlipay();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < 10) {
						rescanAlipay();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		pickCountryHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String countries = b.getString("countries");
						showPickCountryDialogView(countries);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		pickLanguageHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String languages = b.getString(AppConst.RESULT_LIST);
						showPickLanguageDialogView(languages);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

		topProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						// Each container is searched for the child whose tag equals optId, and the
						// search stops at the first match. A child with a null tag throws, which
						// ends in the DATA_UNLOADED toast.
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								// Every direct child is cast to LinearLayout. Any other view type
								// throws and ends in the generic error toast.
								if (item.getTag().equals(optId)) {
									TextView topBtn = (TextView) item.findViewById(R.id.topBtn);
									topBtn.setText(getResources().getText(R.string.item_topped));
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		hotProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								// Matches the item but leaves its view unchanged. Only the toast
								// reflects the hot state.
								if (item.getTag().equals(optId)) {
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		delProHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString(LesConst.DATA_DELETED);

						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								// sh_id comes from the DATA_DELETED entry of the reply.
								if (item.getTag().equals(sh_id)) {
									// The break right after removeView matters. Removing a child
									// shifts the indices, and size is not recomputed, so
									// continuing the loop could skip or overrun children.
									rl.removeView(item);
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		replyProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.REPLIED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString("sh_id");
						String reply_count = b.getString("reply_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								// No break here, so every item with this tag in every container
								// gets the new reply count.
								if (item.getTag().equals(sh_id)) {
									TextView replies = (TextView) item.findViewById(R.id.replies);
									replies.setText(getResources().getString(R.string.reply) + " (" + reply_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		offshelfProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString(LesConst.DATA_UPDATED);
						int is_onshelf = Utils.toIntValue(b.getString(LesConst.ONSHELF), 0);
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView delBtn = (TextView) item.findViewById(R.id.delBtn);
									
									// is_onshelf 0 means the item is off the shelf, so the button
									// offers to put it back. Any other value offers taking it off.
									// A missing value counts as 0.
									if (is_onshelf == 0) {
										delBtn.setText(context.getResources().getString(R.string.onshelfItem));
									} else {
										delBtn.setText(context.getResources().getString(R.string.offshelfItem));
									}
									break;
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		favProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String sh_id = b.getString("sh_id");
						String fav_count = b.getString("fav_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						
						// Favourite counts are updated in the grid views only. The LinearLayout
						// list built above is not searched.
						List<GridView> gridList = new ArrayList<GridView>();
						if (dataResultListView != null) {
							gridList.add(dataResultListView);
						}
						if (recommendResultListView != null) {
							gridList.add(recommendResultListView);
						}
						if (brandResultListView != null) {
							gridList.add(brandResultListView);
						}
						if (nearbyResultListView != null) {
							gridList.add(nearbyResultListView);
						}
						for (GridView gv : gridList) {
							// getChildCount on a GridView covers only the views currently laid
							// out. Favourite counts for items scrolled out of view are not updated
							// here.
							int size = gv.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) gv.getChildAt(i);
								if (item.getTag().equals(sh_id)) {
									TextView favs = (TextView) item.findViewById(R.id.favs);
									favs.setText(getResources().getString(R.string.fav) + " (" + fav_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		likeProHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.LIKED), Toast.LENGTH_SHORT).show();
						String sh_id = b.getString("sh_id");
						String like_count = b.getString("like_count");
						
						List<LinearLayout> resultList = new ArrayList<LinearLayout>();
						if (resultListBoxView != null) {
							resultList.add(resultListBoxView);
						}
						if (resultListBox1View != null) {
							resultList.add(resultListBox1View);
						}
						if (resultListBox2View != null) {
							resultList.add(resultListBox2View);
						}
						for (LinearLayout rl : resultList) {
							int size = rl.getChildCount();
							for (int i = 0; i < size; i++) {
								LinearLayout item = (LinearLayout) rl.getChildAt(i);
								// No break here, so duplicate items in several containers all show
								// the new like count.
								if (item.getTag().equals(sh_id)) {
									TextView likes = (TextView) item.findViewById(R.id.likes);
									likes.setText(getResources().getString(R.string.likes) + " (" + like_count + ")");
								}
							}
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		postInteractionHandler = new MessageHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						// The interactions dialog may never have been opened, hence the null
						// check.
						if (itemInteractionsDialogView != null) {
							itemInteractionsDialogView.cancel();
						}
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateOrderHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cancelled before the try block. Whoever sends to this handler must have created
				// loadingDialog, or this line throws outside the catch.
				loadingDialog.cancel();
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						String orderId = b.getString("order_id");
						String productType = b.getString("product_type");
						String itemType = b.getString("item_type");

						String newStatus = b.getString("new_status");
						String statusName = "";

						// new_status_text is optional. Without it the status is updated with an
						// empty name.
						if (b.containsKey("new_status_text")) {
							statusName = b.getString("new_status_text");
						}

						updateOrderStatus(orderId, newStatus, statusName);

						// Only an accepted payment opens the deliver transaction screen, and only
						// when the product is not a TASK and the item is not ITEM_TYPE_BUY.
						// orderUpdType is cleared so the redirect happens once.
						if ("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType) && !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.digital_transaction_pay_appcepted), Toast.LENGTH_SHORT).show();
							orderUpdType = null;
							
							b.getString("adder_id");
							String finalAmount = b.getString("order_amount");
	
							Bundle bundle = new Bundle();
		
							bundle.putString("order_id", orderId);
		
							bundle.putString("amount", "" + finalAmount);
		
							bundle.putString("transaction", "deliver");
		
							Intent intent = new Intent(ActivityBase.this, StartTransactionActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.UPDATE_SUCCEED), Toast.LENGTH_SHORT).show();
						}
					} else {
						// A LOGGED_IN entry in a failure reply means the user must sign in again.
						// It takes priority over the ERROR_500 text.
						String info = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(info)) {
							popupLoginWindow(null);
						} else {
							info = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(info)) {
								Toast.makeText(ActivityBase.this, info, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		addOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		updateOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		lockOfferRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.price_locked), Toast.LENGTH_SHORT).show();
						
						String item_id = b.getString(AppConst.ITEM_ID);
						String product_type = b.getString(AppConst.PRODUCT_TYPE);
						
						// goToProduct receives a minimal product object that carries only the id
						// and product type from the reply.
						JSONObject jo = new JSONObject();
						jo.put("id", item_id);
						jo.put("product_type", product_type);
						goToProduct(jo);
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		addCheckRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		updateCheckRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		addCheckReviewRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					msg.getData();
					if (what == LesConst.YES) {
						
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		favListTasteItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						// A "faved" value of 1 means the item is now a favourite. Any other value,
						// including a missing one, is reported as unfaved.
						if (Utils.toIntValue(b.getString("faved")) == 1) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.faved), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.unfaved), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		likeListTasteItemHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
						
						// A "liked" value of 1 means liked. Anything else is reported as unliked.
						if (Utils.toIntValue(b.getString("liked")) == 1) {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.liked), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityBase.this, getResources().getString(R.string.unliked), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ActivityBase.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		myGroupsHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
					    
					    String groups = b.getString(AppConst.RESULT_LIST);
					    
					    // An empty group list opens no dialog and shows no message.
					    if (!Utils.isNullOrEmpty(groups)) {
					    	try {
								myGroups = new JSONArray(groups);
								
								// Argument 0 shows the groups in myGroups.
								// showMyGroupsDialogView(1) in the joined handler shows
								// myGroupsJoined.
								showMyGroupsDialogView(0);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }
						
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		
		myGroupsJoinedHandler = new ListActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				try {
					int what = msg.what;
					Bundle b = msg.getData();
					if (what == LesConst.YES) {
					    
					    String groups = b.getString(AppConst.RESULT_LIST);
					    
					    if (!Utils.isNullOrEmpty(groups)) {
					    	try {
								myGroupsJoined = new JSONArray(groups);
								
								showMyGroupsDialogView(1);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    }
						
					} else {
						Toast.makeText(ActivityBase.this, getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
	}
	
	/**
	 * Base type for the handlers above. Created with no arguments on the UI thread, it delivers
	 * messages on that thread, so the overrides may touch views. The default handleMessage ignores
	 * every message.
	 */
	public static class MessageHandler extends Handler {
		
		protected MessageHandler() {

	    }
		
		@Override
		public void handleMessage(Message msg) {
		}
		
	}

	/**
	 * Fetches message data off the UI thread, then hands the result to msgHandler, which updates
	 * the badges on the UI thread.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullMsgData(msg);
			msgHandler.sendMessage(msg);
		}
	}

	protected Handler msgHandler;
	
	protected Handler versionUdpHandler;
	
	private Handler postReportDataHandler;
	
	protected Handler loginHandler;
	
	protected Handler silentLoginHandler;
	
	protected Handler logoutHandler;
	
	private Handler pickCountryHandler;
	
	private Handler pickLanguageHandler;
	
	private Handler alipayHandler;
	
	private Handler alipaySignHandler;
	
	private Handler alipayRespHandler;
	
	protected Handler topProHandler;
	
	protected Handler hotProHandler;
	
	protected Handler delProHandler;
	
	protected Handler replyProHandler;
	
	protected Handler offshelfProHandler;
	
	protected Handler favProHandler;
	
	protected Handler likeProHandler;
	
	protected Handler postInteractionHandler;

	protected Handler updateOrderHandler;
	
	private Handler addOfferRespHandler;
	
	private Handler updateOfferRespHandler;
	
	private Handler lockOfferRespHandler;
	
	private Handler addCheckRespHandler;
	
	private Handler updateCheckRespHandler;
	
	private Handler addCheckReviewRespHandler;
	
	protected Handler favListTasteItemHandler;
	
	protected Handler likeListTasteItemHandler;
	
	protected Handler myGroupsHandler;
	
	protected Handler myGroupsJoinedHandler;

	/**
	 * Set by whoever opens the interactions dialog. postInteractionHandler closes it after a
	 * successful send.
	 */
	TransparentDialog itemInteractionsDialogView = null;
	
	/**
	 * Filled by myGroupsHandler before the groups dialog is shown.
	 */
	JSONArray myGroups = null;
	
	JSONArray myGroupsJoined = null;
}
