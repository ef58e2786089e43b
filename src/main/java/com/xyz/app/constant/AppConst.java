package com.xyz.app.constant;

import java.util.HashMap;
import java.util.Map;

import com.xyz.state.BillboardEditState;
import com.xyz.state.ProductEditState;
import com.xyz.state.TagEditState;
import com.xyz.state.TasteEditState;
import com.xyz.state.TweetEditState;
import com.xyz.state.UserState;

/**
 * Constants of this app, next to the shared ones in LesConst, and the process-wide state objects.
 * The fields are static but not final, in the same way as LesConst.
 */
public class AppConst {
	/**
	 * The shared state objects. Each is the single instance of its class, so every screen reading
	 * one of these fields sees the same object.
	 */
	public static UserState userState = UserState.getInstance();
	/**
	 * Static initializers run in textual order when AppConst is first used, so every getInstance
	 * call happens then, userState first.
	 */
	public static ProductEditState proEditState = ProductEditState.getInstance();
	public static TweetEditState tweetEditState = TweetEditState.getInstance();
	public static BillboardEditState billboardEditState = BillboardEditState.getInstance();
	public static TagEditState tagEditState = TagEditState.getInstance();
	public static TasteEditState tasteEditState = TasteEditState.getInstance();
	
	/**
	 * This app's mode: sent as "mode", used as its product type and to filter categories by their
	 * "mode". The browse mode switches between TASK and this value.
	 */
	public static String APP_ID = "tx";
	/**
	 * TASK and INTERACTION_TASK are separate fields with the same text; editing one does not
	 * change the other.
	 */
	public static String TASK = "task";
	public static String DIGITAL = "digital";
	
	/**
	 * Item types sent as "item_type" for circles and groups.
	 */
	public static String CIRCLE = "circle";
	public static String GROUP = "group";
	
	/**
	 * Trade types of a product. SELL/BUY and ITEM_TYPE_SELL/ITEM_TYPE_BUY hold the same values.
	 */
	public static String SELL = "sell";
	public static String BUY = "buy";
	/**
	 * The ITEM_TYPE_ fields repeat SELL and BUY; editing one pair alone makes them disagree.
	 */
	public static String ITEM_TYPE_SELL = "sell";
	public static String ITEM_TYPE_BUY = "buy";
	public static String ITEM_TYPE_AUCTION = "auction";
	public static String ITEM_TYPE_FREE = "free";
	
	/**
	 * Content types of a post.
	 */
	public static String FEED = "feed";
	public static String EVENT = "event";
	public static String SQUARE = "square";
	
	/**
	 * Item types of interactions (messages left on an item).
	 */
	public static String INTERACTION_PRODUCT = "product";
	public static String INTERACTION_TASK = "task";
	public static String INTERACTION_SHOP = "shop";
	/**
	 * INTERACTION_SHOP and INTERACTION_BIZ are different values; neither stands for the other.
	 */
	public static String INTERACTION_BIZ = "biz";
	public static String INTERACTION_COMMUNITY = "community";
	public static String INTERACTION_BILLBOARD = "billboard";
	public static String INTERACTION_MESSAGE_MSG = "msg";
	
	/**
	 * How an interaction list is shown: a list of items, or the messages of one item. POST and
	 * RECEIVE are the sides of a message; the adapters compare them with "post" and "receive".
	 */
	public static String LIST = "list";
	public static String ITEM = "item";
	/**
	 * Changing POST or RECEIVE here does not change the "post" and "receive" literals the adapters
	 * compare against.
	 */
	public static String POST = "post";
	public static String RECEIVE = "receive";
	
	/**
	 * Keys of the answers of the web service (and of the message bundles they are copied into).
	 */
	public static String RESULT_LIST = "result_list";
	public static String RESULT_COUNT = "result_count";
	/**
	 * Followed by an order id: the key of that order's line items.
	 */
	public static String RELATIVE_RESULT_LIST = "relative_result_list_";
	public static String USER_ID = "user_id";
	public static String USER_INFO = "user_info";
	public static String BIZ_INFO = "biz_info";
	public static String ITEM_ID = "item_id";
	public static String ITEM_IDS = "item_ids";
	public static String ITEM_TYPE = "item_type";
	public static String PRODUCT_TYPE = "product_type";
	public static String CONTENT_TYPE = "content_type";
	public static String PHOTO_RECORDS = "photo_records";
	public static String VIDEO_URL = "video_url";
	public static String PROOF_COUNT = "proof_count";
	public static String LINK = "link";
	public static String BEGINS_DATE = "begins_date";
	public static String BEGINS_TIME = "begins_time";
	public static String ENDS_DATE = "ends_date";
	public static String ENDS_TIME = "ends_time";
	public static String BEGIN_TIME = "begin_time";
	/**
	 * BEGIN_TIME and END_TIME are separate keys from the BEGINS_ and ENDS_ ones above; the
	 * trailing s matters.
	 */
	public static String END_TIME = "end_time";
	public static String PAY_METHOD = "pay_method";
	public static String PAY_URL = "pay_url";
	
	/**
	 * Skill sides. A facet is the side followed by "skill"; the skills of a user are under the
	 * side followed by "_skills".
	 */
	public static String INBOUND = "inbound";
	public static String OUTBOUND = "outbound";
	/**
	 * INBOUND + "skill" gives "inboundskill"; the plural key is INBOUND + "_skills",
	 * "inbound_skills". The same holds for OUTBOUND.
	 */
	public static String INBOUND_SKILL = "inboundskill";
	public static String OUTBOUND_SKILL = "outboundskill";
	public static String INBOUND_SKILLS = "inbound_skills";
	public static String OUTBOUND_SKILLS = "outbound_skills";
	
	/**
	 * Value stuff types.
	 */
	public static String SKILL = "skill";
	public static String RESOURCE = "resource";
	
	/**
	 * Pay method that shows a QR code instead of opening the pay app, and the website paths of the
	 * WeChat Pay QR image and link (relative to LesConst.WEBSITE_ROOT).
	 */
	public static String QR_CODE = "qr_code";
	/**
	 * Both paths have no leading or trailing slash.
	 */
	public static String QR_CODE_WECHATPAY = "pay/wechat/qrcode";
	public static String QR_CODE_WECHATPAY_LINK = "pay/wechat/qrlink";
	
	/**
	 * Guarantee of an order: how it was paid, and its state (MINUS_TAG taken, PLUS_TAG given).
	 * PLUS and MINUS are the update types sent when it is paid.
	 */
	public static String BALANCE = "balance";
	public static String CHANNELS = "channels";
	public static String PLUS_TAG = "+";
	public static String MINUS_TAG = "-";
	/**
	 * PLUS and MINUS are words, not the one-character tags above; the two pairs are not
	 * interchangeable.
	 */
	public static String PLUS = "plus";
	public static String MINUS = "minus";
	
	/**
	 * Transaction record titles and wallet types.
	 */
	public static String DEPOSIT = "deposit";
	public static String DEPOSIT_UPDATE = "deposit_update";
	public static String EARNING = "earning";
	public static String TX_BALANCE = "tx_balance";
	
	/**
	 * Price type of a task: charged, otherwise a bonus.
	 */
	public static String CHARGE = "charge";
	
	public static String SPONSOR = "sponsor";
	
	/**
	 * Display times of a billboard item (the tags of the time boxes).
	 */
	public static String ONE_MONTH = "1month";
	/**
	 * Only ONE_MONTH lacks the plural s ("1month" against "3months"), so these tags can't be built
	 * from a number.
	 */
	public static String THREE_MONTH = "3months";
	public static String TWELVE_MONTH = "12months";
	
	/**
	 * Tags of the two time inputs of a task.
	 */
	public static String POST_TIME = "post_time";
	public static String CHECK_TIME = "check_time";
	
	/**
	 * Which photos of a product are edited.
	 */
	public static String COVER = "cover";
	public static String DETAILS = "details";
	
	/**
	 * Target of a task screen opened to check an order's work.
	 */
	public static String CHECK_ITEM = "check_item";
	
	/**
	 * Plan types of a match order.
	 */
	public static String PLAN_TYPE_TOGETHER = "together";
	public static String PLAN_TYPE_SEPARATED = "separated";
	
	/**
	 * Push notice types.
	 */
	public static String BOUGHT_ORDER = "bought_order";
	public static String SOLD_ORDER = "sold_order";
	public static String SYS_NOTICE = "sys_notice";
	public static String USER_MESSAGE = "user_message";
	
	/**
	 * Added to a login id: the key in the stats object that says orders or messages were checked.
	 */
	public static String ORDER_CHECK = "_order_check";
	/**
	 * Worked key: login id "u7" + MSG_CHECK gives "u7_msg_check"; with ORDER_CHECK it gives
	 * "u7_order_check".
	 */
	public static String MSG_CHECK = "_msg_check";
	
	/**
	 * Purposes of a verify code.
	 */
	public static String SIGNUP = "signup";
	public static String FORGOT = "forgot";
	public static String BIND = "bind";
	
	/**
	 * Ways to sign up and to recover a password.
	 */
	public static String MOBILE = "mobile";
	public static String SNS = "sns";
	public static String PHONE = "phone";
	public static String EMAIL = "email";
	public static String SNS_QQ = "qq";
	public static String SNS_SINA_WEIBO = "sina_weibo";
	
	/**
	 * Client types. T_ANDROID tags the requests of this app.
	 */
	public static String ANDROID = "android";
	public static String IOS = "ios";
	public static String PC = "pc";
	/**
	 * Same text as ANDROID; a value compared against either matches both.
	 */
	public static String T_ANDROID = "android";
	
	/**
	 * Expanded or folded, and on or off.
	 */
	public static String ON = "on";
	public static String OFF = "off";
	
	/**
	 * The app's QQ Connect id is not part of this source; this is a stand-in value.
	 */
	public static String QQ_APP_ID = "0";
	/**
	 * Copies QQ_APP_ID's value once, at class load; assigning QQ_APP_ID later leaves QQ_AP_ID
	 * unchanged.
	 */
	public static String QQ_AP_ID = QQ_APP_ID;
	
	/**
	 * Keys filled at run time from the Weibo and WeChat settings the server sends (see KVS).
	 */
	public static String WEIBO_TOKEN_URL = "weibo_token_url";
	public static String WEIBO_AK = "weibo_ak";
	public static String WEIBO_AS = "weibo_as";
	public static String WEIXIN_AK = "weixin_ak";
	public static String WEIXIN_AS = "weixin_as";
	/**
	 * HashMap.get returns null for a key until the server settings have been put in.
	 */
	public static Map<String, String> KVS = new HashMap<String, String>();
	
	/**
	 * Notification channel of the app, and the file that remembers "don't update channels".
	 */
	public static String COMMON_CHANNEL_ID = "common";
	public static String CHANNEL_IGNORE = "channel_ignore.together.ini";
	
	/**
	 * Text form of LesConst.DEFAULT_COUNTRY_ID.
	 */
	public static String DEFAULT_COUNTRY_ID = "1";
	
	/**
	 * Each TOP_ value equals the number in its name.
	 */
	public static int TOP_5 = 5;
	public static int TOP_6 = 6;
	public static int TOP_9 = 9;
	public static int TOP_12 = 12;
	public static int TOP_15 = 15;
	public static int TOP_30 = 30;
	public static int TOP_50 = 50;
	public static int TOP_100 = 100;
}
