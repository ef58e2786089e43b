package com.xyz.together.base;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.ProductEditState;
import com.xyz.together.R;
import com.xyz.together.TabMainActivity;
import com.xyz.together.profile.order.StartTransactionActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Base list screen that builds the shared response handlers in onCreate. Each handler treats
 * msg.what == LesConst.YES as success and reads its payload from msg.getData(); any exception
 * while handling is turned into a toast and never propagates.
 */
public class ListActivityBase extends ListActivity {

	/**
	 * These static order and product update fields are shared by every instance and reset to null
	 * in each onCreate, so a newly created screen discards values left by an earlier one.
	 */
	protected static String orderIdUpd;
	protected static String orderUpd;
	protected static String proIdUpd;
	protected static String proUpd;
	protected static String orderUpdType;

	/**
	 * Static and public, so a pending product upload survives a change of screen; onCreate resumes
	 * it only when no upload is counted as running and the state is marked as an added product.
	 */
	public static ProductEditState proEditStateSaved;

	protected CommonDialog loginDialogView;

	protected TextView discoveryCountView;
	protected TextView newMsgCountView;
	protected JSONObject refreshObj;
	protected LinearLayout resultListBoxView;

	protected Handler loginHandler;
	protected Handler silentLoginHandler;
	protected Handler updateOrderHandler;

	protected Handler logoutHandler;
	protected Handler msgHandler;
	protected Handler versionUdpHandler;
	protected Handler uploadHandler;
	protected Handler likeProHandler;
	protected Handler favProHandler;
	protected Handler postInteractionHandler;
	protected Handler pickCountryHandler;
	protected Handler postReportDataHandler;
	protected Handler likeListTasteItemHandler;
	protected Handler favListTasteItemHandler;

	private Handler addOfferRespHandler;
	private Handler lockOfferRespHandler;
	private Handler addCheckRespHandler;
	private Handler updateOfferRespHandler;
	private Handler updateCheckRespHandler;
	private Handler addCheckReviewRespHandler;
	public Dialog loadingDialog;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Empty handler subclass; each screen overrides handleMessage in an anonymous instance.
	 * Created on the UI thread in onCreate, so messages are handled on the main looper and may
	 * touch views.
	 */
	public static class MessageHandler extends Handler {
		protected MessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
		}
	};

	TransparentDialog itemInteractionsDialogView = null;

	
	
	
	
	/**
	 * Fetches message data off the UI thread, then posts the result to msgHandler so the counters
	 * are updated on the main thread. msgHandler must be assigned before this thread runs.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {

			Message msg = new Message();

			pullMsgData(msg);

			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * All handlers are built here, so any call that posts to one of them must come after
	 * super.onCreate and this method have run.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clear the shared update state first so a pay_accepted check in updateOrderHandler cannot
		// act on a type set by an earlier screen.
		orderIdUpd = null;
		orderUpd = null;
		proIdUpd = null;
		proUpd = null;
		orderUpdType = null;

		postReportDataHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.flag_posted),
								Toast.LENGTH_SHORT).show();

					} else {
						Bundle data = msg.getData();
						String errMsg = data.getString(LesConst.SUBMIT);
						Toast.makeText(ListActivityBase.this, errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		loginHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) { // 登录成功
						Toast.makeText(ListActivityBase.this, "登录成功",
								Toast.LENGTH_SHORT).show();

						Bundle data = msg.getData();

						// A missing or non-numeric uid falls back to 0.
						long uid = Utils.toLongValue(data.getString("uid"), 0);

						String uname = data.getString("uname");
						String uphoto = data.getString("uphoto");
						int uhasphoto = Utils.toIntValue(data
								.getString("hasuphoto"));
						String uphone = data.getString("uphone");

						AppConst.userState.setLoggedIn(true, uid, uname,
								uphoto, uhasphoto, uphone);

						// The dialog is closed only on success, so the user can retry after a
						// failed sign-in.
						loginDialogView.cancel();

					} else {

						Bundle data = msg.getData();
						String errMsg = data.getString(LesConst.SIGNIN);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(ListActivityBase.this, errMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any parse or view failure, including a null login dialog, is reported as a
					// failed sign-in.
					Toast.makeText(ListActivityBase.this, "抱歉, 登录失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		logoutHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == LesConst.YES) { // 登出成功

						// Resets the user to logged out with empty fields, then blanks both saved
						// login files so the next launch does not sign in again from them.
						AppConst.userState.setLoggedIn(false, 0, "", "",
								LesConst.NO,"");

						Utils.saveFile("log_ui.together.ini", "");
						Utils.saveFile("log_uid.together.ini", "");

						// After logout the app returns to the main tab screen.
						Intent divIntent = new Intent(ListActivityBase.this,
								TabMainActivity.class);
						startActivity(divIntent);

					} else {
						Bundle data = msg.getData();
						String errMsg = data.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(ListActivityBase.this, errMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									ListActivityBase.this,
									getResources()
											.getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;

					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						String msgCount = data.getString("mc");

						// Badges appear only for a positive count; a zero or unparsable count
						// leaves them as they are and never hides them.
						if (Utils.toIntValue(msgCount) > 0) {

							// Either badge view may be absent on a given screen, so each is
							// checked for null separately.
							if (discoveryCountView != null)
								discoveryCountView.setVisibility(View.VISIBLE);
							if (newMsgCountView != null) {
								newMsgCountView.setText(msgCount);
								newMsgCountView.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {

				}
			}
		};

		// Same fields as loginHandler, but read from a JSON string under "user" and with no
		// toasts, so a background sign-in fails quietly. An empty or missing payload leaves the
		// user state unchanged.
		silentLoginHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) { // 登录成功

						Bundle data = msg.getData();
						String userData = data.getString("user");

						if (!Utils.isNullOrEmpty(userData)) {
							JSONObject userObj = new JSONObject(userData);
							long uid = Utils.toLongValue(userObj.getString("uid"), 0);
							String uname = userObj.getString("uname");
							String uphoto = userObj.getString("uphoto");
							int uhasphoto = Utils.toIntValue(userObj
									.getString("hasuphoto"));
							String uphone = userObj.getString("uphone");

							AppConst.userState.setLoggedIn(true, uid, uname,
									uphoto, uhasphoto, uphone);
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

						// On a successful version update the screen is closed.
						finish();

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.UPDATE_FAILED),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.UPDATE_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Started on every creation, so each new screen fetches the message count once.
		MessageThread msgThread = new MessageThread();
		msgThread.start();

		// Resume a saved product upload only if nothing is counted as uploading and the product
		// was being added.
		if (proEditStateSaved != null
				&& proEditStateSaved.getUploadingCount() == 0
				&& proEditStateSaved.getAddPro() == LesConst.YES) {

			if (proEditStateSaved.getPhotoCount() > 0) {
				uploadPhotosRunnable(proEditStateSaved.getProId(),
						proEditStateSaved.getDetail());

				// The progress dialog is shown only once per saved state, even when creation runs
				// again.
				if (!proEditStateSaved.isPicUploadingDialogShowed()) {
					mProgressDialog = ProgressDialog.show(this, null,
							getResources().getString(R.string.PIC_UPLOADING));

					mProgressDialog.setCanceledOnTouchOutside(false);
				}

				// Marks one upload batch as running so a second onCreate does not start it again;
				// uploadHandler counts it back down.
				proEditStateSaved.setUploadingCount(1);
			} else {
				// With no photos there is nothing to upload, so the saved state is cleared right
				// away.
				proEditStateSaved.clear();
				proEditStateSaved.setUploadingCount(0);
			}
		}

		uploadHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {

				try {

					if (msg.what == LesConst.YES) {

						// Count one upload as finished, clamped at 0 so extra replies cannot push
						// the count below zero. Example: count 1 gives 0, which dismisses the
						// dialog and clears the state.
						int left = proEditStateSaved.getUploadingCount() - 1;
						left = left < 0 ? 0 : left;

						proEditStateSaved.setUploadingCount(left);

						if (left <= 0) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							proEditStateSaved.clear();

						}

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(
										R.string.UPLOADING_FAILED),
								Toast.LENGTH_SHORT).show();

						// On failure the count is decremented without the clamp, so it can drop
						// below 0; the dialog is still dismissed once the count reaches 0 or less,
						// but the saved state is not cleared.
						int left = proEditStateSaved.getUploadingCount() - 1;

						proEditStateSaved.setUploadingCount(left);

						if (left <= 0 && mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources()
									.getString(R.string.UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();

					// Even the exception path counts the upload as finished so the progress dialog
					// does not stay open.
					int left = proEditStateSaved.getUploadingCount() - 1;
					proEditStateSaved.setUploadingCount(left);

					if (left <= 0 && mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			}
		};

		likeProHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {

						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.LIKED),
								Toast.LENGTH_SHORT).show();

						String timelineId = data.getString("sh_id");
						String count = data.getString("like_count");

						// Collects the list containers to scan; only resultListBoxView is added,
						// and only when it is set.
						List<LinearLayout> boxViews = new ArrayList<LinearLayout>();

						if (resultListBoxView != null) {
							boxViews.add(resultListBoxView);
						}

						for (LinearLayout viewBox : boxViews) {

							int childViewCount = viewBox.getChildCount();

							for (int i = 0; i < childViewCount; i++) {
								LinearLayout itemLayout = (LinearLayout) viewBox
										.getChildAt(i);

								// Rows are matched by tag against the returned id. Every row must
								// be a LinearLayout with a tag; otherwise the exception path shows
								// the data-unloaded toast.
								if (itemLayout.getTag().equals(timelineId)) {

									TextView likesTextView = (TextView) itemLayout
											.findViewById(R.id.likes);

									// The label becomes the likes text with the count in brackets,
									// for example "Likes (12)" when like_count is "12".
									likesTextView.setText(getResources()
											.getString(R.string.likes)
											+ " (" + count + ")");
								}
							}
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		favProHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						String tid = data.getString("sh_id");
						String count = data.getString("fav_count");
						int faved = Utils.toIntValue(
								data.getString("faved"), 0);

					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		postInteractionHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.sended),
								Toast.LENGTH_SHORT).show();

						// The interactions dialog is closed only if one is open.
						if(itemInteractionsDialogView != null){
							itemInteractionsDialogView.cancel();
						}
						
					} else {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		pickCountryHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String countries = data.getString("countries");
						showPickCountryDialogView(countries);
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The loading dialog is cancelled before any parsing, so it closes on every reply.
				// loadingDialog must have been created before the request is sent.
				loadingDialog.cancel();
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String orderId = data.getString("order_id");
						String productType = data.getString("product_type");
						String itemType = data.getString("item_type");
						String newStatus = data.getString("new_status");
						// new_status_text is optional and defaults to an empty string.
						String newStatusText = data.containsKey("new_status_text") ? data.getString("new_status_text") : "";
						updateOrderStatus(orderId, newStatus, newStatusText);
						// Only for a pay_accepted update whose product is neither a task nor a buy
						// item: the type is cleared so it fires only once, and the screen moves to
						// the transaction screen as a deliver step. Every other success just shows
						// a toast.
						if ("pay_accepted".equalsIgnoreCase(orderUpdType) && !AppConst.TASK.equalsIgnoreCase(productType)
										&& !AppConst.ITEM_TYPE_BUY.equalsIgnoreCase(itemType)) { 				//非实物免付款，跳转
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.digital_transaction_pay_appcepted),
									Toast.LENGTH_SHORT).show();
							orderUpdType = null;
							String worker = data.getString("adder_id");
							// Appending "" turns a missing amount into the text "null" instead of
							// null.
							String amount = data.getString("order_amount") + "";
							Bundle bundle = new Bundle();
							bundle.putString("order_id", orderId);
							bundle.putString("amount", amount);
							bundle.putString("transaction", "deliver");

							Intent intent1 = new Intent(ListActivityBase.this,
									StartTransactionActivity.class);
							intent1.putExtras(bundle);
							startActivity(intent1);
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.UPDATE_SUCCEED),
									Toast.LENGTH_SHORT).show();
						}
						
					} else {
						String loggedIn = data.getString(LesConst.LOGGED_IN);
						// A non-empty logged-in flag in a failed reply means the session was
						// rejected, so the login window is shown instead of an error toast.
						if (!Utils.isNullOrEmpty(loggedIn)) { // 验证失败，弹出登录初始化窗口
							popupLoginWindow(null);
						} else {
							String errMsg = data.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(errMsg)) {
								Toast.makeText(ListActivityBase.this, errMsg,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ListActivityBase.this,
										getResources().getString(R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.ACTION_SUCCEED),
								Toast.LENGTH_SHORT).show();

					} else { // add_offer fail
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		lockOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.price_locked),
								Toast.LENGTH_SHORT).show();

						String itemId = data.getString(AppConst.ITEM_ID);
						String productType = data.getString(AppConst.PRODUCT_TYPE);

						// Builds the minimal id and product type object that goToProduct needs to
						// open the item after its price is locked.
						JSONObject shObj = new JSONObject();
						shObj.put("id", itemId);
						shObj.put("product_type", productType);

						goToProduct(shObj);

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addCheckRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.ACTION_SUCCEED),
								Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateOfferRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();

						// refreshObj is replaced before refreshDataSet runs, which then sees only
						// this offer's id and new status.
						refreshObj = new JSONObject();
						String offerId = data.getString("item_offer");
						String newStatus = data.getString("item_status");
						refreshObj.put("offer_id", offerId);
						refreshObj.put("item_status", newStatus);
						refreshDataSet();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		updateCheckRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();

						// Same refresh path as for offers, keyed by check_id instead of offer_id.
						refreshObj = new JSONObject();
						String checkId = data.getString("item_check");
						String newStatus = data.getString("item_status");
						refreshObj.put("check_id", checkId);
						refreshObj.put("item_status", newStatus);
						refreshDataSet();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		addCheckReviewRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						Toast.makeText(ListActivityBase.this,
								getResources().getString(R.string.saved),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ListActivityBase.this,
								getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							ListActivityBase.this,
							getResources().getString(R.string.service_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		favListTasteItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {

						int like = Utils.toIntValue(data.getString("faved"));

						// Only a value of exactly 1 counts as faved; any other value, including
						// one that fails to parse, is shown as unfaved.
						if (like == 1) {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.faved),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.unfaved),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		likeListTasteItemHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					int respCode = msg.what;
					Bundle data = msg.getData();

					if (respCode == LesConst.YES) {
						int like = Utils.toIntValue(data.getString("liked"));

						// Only a value of exactly 1 counts as liked; any other value is shown as
						// unliked.
						if (like == 1) {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.liked),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ListActivityBase.this,
									getResources().getString(R.string.unliked),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ListActivityBase.this,
								getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ListActivityBase.this,
							getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}

		};
	}

}
