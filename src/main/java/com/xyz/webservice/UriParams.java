/*
 * Defines, as string constants, the URI paths of a web service's endpoints, grouped by feature:
 * catalog and place lookups, sign-up and login, shops, tweets, products, matched and plain orders,
 * tastes, circles, checks, materials, offers, value stuff and proofs, and the user profile. The
 * class has no methods and no mutable state, so no call order applies. A few paths are built at
 * class level by appending a segment to a base constant, and the rest are plain literals that can
 * share prefixes without depending on each other.
 */
package com.xyz.webservice;

/**
 * Every field is a public static final String set by a constant expression, so javac inlines each
 * value into any class that reads it. After a path is edited here, those classes must be
 * recompiled too. Each value starts with "/" and has no scheme, host or query string.
 */
public class UriParams {
	//产品族
	public static final String NAV_CATEGORIES = "/navcategories";
	//产品类目
	public static final String CATEGORIES = "/categories";
	//热门标签
	public static final String HOT_TAGS = "/hottags";
	//模糊查询所用的标签
	public static final String SEARCH_TAG = "/tags";
	//国家
	public static final String COUNTRIES = "/countries";
	//省会
	public static final String PROVINCES = "/provinces";
	//城市
	public static final String CITIES = "/cities";
	//城区
	public static final String COUNTIES = "/counties";
	//全部所支持的语言
	public static final String LANGUAGES = "/languages";
	
	//商城首页导航频道
	public static final String NAV_CHANNELS = "/navchannels";
	
	//图文首页导航频道
	public static final String HOT_NAV_CATEGORIES = "/hotnavcategories";
	
	//配置更新
	public static final String PULL_CONFIG = "/app/pullconfig";

	// 跟踪上传进度
	public static final String TRACK_UPLOAD_PROGRESS = "/trackuploadprogress";
	
	//标过签的邻居街坊
	public static final String NEIGHBORS = "/neighbors";
	
	//用户
	public static final String SIGNUP = "/app/signup";
	public static final String NAME_SIGNUP = "/app/namesignup";
	//校验用户名、手机号码
	public static final String SOCIAL_CHECK = "/app/social/check";
	//获取手机验证码
	public static final String GEN_VERIFY_CODE = "/app/gen_verify_code";	
	//获取用户验证手机码
	public static final String GEN_USER_VERIFY_CODE = "/app/gen_user_verify_code";	
	//通过手机号码和口令或SNS登录
	public static final String MOBILE_OR_SNS_SIGNUP = "/app/mobileorsnssignup";
	
	
	public static final String LOGIN = "/app/login";
	/**
	 * The constant name and its path segment both use the spelling "slientlogin". Changing either
	 * one alters what callers compile against or which path they use.
	 */
	public static final String SLIENT_LOGIN = "/app/slientlogin";
	public static final String LOGOUT = "/app/logout";
	
	/**
	 * FORGOT_CONFIRM and FORGOT_RESET extend "/app/forgot" by one segment, but they are written as
	 * full literals. Editing FORGOT therefore leaves both of them unchanged.
	 */
	public static final String FORGOT = "/app/forgot";
	public static final String FORGOT_CONFIRM = "/app/forgot/confirm";
	public static final String FORGOT_RESET = "/app/forgot/reset";
	
	
	/**
	 * These paths sit under "/biz/". The per-user shop lists MY_BIZ_LIST and MY_FOLLOWING_BIZ_LIST
	 * sit under "/profile/biz/" further down, so a search for "/biz/" finds both groups.
	 */
	public static final String BIZ_LIST = "/biz/lstbizs";
	public static final String BIZ = "/biz/item";
	public static final String BIZ_PRODUCTS = "/biz/products";
	
	public static final String NEW_BIZ = "/biz/new";
	public static final String PREPARE_NEW_BIZ = "/biz/preparenewitem";
	public static final String OPEN_BIZ = "/biz/open";
	public static final String UPLOAD_BIZ_LOGO = "/biz/upllogo";
	//保存店铺地址及下单方式
	public static final String SAVE_BIZ_LOC = "/biz/saveloc";
	//存到第三方支付账户
	public static final String SAVE_BIZ_PAY_ACCOUNT = "/biz/savepayaccount";
	//关注店铺
	public static final String FOLLOW_BIZ = "/biz/follow";
	
	//对话反馈中的正反意见
	public static final String ADD_FEEDBACK = "/profile/addfeedback";	
	//支持/抵制
	public static final String ADD_FLAG = "/profile/addflag";

	//向对方表示心意（和对方点对点交流）
	public static final String ADD_INTERACTION = "/profile/addinteraction";
	/**
	 * MY_INTERACTION ends in "myinteractionitem", a single item, and the plural constants end in
	 * "myinteractions...". The first five characters of the last segment alone do not tell them
	 * apart.
	 */
	public static final String MY_NOTICES =	 "/profile/mynotices";
	public static final String MY_INTERACTION =	 "/profile/myinteractionitem";
	public static final String MY_INTERACTIONS = "/profile/myinteractions";
	public static final String MY_INTERACTIONS_RECEIVED = "/profile/myinteractionsreceived";
	public static final String MY_INTERACTIONS_POSTED = "/profile/myinteractionsposted";
	
	//查询我所有交互类型的对话
	public static final String MY_MATCH_ORDER_INTERACTIONS = "/profile/mymatchorderinteractions";
	
	/**
	 * NOTICES is the top-level "/notices" and is separate from MY_NOTICES, "/profile/mynotices".
	 */
	public static final String NOTICES = "/notices";
	
	public static final String FEEDS_SEARCH = "/feeds/search";
	public static final String TWEETS_SEARCH = "/tweets/search";
	public static final String TWEET = "/tweets/item";
	/**
	 * The value is derived: TWEET + "/photos" gives "/tweets/item/photos", and TWEET_VIDEOS
	 * likewise gives "/tweets/item/videos". Both are still compile-time constants, so editing
	 * TWEET moves them at the next compile.
	 */
	public static final String TWEET_PHOTOS = TWEET+"/photos";
	public static final String TWEET_VIDEOS = TWEET+"/videos";
	/**
	 * TWEET_RELATIVES is a literal, not TWEET + "/relatives". It stays "/tweets/relatives"
	 * whatever TWEET holds, whereas PRODUCT_RELATIVES below is derived from PRODUCT.
	 */
	public static final String TWEET_RELATIVES = "/tweets/relatives";
	
	public static final String ADD_TWEET = "/tweets/additem";
	/**
	 * This path is "/tweets/updateitemvideo", without the "/profile" prefix that
	 * UPDATE_TWEET_VIDEO carries, so the two constants name different paths.
	 */
	public static final String COMMUNITY_UPDATE_ITEM_VIDEO  = "/tweets/updateitemvideo";

	/**
	 * UPLOAD_COMMUNITY_VIDEO and UPLOAD_COMMUNITY_VIDEO_PROGRESS are the only paths under "/ws/".
	 * Code that rewrites the common prefixes must handle them separately.
	 */
	public static final String UPLOAD_COMMUNITY_VIDEO  = "/ws/vvcommunity_upl_video";
	
	//上传图片
	public static final String UPLOAD_TWEET_PHOTOS =   "/tweets/uploaditemphotos";
	/**
	 * This constant holds the same literal as UPLOAD_TWEET_PHOTOS. Because both are interned
	 * compile-time constants, == between them is true. Editing one does not change the other, so
	 * both must be edited to keep them equal.
	 */
	public static final String COMMUNITY_UPLOAD_ITEM_PHOTOS =   "/tweets/uploaditemphotos";
	
	public static final String UPLOAD_COMMUNITY_VIDEO_PROGRESS =   "/ws/vvjson_file_upload_progress";
	
	
	public static final String UPDATE_TWEET_PHOTOS =   "/tweets/updateitemphotos";
	
	/**
	 * Removal and edit paths for tweets sit under "/profile/tweets/", while adding and uploading
	 * use "/tweets/". The prefix therefore depends on the operation, not only on the entity.
	 */
	public static final String REMOVE_TWEET_PHOTO = 	"/profile/tweets/removeitemphoto";
	public static final String UPLOAD_TWEET_VIDEO =    	"/tweets/uploaditemvideo";
	public static final String UPDATE_TWEET_VIDEO =    	"/profile/tweets/updateitemvideo";
	public static final String REMOVE_TWEET_VIDEO =    	"/profile/tweets/removeitemvideo";
	public static final String UPDATE_TWEET_CATEGORY = 	"/profile/tweets/updatecategory";
	public static final String UPDATE_TWEET_META = 	"/profile/tweets/updatemeta";
	public static final String REMOVE_TWEET = 			"/profile/tweets/removeitem";
	/**
	 * TWEET_SEARCHES_HISTORY ("/tweets/topsearch") parallels SEARCHES_HISTORY ("/app/topsearch")
	 * for products. Only the first segment differs.
	 */
	public static final String TWEET_SEARCHES_HISTORY = 			"/tweets/topsearch";
	
	//社区表扬或吐槽
	public static final String FAVORITE_TWEET = "/tweets/addfavorite";
	/**
	 * The like and favorite actions are under "/tweets/", but the list of favorites at
	 * MY_TWEET_FAVORITES is under "/profile/tweets/".
	 */
	public static final String LIKE_TWEET = "/tweets/like";
	

	public static final String MY_TWEETS =       "/profile/tweets/myitems";
	public static final String MY_TWEET_FAVORITES = "/profile/tweets/myfavorites";
	/**
	 * The first segment here is "/tweet/" in the singular, unlike the "/tweets/" used by the other
	 * tweet paths. A prefix search for "/tweets/" will not match it.
	 */
	public static final String SHOW_TWEET_BROWSE_HISTORY =    "/tweet/browsehistory";
	
	public static final String ADD_TWEET_REPLY = "/tweets/addtweetreply";
	public static final String REMOVE_TWEET_REPLY = "/tweets/removetweetreply";
	/**
	 * All three reply paths are under "/tweets/", including the removal path, unlike REMOVE_TWEET,
	 * which is under "/profile/tweets/".
	 */
	public static final String SHOW_TWEET_REPLIES = "/tweets/tweetreplies";
	
	//产品
	public static final String PRODUCTS_SEARCH = "/app/search";
	public static final String PRODUCT = "/app/item";
	/**
	 * The product media paths are derived from PRODUCT. For example, PRODUCT + "/photos" gives
	 * "/app/item/photos" and PRODUCT_RELATIVES gives "/app/item/relatives". Changing PRODUCT moves
	 * all three derived paths.
	 */
	public static final String PRODUCT_PHOTOS = PRODUCT + "/photos";
	public static final String PRODUCT_VIDEOS =  PRODUCT + "/videos";
	public static final String PRODUCT_RELATIVES =  PRODUCT + "/relatives";
	//产品搜索记录
	public static final String SEARCHES_HISTORY = 			"/app/topsearch";
	
	//我的产品
	public static final String MY_PRODUCTS = "/profile/app/myitems";
	public static final String EDIT_PRODUCT = "/app/edititem";
	public static final String ADD_PRODUCT = "/app/additem";
	public static final String REMOVE_PRODUCT = "/profile/app/removeitem";
	public static final String REMOVE_PRODUCT_PHOTO =  "/profile/app/removeitemphoto";
	public static final String ADD_PRODUCT_REVIEW =  "/app/addreview";
	public static final String UPLOAD_PRODUCT_PHOTOS =  "/app/uploaditemphotos";
	public static final String UPDATE_PRODUCT_PHOTOS =  "/app/updateitemphotos";
	public static final String UPDATE_PRODUCT_STEP =  "/app/updateitemstep";
	public static final String REMOVE_PRODUCT_STEP =  "/app/removeitemstep";
	/**
	 * The "_20" constants put "20" at the start of the last segment: "/app/20removeitemstep"
	 * beside "/app/removeitemstep". Each pair is two separate literals, and neither is built from
	 * the other.
	 */
	public static final String REMOVE_PRODUCT_STEP_20 =  "/app/20removeitemstep";
	public static final String UPDATE_PRODUCT_STEP_20 =  "/app/20updateitemstep";
	
	
	public static final String UPDATE_PRODUCT_LINK =  "/app/updateitemlink";
	public static final String REMOVE_PRODUCT_LINK =  "/app/removeitemlink";
	/**
	 * UPDOWN_PRODUCT_LINK and UPDOWN_PRODUCT_STEP differ only by "link" versus "step" in the
	 * segment, and UPDOWN_PRODUCT_STEP_20 adds the same "20" prefix as the constants above.
	 */
	public static final String UPDOWN_PRODUCT_LINK =  "/app/updownitemlink";
	public static final String UPDOWN_PRODUCT_STEP =  "/app/updownitemstep";
	public static final String UPDOWN_PRODUCT_STEP_20 =  "/app/20updownitemstep";

	public static final String UPLOAD_PRODUCT_VIDEO =  "/app/uploaditemvideo";
	public static final String UPDATE_PRODUCT_VIDEO=  "/app/updateitemvideo";
	/**
	 * Uploading and updating product videos use "/app/", but removal uses "/profile/app/". Photos
	 * follow the same split, with REMOVE_PRODUCT_PHOTO under "/profile/app/".
	 */
	public static final String REMOVE_PRODUCT_VIDEO =  "/profile/app/removeitemvideo";
	
	public static final String MY_PRODUCT_FAVORITES = "/profile/app/myfavorites";
	public static final String MY_BROWSED_PRODUCTS = "/profile/mybrowsedproducts";
	public static final String USER_PRODUCTS = "/users/products";
	
	public static final String FAVORITE_PRODUCT = "/app/addfavorite";
	public static final String LIKE_PRODUCT = "/app/like";
	
	public static final String SHELF_PRODUCT = 	"/profile/app/onoffshelfitem";
	public static final String UPDATE_PRODUCT_CATEGORY = 	"/profile/app/updatecategory";
	public static final String UPDATE_PRODUCT_LOCATION = 	"/profile/app/updatelocation";
	public static final String UPDATE_PRODUCT_BASE_INFO = 	"/profile/app/updatebaseinfo";
	public static final String UPDATE_PRODUCT_OTHER_INFO = 	"/profile/app/updateotherinfo";
	public static final String UPDATE_PRODUCT_TRADE_INFO = 	"/profile/app/updatetradeinfo";
	/**
	 * This value is "/pro/updtimeinfo". It does not share the "/profile/app/update..." prefix of
	 * the neighbouring UPDATE_PRODUCT_* constants, so it is missed by any grouping by that prefix.
	 */
	public static final String UPDATE_PRODUCT_TIME_INFO = 	"/pro/updtimeinfo";
	public static final String UPDATE_PRODUCT_TYPE = 	"/profile/app/updateproducttype";
	public static final String BUY = 	"/app/buy";
	
	/**
	 * Both the names and the paths here spell "gurantee". SAVE_ORDER_GUARANTEE_INFO further down
	 * uses "guarantee" in "/profile/orders/updateguarantee", so a text search must try both
	 * spellings.
	 */
	public static final String SAVE_GURANTEE =  "/profile/savegurantee";
	public static final String UPDATE_GURANTEE =  "/profile/updategurantee";
	
	public static final String RECHARGE_FROM_BALANCE =  "/profile/rechargefrombalance";
	
	
	/**
	 * Matched-order paths share "/profile/matchedorders/". The plan paths add a "/plan/" segment,
	 * as in "/profile/matchedorders/plan/update".
	 */
	public static final String MATCH_APPLY =  "/profile/matchedorders/apply";
	
	public static final String CANCEL_MATCHED_ORDER = "/profile/matchedorders/cancel";
	
	public static final String UPDATE_MATCHED_ORDER = "/profile/matchedorders/update";
	/**
	 * UPDATE_MATCHED_ORDER_VALUE_SET and UPDATE_ORDER_VALUE_SET differ only in the middle segment,
	 * "matchedorders" versus "orders". Both end in "updordervalueset".
	 */
	public static final String UPDATE_MATCHED_ORDER_VALUE_SET = "/profile/matchedorders/updordervalueset";
	
	public static final String MY_MATCHED_ORDER =   "/profile/matchedorders/item";
	public static final String MY_MATCHED_ORDERS =   "/profile/matchedorders/mine";
	/**
	 * REMOVE_MATCHED_ORDER is nested as "/profile/matchedorders/removeorder", while REMOVE_ORDER
	 * for plain orders is "/profile/removeorder" without an "orders" segment.
	 */
	public static final String REMOVE_MATCHED_ORDER =   "/profile/matchedorders/removeorder";
	
	public static final String UPDATE_MATCHED_ORDER_PLAN =   "/profile/matchedorders/plan/update";
	
	public static final String UPDATE_MATCHED_ORDER_PLAN_STATUS = "/profile/matchedorders/plan/statusupdate";

	public static final String UPLOAD_MATCHED_ORDER_PHOTOS =   "/profile/matchedorders/uploadorderphotos";
	
	public static final String ADD_MATCHED_JOB_REPORT = "/profile/matchedorders/addjobreport";
	public static final String ADD_MATCHED_JOB_REPORT_REVIEW = "/profile/matchedorders/reviewjobreport";
	public static final String REMOVE_MATCHED_JOB_REPORT_REVIEW = "/profile/matchedorders/removejobreportreview";
	public static final String REMOVE_MATCHED_JOB_REPORT = "/profile/matchedorders/removejobreport";
	// 对订单中的交易产品和计划
	public static final String MATCHED_PRODUCT_ORDERS = "/profile/matchedorders/product";
	
	//下单
	public static final String CALCULATE_CART =  "/app/calculatecart";	
	/**
	 * CALCULATE_CART, CHECK_OUT, PREPAY and CALCULATE_RECHARGE are under "/app/", while
	 * CHECK_PAY_RESULT is under "/profile/".
	 */
	public static final String CHECK_OUT =  "/app/checkout";	
	public static final String PREPAY =  "/app/prepay";	
	public static final String CALCULATE_RECHARGE =  "/app/calculaterecharge";
	public static final String CHECK_PAY_RESULT =  "/profile/checkpayresult";
	
	//对产品，用户的鉴定
	public static final String ADD_CERT =  "/profile/addcert";
	public static final String SHOW_USER_CERTIFICATION = "/users/cert";
	
	
	//订单
	public static final String UPDATE_ORDER_VALUE_SET = "/profile/orders/updordervalueset";
	/**
	 * PRODUCT_ORDERS ("/profile/orders/product") parallels MATCHED_PRODUCT_ORDERS
	 * ("/profile/matchedorders/product") in the same way as the value-set pair.
	 */
	public static final String PRODUCT_ORDERS = "/profile/orders/product";
	public static final String SKIP_NOTICE = "/profile/skipnotice";
	
	public static final String CANCEL_ORDER = "/profile/orders/cancel";	
	
	public static final String MY_ORDER = "/profile/orders/item";
	public static final String REMOVE_ORDER = "/profile/removeorder";
	
	public static final String MY_ORDER_DETAILS = "/profile/orders/details";
	
	public static final String UPDATE_ORDER = "/profile/orders/update";
	
	public static final String UPLOAD_ORDER_PHOTOS =   "/profile/orders/uploadorderphotos";
	
	public static final String DRAW_ORDER_LOTTERY = "/profile/orders/lottery";
	
	/**
	 * The three order lists share "/profile/orders/" and differ only in the final segment: "mine",
	 * "sold" or "bought".
	 */
	public static final String MY_ORDERS = "/profile/orders/mine";
	public static final String MY_ORDERS_SOLD = "/profile/orders/sold";
	public static final String MY_ORDERS_BOUGHT = "/profile/orders/bought";
	
	/**
	 * UPLOAD_SESSION_PHOTOS sits directly under "/profile/" and not under "/profile/orders/",
	 * unlike UPLOAD_ORDER_PHOTOS above.
	 */
	public static final String UPLOAD_SESSION_PHOTOS = "/profile/uploadsessionphotos";

	public static final String SAVE_ORDER_GUARANTEE_INFO = "/profile/orders/updateguarantee";
	
	public static final String SAVE_MEMBERSHIP =  "/profile/savemembership";
	public static final String SAVE_PROFILE_INFO =  "/profile/savebaseinfo";
	public static final String SAVE_PROFILE_LOCATION =  "/profile/savelocation";
	public static final String SAVE_PAY_ACCOUNT =  "/profile/savepayaccount";
	//上传个人支付二维码
	public static final String UPLOAD_PROFILE_PAY_QR_CODE =  "/profile/addpayqrcode";
	//提现请求
	public static final String ADD_WITHDRAW_NOTICE =  "/profile/addwithdrawnotice";
	//充值请求(打款后)
	public static final String ADD_PAYED_NOTICE =  "/profile/addpayednotice";
	
	/**
	 * Taste edits and personal lists use "/profile/taste/". The public search, item, list and
	 * browse-history paths further down use "/taste/" instead.
	 */
	public static final String CREATE_TASTE = "/profile/taste/savetaste";
	public static final String MY_TASTE_LIST = "/profile/taste/mytastelist";
	public static final String REMOVE_TASTE = "/profile/taste/removetaste";
	public static final String FAV_TASTE = "/profile/taste/favtaste";
	public static final String LIKE_TASTE = "/profile/taste/liketaste";
	public static final String MY_FAVORITE_TASTE_LIST = "/profile/taste/myfavoritetastelist";
	
	/**
	 * These per-user listings share "/users/" with USER, USER_PRODUCTS, USER_BLOCKERS and
	 * SHOW_USER_CERTIFICATION.
	 */
	public static final String USER_TASTES = "/users/tastes";
	public static final String USER_PHOTOS = "/users/photos";
	public static final String USER_TWEETS = "/users/tweets";
	public static final String USER_PROOFS = "/users/proofs";
	
	//taste search
	public static final String SEARCH_TASTE = "/taste/search";	
	public static final String SHOW_TASTE = "/taste/item";
	public static final String SHOW_TASTE_RELATIVES = "/taste/relativeitems";
	
	public static final String LIST_TASTE = "/taste/list";//浏览列表
	public static final String MY_FOLLOWING_BIZ_LIST = "/profile/biz/myfollowingbizs";
	public static final String MY_BIZ_LIST = "/profile/biz/mybizs";
	public static final String USER_BLOCKERS = "/users/blockers";
	/**
	 * BLOCK_UNBLOCK_USER is one path for both actions. MY_BLACK_LIST and MY_BLOCKERS are the two
	 * listing paths, and USER_BLOCKERS is the per-user form under "/users/".
	 */
	public static final String BLOCK_UNBLOCK_USER = "/profile/blockunblock";
	public static final String MY_BLACK_LIST = "/profile/myblacklist";
	public static final String MY_BLOCKERS = "/profile/myblockers";

	public static final String MY_FOLLOWS = "/profile/myfollows";
	public static final String MY_FOLLOWERS = "/profile/myfollowers";
	
	public static final String MY_INTERESTS = "/profile/myinterests";
	public static final String	UPDATE_RECOMMEND_SETTINGS="/profile/updaterecommendsettings";
	
	//圈子
	public static final String CREATE_CIRCLE = "/profile/circle/createcircle";
	public static final String MY_POSTED_SUBSCRIBE_LIST = "/profile/circle/mypostedsubscribelist";
	public static final String PRIVATE_CIRCLE = "/circle/item";
	/**
	 * The value is derived: PRIVATE_CIRCLE + "/interactions" gives "/circle/item/interactions".
	 */
	public static final String PRIVATE_CIRCLE_INTERACTIONS = PRIVATE_CIRCLE + "/interactions";
	
	public static final String MY_CHECKS = "/profile/checks/myitems";
	/**
	 * ADD_CHECK is under "/app/checks/", and every other check path is under "/profile/checks/".
	 * The update segment is spelled "udpcheck".
	 */
	public static final String ADD_CHECK = "/app/checks/addcheck";
	public static final String UPDATE_CHECK =  "/profile/checks/udpcheck";
	public static final String ADD_CHECK_REVIEW = "/profile/checks/addreview";
	public static final String SEND_MATERIAL = "/profile/checks/sendmaterial";
	
	public static final String MY_CHECKS_INBOUND = "/profile/checks/myinbounditems";
	
	//素材
	public static final String MY_MATERIAL_LIST = "/profile/materials/list";
	public static final String MY_MATERIAL = "/profile/materials/item";
	public static final String ADD_MATERIAL = "/profile/materials/additem";
	public static final String UPDATE_MATERIAL = "/profile/materials/updateitem";
	public static final String REMOVE_MATERIAL = "/profile/materials/removeitem";
	public static final String MY_MATERIAL_ALBUMS = "/profile/materials/listalbum";
	public static final String MY_MATERIAL_ALBUM = "/profile/materials/album";
	public static final String ADD_MATERIAL_ALBUM = "/profile/materials/addalbum";
	public static final String UPDATE_MATERIAL_ALBUM = "/profile/materials/updatealbum";
	public static final String REMOVE_MATERIAL_ALBUM = "/profile/materials/removealbum";
	
	
	/**
	 * Offers follow the same split as checks: ADD_OFFER is under "/app/offers/", the rest are
	 * under "/profile/offers/", and the update segment is "udpoffer".
	 */
	public static final String ADD_OFFER =  "/app/offers/addoffer";
	public static final String MY_OFFERS =   "/profile/offers/myitems";
	public static final String UPDATE_OFFER =   "/profile/offers/udpoffer";
	public static final String MY_OFFERS_INBOUND =   "/profile/offers/myinbounditems";
	public static final String LOCK_OFFER =   "/profile/offers/lockoffer";
	
	
	public static final String MY_NEW_MSGS_STATS = "/profile/my_new_msgs_stats";
	
	public static final String MY_TRANSACTION_RECORDS = "/profile/mytransactionrecords";

	//价值物
	public static final String MY_VALUE_STUFF = "/profile/myvaluestuff";	
	public static final String MY_WORK_SHEETS = "/profile/myworksheets";
	public static final String REMOVE_VALUE_STUFF = "/profile/removevaluestuff";
	public static final String ADD_WORK_SHEET = "/profile/addworksheet";
	/**
	 * The path "/profile/showworksheet" does not follow the "my..." pattern of the constant's
	 * name, so find this path by its value rather than by a name-based guess.
	 */
	public static final String MY_WORK_SHEET = "/profile/showworksheet";//工作表中的条目
	
	
	/**
	 * Value-stuff reads and likes use "/valuestuff/", while EDIT_VALUE_STUFF and all proof edits
	 * are directly under "/profile/".
	 */
	public static final String SHOW_VALUE_STUFF = "/valuestuff/item";
	public static final String EDIT_VALUE_STUFF = "/profile/editvaluestuff";
	public static final String ADD_VALUE_STUFF = "/valuestuff/additem";
	public static final String FAV_VALUE_STUFF = "/valuestuff/favitem";
	public static final String LIKE_VALUE_STUFF = "/valuestuff/likeitem";
	public static final String ADD_VALUE_STUFF_PROOF = "/profile/addproof";
	public static final String MY_PROOFS = "/profile/myproofs";
	public static final String UPLOAD_PROOF_PHOTOS = "/profile/uploadproofphotos";
	public static final String UPLOAD_PROOF_VIDEO = "/profile/uploadproofvideo";
	public static final String UPDATE_PROOF_PHOTOS =   "/profile/updateproofphotos";
	public static final String UPDATE_PROOF_VIDEO =    "/profile/updateproofvideo";
	public static final String REMOVE_PROOF_PHOTO = 	"/profile/removeproofphoto";
	public static final String REMOVE_PROOF_VIDEO =    	"/profile/removeproofvideo";
	/**
	 * The two file-proof paths end in "updatefileprooftitle" and "removefileproof". They are
	 * separate from the photo and video proof paths above.
	 */
	public static final String UPDATE_VALUE_STUFF_PROOF_FILE_TITLE = "/profile/updatefileprooftitle";
	public static final String REMOVE_VALUE_STUFF_PROOF_FILE = "/profile/removefileproof";
	public static final String SHOW_VALUE_STUFF_PROOF = "/valuestuff/proof";
	public static final String LIKE_VALUE_STUFF_PROOF = "/valuestuff/likeproof";
	public static final String REMOVE_VALUE_STUFF_PROOF = "/profile/removeproof";
	
	
	//我的添加的
	public static final String MY_SKILLS = "/profile/myskills";
	
	
	/**
	 * ADD_SKILL and REMOVE_SKILL sit beside MY_SKILLS, all directly under "/profile/".
	 */
	public static final String ADD_SKILL = "/profile/addskill";
	
	
	

	public static final String REMOVE_SKILL =  "/profile/removeskill";
	
	
	
	
	//我的资料
	public static final String MY_PROFILE = 		"/profile/myprofile";
	public static final String UPLOAD_PROFILE_PHOTOS = 		"/profile/uploadphotos";
	public static final String UPDATE_PROFILE_PHOTOS = 		"/profile/updatephotos";
	public static final String UPLOAD_PROFILE_AVATAR = 		"/profile/uploadavatar";
	public static final String UPLOAD_PROFILE_CERT = 		"/profile/addcertification";
	
	
	/**
	 * USER is "/users/item". FOLLOW_USER below repeats that prefix as a literal
	 * ("/users/item/follow") and is not built from USER, so editing USER leaves it unchanged.
	 */
	public static final String USER = 				"/users/item";
	
	public static final String REMOVE_PROFILE_PHOTO = "/profile/removephoto";
	public static final String RESET_PASS = "/profile/resetpass";
	public static final String BIND_MOBILE = "/profile/bind_mobile";
	public static final String FOLLOW_USER = "/users/item/follow";
	/**
	 * UPDATE_PROFILE_CONTACTS uses the segment "updprofilecontacts", while UPDATE_PROFILE_DIGEST
	 * uses "updatedigest". The verb is written two ways across these paths.
	 */
	public static final String UPDATE_PROFILE_CONTACTS = 	"/profile/updprofilecontacts";
	public static final String UPDATE_PROFILE_DIGEST = 	"/profile/updatedigest";

	public static final String GET_WEBPAGE_META = "/app/getwebpagemeta";
	
	
	//资产鉴定证书
	public static final String CERTS = "/appcerts";
	
	public static final String ADD_CIRCLE_LOGO = 	"/profile/circle/addcirclelogo";
	public static final String MY_CIRCLE_LIST = 	"/profile/circle/mycirclelist";
	/**
	 * This path starts with "/user/" in the singular, so a search for "/users/" does not find it.
	 */
	public static final String USER_CIRCLE_LIST = "/user/circlelist";
	public static final String MY_PICKER_CIRCLE_LIST = 	"/profile/circle/mypickercirclelist";
	public static final String MY_SUBSCRIBING_CIRCLE_LIST =	"/profile/circle/mysubscribingcirclelist";
	public static final String MY_RECEIVED_SUBSCRIBE_LIST = "/profile/circle/myreceivedsubscribelist";
	
	public static final String ADD_INTEREST = "/profile/addinterest";
	public static final String REMOVE_INTEREST = "/profile/removeinterest";
	
	/**
	 * PRIVATE_set_members is the public "/circle/members", and add_set_items and CIRCLE_ITEMS are
	 * under "/profile/circle/". Both of the first two names are used exactly as written.
	 */
	public static final String PRIVATE_set_members = "/circle/members";
	public static final String add_set_items = "/profile/circle/addcircleitems";
	public static final String CIRCLE_ITEMS = "/profile/circle/circleitems";
	
	//将多个事项从圈子中删除
	public static final String DELETE_CIRCLE_ITEMS = "/profile/circle/deletecircleitems";
	/**
	 * DELETE_CIRCLE, QUIT_CIRCLE, JOIN_CIRCLE and SET_CIRCLE_ADMIN share "/profile/circle/", while
	 * SEARCH_PRIVATE_CIRCLE is the public "/circle/list".
	 */
	public static final String DELETE_CIRCLE = "/profile/circle/deletecircle";
	public static final String SEARCH_PRIVATE_CIRCLE = "/circle/list";
	public static final String SUBSCRIBE_CIRCLE = "/profile/circle/subscribecircle";
	public static final String QUIT_CIRCLE = "/profile/circle/quitcircle";
	public static final String SET_CIRCLE_ADMIN = "/profile/circle/setadmin";
	
	public static final String JOIN_CIRCLE = "/profile/circle/joincircle";
	/**
	 * SHOW_TASTE_BROWSE_HISTORY is "/taste/browsehistory". It pairs with
	 * SHOW_TWEET_BROWSE_HISTORY, which uses the singular "/tweet/".
	 */
	public static final String SHOW_TASTE_BROWSE_HISTORY = "/taste/browsehistory";

	public static final String  DELETE_USER = "/profile/deleteuser";

	/**
	 * NEW_MSG_COUNT ("/profile/newmsgcount") and MY_NEW_MSGS_STATS ("/profile/my_new_msgs_stats")
	 * are separate paths, and only the second uses underscores.
	 */
	public static final String NEW_MSG_COUNT = "/profile/newmsgcount";
	
	/**
	 * DCITIES is "/app/dcities" and is distinct from CITIES, the top-level "/cities" near the
	 * start of the class.
	 */
	public static final String DCITIES = "/app/dcities";
	
}
