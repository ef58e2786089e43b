/*
 * Holds the app's shared string keys, numeric codes and settings as public static fields of one
 * class. A block of fields is filled from Configuration.getString when the class is first
 * initialized, with numeric settings parsed through Utils.toIntValue; the rest are literals.
 * Callers read the fields by class name. Only YES is final, so every other field is an ordinary
 * static variable that any code can reassign and that is read fresh at each use. Several groups of
 * numeric codes reuse the same numbers, so a number only has meaning together with the group it
 * came from.
 */
package com.xyz.app.constant;

import com.xyz.assistant.Utils;
import com.xyz.utils.Configuration;

public class LesConst {
	/**
	 * Both image roots end in a slash, so a file name can be appended directly:
	 * PROMOTION_IMAGE_ROOT + "a.png" gives "promotion_image/a.png".
	 */
	public static String DYN_IMAGE_ROOT = "com/les/drawable/resource/";
	public static String PROMOTION_IMAGE_ROOT = "promotion_image/";
	/**
	 * These initializers run in textual order during class initialization. An exception thrown by
	 * Configuration.getString or Utils.toIntValue here becomes an ExceptionInInitializerError, and
	 * later uses of LesConst then fail with NoClassDefFoundError.
	 */
	public static String WEBSITE_ROOT = Configuration.getString("website_root");
	public static String WEB_SERVICE_ROOT = Configuration.getString("ws_root");
	public static String VIDEO_WEB_SERVICE_ROOT = Configuration.getString("video_ws_root");
	/**
	 * Each int setting is parsed once, when the class is initialized. A later configuration change
	 * reaches the field only if code reassigns it.
	 */
	public static int DEFAULT_LIST_SIZE = Utils.toIntValue(Configuration.getString("default_list_size"));
	public static int DEFAULT_CAT_SET_SIZE = Utils.toIntValue(Configuration.getString("default_cat_set_size"));
	public static int LIST_PAGE_SIZE = Utils.toIntValue(Configuration.getString("list_page_size"));
	public static int MAX_REPLY_LEN = Utils.toIntValue(Configuration.getString("max_reply_len"));
	public static int COMMON_APP_COLUMN_SIZE = Utils.toIntValue(Configuration.getString("common_app_column_size"));
	public static int PAGER_BAR_SIZE = Utils.toIntValue(Configuration.getString("pager_bar_size"));
	/**
	 * NEARBY_CAT_LIST and POPULAR_RATING_RANGE stay raw strings, so any code that reads them must
	 * do its own parsing.
	 */
	public static String NEARBY_CAT_LIST = Configuration.getString("nearby_cat_list");
	public static String POPULAR_RATING_RANGE = Configuration.getString("popular_rating_range");
	public static int DEFAULT_PHOTO_LIST_SIZE = Utils.toIntValue(Configuration.getString("default_photo_list_size"));
	public static String GAME1_URL = Configuration.getString("g_url");
	/**
	 * The configuration key here is upload_file_size_max, not a key built from the field name, so
	 * search by the key when tracing this value.
	 */
	public static int UPLOADING_VIDEO_MAX_SIZE = Utils.toIntValue(Configuration.getString("upload_file_size_max"));
	
	/**
	 * Each photo size has its own configuration key and its own field. A new size needs both a new
	 * key and a new field.
	 */
	public static String BIZ_PHOTO_20_BASE = Configuration.getString("biz_photo_20_base");
	public static String BIZ_PHOTO_30_BASE = Configuration.getString("biz_photo_30_base");	
	public static String BIZ_PHOTO_40_BASE = Configuration.getString("biz_photo_40_base");
	public static String BIZ_PHOTO_60_BASE = Configuration.getString("biz_photo_60_base");
	public static String BIZ_PHOTO_100_BASE = Configuration.getString("biz_photo_100_base");	
	public static String BIZ_PHOTO_120_BASE = Configuration.getString("biz_photo_120_base");
	public static String BIZ_PHOTO_250_BASE = Configuration.getString("biz_photo_250_base");
	public static String BIZ_PHOTO_NORMAL_BASE = Configuration.getString("biz_photo_normal_base");	
	public static String BIZ_PHOTO_ORIGINAL_BASE = Configuration.getString("biz_photo_original_base");
	public static String BIZ_PHOTO_NORMAL_THUMB_BASE = Configuration.getString("biz_photo_normal_thumb_base");
	public static String BLANK_BIZ_PHOTO = Configuration.getString("blank_biz_photo");
	
	
	/**
	 * The user set mirrors the biz set but has no original-size base. It also has four blank
	 * placeholders by size instead of the single BLANK_BIZ_PHOTO.
	 */
	public static String USER_PHOTO_20_BASE = Configuration.getString("user_photo_20_base");
	public static String USER_PHOTO_30_BASE = Configuration.getString("user_photo_30_base");	
	public static String USER_PHOTO_40_BASE = Configuration.getString("user_photo_40_base");
	public static String USER_PHOTO_60_BASE = Configuration.getString("user_photo_60_base");
	public static String USER_PHOTO_100_BASE = Configuration.getString("user_photo_100_base");	
	public static String USER_PHOTO_120_BASE = Configuration.getString("user_photo_120_base");
	public static String USER_PHOTO_250_BASE = Configuration.getString("user_photo_250_base");
	public static String USER_PHOTO_NORMAL_BASE = Configuration.getString("user_photo_normal_base");
	public static String USER_PHOTO_NORMAL_THUMB_BASE = Configuration.getString("user_photo_normal_thumb_base");	
	public static String BLANK_USER_EXTRA_SMALL = Configuration.getString("blank_user_extra_small");
	public static String BLANK_USER_SMALL = Configuration.getString("blank_user_small");	
	public static String BLANK_USER_MEDIUM = Configuration.getString("blank_user_medium");	
	public static String BLANK_USER_NORMAL = Configuration.getString("blank_user_normal");
	
	/**
	 * The visibility levels rise from 1 to 3, from owner only to everyone.
	 */
	public static int VISIBLE_OWNER = 1;
	public static int VISIBLE_FRIENDS = 2;
	public static int VISIBLE_EVERYONE = 3;
	
	/**
	 * The default birthday is held as text in yyyy-MM-dd form, so any parser of it must use that
	 * pattern.
	 */
	public static String DEFAULT_BIRTHDAY = "1990-12-31";
	
	public static String LOG_ATG_DEFAULT = "lad";
	public static String MEMBER_ONLY = "member_only";
	public static String BODY = "body";
	public static String ERROR_MSG = "err";
	public static String SUCCEED_MSG = "success";
	public static String LOGGED_IN = "logged_in";
	
	/**
	 * TRUE and FALSE are strings, not booleans, so compare them with equals.
	 */
	public static String TRUE = "true";
	public static String FALSE = "false";
	public static String THREAD_TAG = "tt";
	
	/**
	 * These are joining strings. For example, pairs a=1 and b=2 joined with PAIR_VALUE_SP and
	 * PAIR_SP give "a:1 b:2", and adding OBJECT_SP gives "a:1 b:2,c:3".
	 */
	public static String VALUE_SP = "<@>";
	public static String OBJECT_SP = ",";
	public static String PAIR_VALUE_SP = ":";
	public static String PAIR_SP = " ";
	public static String EMPTY_VALUE = "";
	public static String SLASH = "/";
	
	/**
	 * ALL and NONE both hold -1, and so does PICK_ONE below. A stored -1 cannot show which of them
	 * was meant.
	 */
	public static int ALL = -1;
	public static int NONE = -1;
	public static int NO = 0;
	/**
	 * YES is the only final field, so it alone is a compile-time constant that can be used as a
	 * switch case label.
	 */
	public static final int YES = 1;
	/**
	 * NO0, NO1 and NO2 equal the digit in their names.
	 */
	public static int NO0 = 0;
	public static int NO1 = 1;
	public static int NO2 = 2;
	
	/**
	 * These error codes sit far above the small status codes elsewhere in the class, so they
	 * cannot collide with them.
	 */
	public static int ERROR = 9999;
	public static int CONN_UNAVAILABLE = 10001;
	
	public static String BR_TAG = "<br/>";
	public static String HTTP_TAG = "http://";	
	public static String HTTPS_TAG = "https://";	
	/**
	 * UTF_8 is "utf-8" and UTF8 is "utf8". As strings they are not equal, so pick the one that
	 * matches the text being compared.
	 */
	public static String UTF_8 = "utf-8";
	/**
	 * CODE_200 is the string "200", not an int, so compare it with a textual status.
	 */
	public static String CODE_200 = "200";
	public static String UTF8 = "utf8";
	public static String TEXT_HTML = "text/html";
	
	/**
	 * These sizes are fixed at 15 and do not depend on LIST_PAGE_SIZE or DEFAULT_LIST_SIZE from
	 * configuration.
	 */
	public static int COMMON_PAGE_SIZE = 15;
	public static int COMMON_LIST_COUNT = 15;
	public static int COMMON_TOP_COUNT = 5;
	public static int DATA_SET_IN_OWN_PAGE_COUNT = 5;
	public static int COMMON_GALLERY_SIZE = 15;
	
	/**
	 * Sort keys are matched as string values, so the literal must match, not the field name.
	 */
	public static String SORT_BY_RELEVANCE = "relevance";
	public static String ADD_TIME_DESC = "addtime_desc";
	public static String RATNG_DESC = "rating_desc";
	public static String VIEW_COUNT_DESC = "viewcount_desc";
	public static String HOT_COUNT_DESC = "hotcount_desc";
	
	public static String PAGE_HREF = "ph";
	public static String PAGE_SIZE = "ps";
	public static String ERROR_404 = "404";
	public static String ERROR_500 = "500";
	public static String FUNCTION_INVALID = "function_invalid";
	public static String REPLY_COUNT = "reply_count";
	public static String CATEGORIES = "categories";
	public static String HOT_BIZ_LIST = "hb_lst";
	public static String BIZS_NEARBY = "bizs_nearby";
	public static String POP_CATEGORIES = "pop_categories";
	public static String ALL_CATEGORIES = "all_categories";
	public static String NEIGHBORS = "neighbors";
	
	public static String PROPERTIES = "properties";
	public static String CITIES = "cities";
	public static String COUNTIES = "counties";
	
	public static String FILTER_BY_CATEGORY = "fc";
	public static String LAST_ITEM = "li";
	public static String EVERYTHING = "everything";
	
	public static String FACET_CITY = "cityid";
	public static String FACET_COUNTY = "countyid";
	public static String FACET_CFLT = "cflt";
	public static String FACET_CATEGORY = "category";
	
	public static String SIGNIN = "signin";
	public static String NICKNAME = "nickname";	
	public static String REAL_NAME = "real_name";
	public static String VERIFY_CODE = "verify_code";
	public static String INTEREST = "interest";
	public static String USER_NAME = "user_name";
	public static String PASS = "pass";
	public static String SUBMIT = "submit";
	public static String CAT = "cat";
	public static String PRO_BROWING_HISTORY = "pro_bh";
	public static String LOGIN_EMAIL = "login_email";
	public static String LOGIN_PASS = "login_pass";
	public static String PHONE = "phone";
	
	public static String REVIEW_TYPE_BIZ = "BIZ";
	public static String REVIEW_TYPE_BIZ_PRODUCT = "BIZ_PRODUCT";
	public static String REVIEW_TYPE_BIZ_PHOTO = "BIZ_PHOTO";

	public static String PHOTO_100 = "100";
	public static String PHOTO_NORMAL = "normal";
	public static String PHOTO_ORIGINAL = "original";
	
	public static String DEFAULT_LOCATION_CODE = "beijing";
	public static int DEFAULT_COUNTRY_ID = 1;
	
	public static String LOC = "loc";
	public static String LOC_CODE = "loc_code";
	
	/**
	 * Delivery mode uses 1 and 2, with -1 for no choice made.
	 */
	public static int PICK_ONE = -1;
	public static int DELIVERY = 1;
	public static int PICK_UP = 2;
	
	/**
	 * Payment mode is 0 for cash and 1 for online.
	 */
	public static int PAY_BY_CASH = 0;
	public static int PAY_ONLINE = 1;
	
	public static int AS_SOON_AS_POSSIBLE = 0;
	public static int WORK_DAY = 1;
	public static int WEEKEND = 2;
	public static int OTHER = 3;
	
	/**
	 * Each TOP value equals the number in its name, but they are declared out of order (TOP_16
	 * comes after TOP_20), so look them up by name.
	 */
	public static int TOP_0 = 0;
	public static int TOP_1 = 1;
	public static int TOP_2 = 2;
	public static int TOP_3 = 3;
	public static int TOP_4 = 4;
	public static int TOP_5 = 5;
	public static int TOP_6 = 6;
	public static int TOP_7 = 7;
	public static int TOP_8 = 8;
	public static int TOP_9 = 9;
	public static int TOP_10 = 10;
	public static int TOP_12 = 12;
	public static int TOP_14 = 14;
	public static int TOP_15 = 15;
	public static int TOP_20 = 20;
	public static int TOP_16 = 16;
	public static int TOP_24 = 24;
	public static int TOP_30 = 30;
	public static int TOP_40 = 40;
	public static int TOP_50 = 50;
	public static int TOP_36 = 36;
	public static int TOP_25 = 25;
	public static int TOP_90 = 90;
	public static int TOP_100 = 100;
	public static int TOP_160 = 160;
	public static int TOP_200 = 200;
	public static int TOP_500 = 500;
	
	/**
	 * Order status codes run from 0 to 8, then jump to 11 to 13. Codes 9 and 10 are not assigned
	 * here.
	 */
	public static int ORDER_UNACCEPTED = 0;
	public static int ORDER_ACCEPTED = 1;
	public static int ORDER_PREPARING = 2;
	public static int ORDER_DELIVERING = 3;
	public static int ORDER_FINISHED = 4;
	public static int ORDER_CANCELED = 5;
	public static int ORDER_REFUND = 6;
	public static int ORDER_UNPAY = 7;
	public static int ORDER_PAYED = 8;
	public static int ORDER_CHECKING = 11;
	public static int ORDER_APPROVED = 12;
	public static int ORDER_NOT_APPROVED = 13;
	
	/**
	 * Item states run from 0 to 3.
	 */
	public static int ITEM_OFF = 0;
	public static int ITEM_ON = 1;
	public static int ITEM_SUSPENDED = 2;
	public static int ITEM_REFUND_CHECKING = 3;
	
	/**
	 * The message-direction codes here use 1 to 6, and the system codes below reuse 1 to 4.
	 * USER_TO_BIZ and SYS_TO_BIZ are both 1, so a stored direction needs its group to be read
	 * correctly.
	 */
	public static int USER_TO_BIZ = 1;
	public static int BIZ_TO_USER = 2;
	public static int BIZ_TO_BIZ = 3;
	public static int USER_TO_USER = 4;
	public static int USER_TO_USER_FRIEND = 5;
	public static int USER_TO_USER_BARGIN = 6;
	
	public static int SYS_TO_BIZ = 1;
	public static int BIZ_TO_SYS = 2;
	public static int SYS_TO_USER = 3;
	public static int USER_TO_SYS = 4;
	
	/**
	 * windowWidth is the one lowercase field and starts at 0. It is plain shared mutable state, so
	 * its value is whatever code last assigned.
	 */
	public static int windowWidth = 0;
	
	/**
	 * Read state is 0 for unread and 1 for read.
	 */
	public static int UN_READ = 0;
	public static int READ = 1;
	
	public static String LOGO_IMG = "favicon_m";	
	
	public static String USER_TO_USER_MSG = "user_to_user";
	public static String BIZ_TO_USER_MSG = "biz_to_user";
	public static String SYS_TO_USER_MSG = "sys_to_user";
	public static String SOURCE_FROM_APP = "app";
	public static String SOURCE_FROM_ANDROID = "android";
	public static String SOURCE_FROM_IOS = "ios";
	
	/**
	 * These short strings mark insert, delete and update changes.
	 */
	public static String DATA_INSERTED = "d_i";
	public static String DATA_DELETED = "d_d";
	public static String DATA_UPDATED = "d_u";
	
	public static String ONSHELF = "onshelf";
	public static String ALBUM_ID = "album_id";
	public static String PRODUCT_ID = "product_id";
	public static String ITEM_ID = "item_id";
	
	public static String ROLE = "role";
	/**
	 * MEMBER holds "user", so a role string equal to "user" matches MEMBER.
	 */
	public static String MEMBER = "user";
	public static String BIZ = "biz";
	public static String BIZ_OWNER = "biz_owner";
	public static String TAG = "tag";
	public static String SH = "sh";
	public static String SH_EMBED = "sh_embed";
	public static String ORDER_SOLD = "sold";
	public static String ORDER_BOUGHT = "bought";
	public static String ORDER_MINE = "mine";
	
	/**
	 * Gender uses 0, 1 and 3. The value 2 is not assigned.
	 */
	public static int MALE = 0;
	public static int FEMALE = 1;
	public static int OTHERS = 3;
	
	public static String ITEM_TYPE_TASTE = "TASTE";
	
	/**
	 * These two values pass through Utils.toStringValue, which the other configuration strings in
	 * this class skip.
	 */
	public static String RC_IM_AK = Utils.toStringValue(Configuration.getString("rc_im_ak"));
	public static String RC_IM_AS = Utils.toStringValue(Configuration.getString("rc_im_as"));
}
