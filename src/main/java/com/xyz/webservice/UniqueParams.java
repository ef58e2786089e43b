/*
 * Holds the web service's request paths as named String constants, one field per path, with no
 * methods or mutable state. Each field is public, static and final with a literal value, so it is
 * a compile-time constant that javac copies into every class that reads it; changing a path
 * therefore needs those classes recompiled too, not just this one. Values are grouped loosely by
 * leading segment: most start with /ws/ or /sh/, a few with /profile/ or /wx/. Every value starts
 * with a slash except LIST_digitchan_ADS.
 */
package com.xyz.webservice;

/**
 * Being compile-time constants, these fields can be used in annotation attributes and in switch
 * case labels. Several names share one value and several values differ only by a version marker,
 * so when tracing a path search by the string rather than by the constant's name.
 */
public class UniqueParams {
    /**
     * SIGNUP and SIGNUP_BY_UNAME sit directly under /ws/, while FINISH_SIGNUP is one level deeper
     * under /ws/sh/, so the three do not share a parent segment.
     */
    public static final String SIGNUP = "/ws/signup";
    public static final String SIGNUP_BY_UNAME = "/ws/uname_signup";
    public static final String FINISH_SIGNUP = "/ws/sh/finish_signup";

    /**
     * LOGIN uses the /sh/ prefix, unlike the /ws/ signup paths above it; SILENT_LOGIN further down
     * is a separate path, /sh/slogin.
     */
    public static final String LOGIN = "/sh/login";
    public static final String HOT_SHS = "/ws/sh/hotshs";
    public static final String POPULAR_SHS = "/ws/sh/popshs";
    public static final String EXCHANGE_SHS = "/ws/sh/exshs";
    /**
     * PROFILE_SHS is /sh/v2profile_shs, a sibling of the /sh/v2profile/ folder that MY_PRODUCTS
     * and the next two use, not a path inside it; a prefix match on /sh/v2profile/ does not cover
     * it.
     */
    public static final String PROFILE_SHS = "/sh/v2profile_shs";
    public static final String MY_PRODUCTS = "/sh/v2profile/my_shs";
    public static final String MY_INTERACTION = "/sh/v2profile/myinteraction";
    public static final String BILLBOARD_INTERACTIONS = "/sh/v2profile/billboardinteractions";

    /**
     * MY_DELIVERY_ADDRS and USER_DELIVERY_ADDRS hold the same literal, so both name one path. Java
     * interns equal literals, so they are even the same String instance. Editing one leaves the
     * other on the old path.
     */
    public static final String MY_DELIVERY_ADDRS = "/ws/deliv_addrs";
    public static final String USER_DELIVERY_ADDRS = "/ws/deliv_addrs";
    public static final String CLEAR_CART = "/ws/clear_cart";
    public static final String PREPARE_ORDER = "/sh/prepare_sh_order";
    /**
     * SAVE_ADDRESS, APP_UPDATE and APP_NAVS are the only paths here under /ws/hchain/.
     */
    public static final String SAVE_ADDRESS = "/ws/hchain/save_del_addr";
    public static final String APP_UPDATE = "/ws/hchain/appupdate";
    public static final String APP_NAVS = "/ws/hchain/app_navs";
    public static final String SHOW_SUBCATS = "/ws/l_subcats";
    /**
     * LIST_BCHAIN_ADS is the only path here under /ws/bchain/.
     */
    public static final String LIST_BCHAIN_ADS = "/ws/bchain/displaymobilemarketingads";
    //用于digitchain
    public static final String LIST_digitchan_ADS = "distribution/listitems";

    public static final String BASE_BIZ = "/ws/base_biz";
    public static final String ONOFFSHELF_SH = "/sh/onoffshelf_sh";
    public static final String SHOW_BIZOWNER_BIZ_REVIEW = "/ws/bo_bizreview";
    public static final String SHOW_BIZOWNER_BIZ_REVIEWS = "/ws/bo_lstbizreviews";

    public static final String COMMUNITY_ITEM_REPLIES = "/sh/community/itemreplies";
    public static final String VERIFY_BIZ = "/ws/app_v_biz";
    /**
     * The three checkout steps are numbered only in their strings; nothing here ties them together
     * or enforces that order. CHECKOUT_PREPAY is a separate /ws/ path.
     */
    public static final String CHECKOUT_STEP1 = "/ws/chk_step1";
    public static final String CHECKOUT_STEP2 = "/ws/chk_step2";
    public static final String CHECKOUT_STEP3 = "/ws/chk_step3";
    public static final String CHECKOUT_PREPAY = "/ws/chk_prepay";
    /**
     * SHELF_PRODUCT shares the /ws/t prefix with DEL_PRODUCT, DEL_BIZ and the product property
     * paths further down.
     */
    public static final String SHELF_PRODUCT = "/ws/tshelf_pro";
    public static final String SHOW_BIZOWNER_ORDER_ITEMS = "/ws/bo_lstoi";
    public static final String SHOW_BIZOWNER_PRODUCT = "/ws/bo_pro";
    public static final String SHOW_BIZOWNER_BIZ = "/ws/bo_biz";
    public static final String SHOW_BIZOWNER_ORDER = "/ws/bo_order";
    public static final String BROWSING_HISTORY = "/ws/browsing_history";
    public static final String TAB_SHS = "/sh/tabshs";
    public static final String TOP_COMMUNITY_SEARCHES = "/sh/community/lsttopsearches";
    /**
     * BIZ_SHS carries no V2 in its name, but its value is /sh/v2bizproducts.
     */
    public static final String BIZ_SHS = "/sh/v2bizproducts";

    public static final String SAVE_BIZ_DEPOSIT = "/sh/savebizdeposit";
    public static final String BIZ_DEPOSIT_ALIPAY = "/sh/bdepositalipay";
    public static final String SAVE_BIZ_INFO = "/sh/savebizinfo";

    /**
     * The two differ only in the word after /sh/: v2biz against vbiz.
     */
    public static final String V2_SHOW_SH_BIZ = "/sh/v2biz";
    public static final String SHOW_SH_BIZ = "/sh/vbiz";

    public static final String SEARCH_CIRCLE = "/sh/appcircle";
    public static final String COMMUNITY_SEARCH = "/sh/community/search";
    public static final String JOIN_PUBLIC_CIRCLE = "/sh/joinpubliccircle";

    /**
     * Both upload paths start with /ws/vv, but only the first names the community.
     */
    public static final String UPLOAD_COMMUNITY_VIDEO = "/ws/vvcommunity_upl_video";
    public static final String UPLOAD_COMMUNITY_VIDEO_PROGRESS = "/ws/vvjson_file_upload_progress";

    /**
     * The version marker sits at different places inside these words: v2addbiz, myv2bizlist,
     * myv2biz, v2uplbizlogo. V2_MY_FOLLOWING_BIZ_LIST is the only one under /sh/v2profile/.
     */
    public static final String V2__PRE_ADD_BIZ = "/sh/v2addbiz";
    public static final String V2_MY_BIZ_LIST = "/sh/myv2bizlist";
    public static final String V2_MY_FOLLOWING_BIZ_LIST = "/sh/v2profile/myfollowingbizs";
    public static final String V2_MY_BIZ = "/sh/myv2biz";
    public static final String V2_UPLOAD_BIZ_LOGO = "/sh/v2uplbizlogo";

    public static final String SEARCH_BIZ_PROS = "/ws/bpros";
    public static final String SHOW_BIZOWNER_BIZS = "/ws/bo_lstbiz";
    public static final String SHOW_BIZOWNER_UDPORDER = "/ws/bo_udporder";
    /**
     * SEARCH_BIZS is /ws/sh/blst_biz, distinct from LIST_BIZS (/ws/sh/lst_bizs) and
     * SEARCH_BIZ_PROS (/ws/bpros).
     */
    public static final String SEARCH_BIZS = "/ws/sh/blst_biz";
    public static final String CREATE_USER_CONNECTIONS = "/ws/sh/cuconns";
    public static final String USER_CONNECTIONS = "/ws/sh/uconns";

    /**
     * V3_PROFILE is a /ws/ path, while JSON_PROFILE is /profile/myprofile, the same literal as
     * PROFILE further down.
     */
    public static final String V3_PROFILE = "/ws/v3profile";
    public static final String JSON_PROFILE = "/profile/myprofile";
    public static final String UPDATE_PROFILE_CONTACTS = "/ws/v3updateprofilecontacts";

    /**
     * Versioned order lists sit under /sh/v2profile/; their unversioned counterparts, such as
     * SELL_ORDERS and BUY_ORDERS, sit directly under /sh/.
     */
    public static final String V2SOLD_ORDERS = "/sh/v2profile/sellorders";

    public static final String SELL_ORDERS = "/sh/sellorders";

    public static final String V2BOUGHT_ORDERS = "/sh/v2profile/buyorders";

    /**
     * V2PREPARE_ORDER pairs with PREPARE_ORDER (/sh/prepare_sh_order) and V2CALCULATE_CART with
     * CALCULATE_CART (/sh/cal_cart); the versioned forms add a /v2buy/ segment.
     */
    public static final String V2PREPARE_ORDER = "/sh/v2buy/prepare_sh_order";

    public static final String V2CALCULATE_CART = "/sh/v2buy/cal_cart";

    /**
     * V2SAVE_ORDER is /sh/v2buy/saveorder, while SAVE_ORDER is /sh/v2saveorder. Both carry v2 in
     * their values despite the naming, and they are different paths.
     */
    public static final String V2SAVE_ORDER = "/sh/v2buy/saveorder";

    /**
     * TOP_SHS is /sh/jsontopitems and TOP_SH is /sh/topitem; they share no path.
     */
    public static final String TOP_SHS = "/sh/jsontopitems";
    public static final String MY_ORDERS = "/ws/my_orders";

    /**
     * Posted, received and per-item interaction lists share /sh/v2profile/ with MY_INTERACTION and
     * BILLBOARD_INTERACTIONS near the top.
     */
    public static final String MY_INTERACTIONS_POSTED = "/sh/v2profile/myinteractionsposted";

    public static final String MY_INTERACTIONS_RECEIVED = "/sh/v2profile/myinteractionsreceived";

    public static final String PRODUCT_INTERACTIONS = "/sh/v2profile/shinteractions";

    /**
     * The value reads updatereplylimits, not recharge; search logs or routes by this string.
     */
    public static final String RECHARGE_REPLY_LIMITS = "/sh/v2profile/updatereplylimits";

    /**
     * Billboard edits sit under /sh/v2profile/, while the billboard view and search paths
     * (BILLBOARD and the next three) use /sh/billboard/.
     */
    public static final String MY_BILLBOARDS = "/sh/v2profile/mybillboards";

    public static final String UPDATE_BILLBOARD = "/sh/v2profile/updatebillboard";

    public static final String ADD_BILLBOARDS = "/sh/v2profile/addbillboard";

    public static final String REMOVE_BILLBOARD = "/sh/v2profile/removebillboard";

    public static final String UPLOAD_BILLBOARD_PHOTOS = "/sh/v2profile/billboard_upl_photos";

    public static final String UPLOAD_BILLBOARD_VIDEO = "/sh/v2profile/billboard_upl_video";

    public static final String ADD_INTERACTION = "/sh/v2profile/addinteraction";

    /**
     * Each of the four versioned order actions below ends in the same segment as an unversioned
     * one (cancelorder, udporder, morderitems, orderitem); they differ only by the /v2profile/
     * level.
     */
    public static final String V2CANCEL_ORDER = "/sh/v2profile/cancelorder";

    public static final String V2UPDATE_ORDERS_PAYMENT = "/sh/v2profile/updateorderspayment";

    public static final String V2MANAGE_ORDER = "/sh/v2profile/udporder";

    public static final String V2UPDATE_ORDER_DELIVERY_NO = "/sh/v2profile/updateorderdelno";

    public static final String V2MY_ORDER_ITEMS = "/sh/v2profile/morderitems";

    public static final String V2MY_ORDER = "/sh/v2profile/orderitem";

    public static final String CANCEL_ORDER = "/sh/cancelorder";

    public static final String MANAGE_ORDER = "/sh/udporder";

    public static final String MY_ORDER_ITEMS = "/sh/morderitems";

    public static final String MY_ORDER = "/sh/orderitem";

    /**
     * The /ws/bo_ prefix is shared with the SHOW_BIZOWNER_ and SUBMIT_PRODUCT_STEP paths and with
     * ADD_BIZ_ANNO and UPLOAD_BIZ_PHOTOS.
     */
    public static final String UPLOAD_PRODUCT_PHOTOS = "/ws/bo_upl_pphotos";

    public static final String DEL_PRODUCT = "/ws/tpro_del";

    /**
     * UPLOAD_USER_PHOTO is /sh/upl_user_photo; UPD_USER_PHOTO further down is a different path,
     * /ws/upd_user_photo.
     */
    public static final String UPLOAD_USER_PHOTO = "/sh/upl_user_photo";

    public static final String UPDATE_ORDER_DELIVERY_INFO = "/sh/dnudporder";

    public static final String UPDATE_PROFILE_INFO = "/sh/upd_profile_info";

    public static final String SUBMIT_SH_COMMENT = "/sh/po_sh_comment";

    public static final String JSON_USER_SHS = "/sh/json_user_shs";

    public static final String JSON_PROFILE_SHS = "/sh/json_profile_shs";

    /**
     * Add and remove come in pairs under /ws/sh/, marked by plus_ and minus_ before the same
     * suffix.
     */
    public static final String ADD_PROFESSION = "/ws/sh/plus_prof";

    public static final String ADD_SKILL = "/ws/sh/plus_skill";

    public static final String ADD_INTEREST = "/ws/sh/plus_interest";

    public static final String REMOVE_PROFESSION = "/ws/sh/minus_prof";

    public static final String REMOVE_SKILL = "/ws/sh/minus_skill";

    public static final String REMOVE_INTEREST = "/ws/sh/minus_interest";

    /**
     * SHOW_SH_FAVS (/sh/sh_favs) and MY_SH_FAVS (/sh/myv2shfavs) are distinct paths.
     */
    public static final String SHOW_SH_FAVS = "/sh/sh_favs";

    public static final String ADD_FRIEND = "/ws/add_friend";

    public static final String MY_FRIENDS = "/ws/my_friends";

    public static final String ADD_TO_CART = "/ws/add_to_cart";

    public static final String MY_FAVS = "/ws/my_favs";

    public static final String LIKE_PHOTO = "/ws/like_photo";

    /**
     * REMOVE_PHOTO_FAV and FAV_PHOTO differ only by a d before fphoto, so a substring search for
     * fphoto matches both.
     */
    public static final String REMOVE_PHOTO_FAV = "/ws/dfphoto";

    public static final String FAV_PHOTO = "/ws/fphoto";

    public static final String MY_PHOTO_FAVS = "/ws/my_photo_favs";

    public static final String POST_AD_INFO = "/sh/postadinfo";

    public static final String SUBMIT_BIZ_REVIEW = "/ws/submit_review";

    public static final String VOTE_BIZ_REVIEW = "/ws/vote_review";

    public static final String SHOW_SH_COMMENTS = "/sh/shcomments";

    public static final String FAV_SH = "/sh/fav_sh";

    public static final String LIKE_SH = "/sh/like_sh";

    public static final String SHOW_BIZOWNER_ORDERS = "/ws/bo_lstorder";

    public static final String SHOW_BIZOWNER_PRODUCT_REVIEW = "/ws/bo_proreview";

    /**
     * Product submission is numbered step1 to step3 in its strings only, as are SUBMIT_BIZ_STEP1
     * to 3 further down.
     */
    public static final String SUBMIT_PRODUCT_STEP1 = "/ws/bo_pro_step1";

    public static final String SUBMIT_PRODUCT_STEP2 = "/ws/bo_pro_step2";

    public static final String SUBMIT_PRODUCT_STEP3 = "/ws/bo_pro_step3";

    public static final String SHOW_BIZOWNER_PRODUCTS = "/ws/bo_lstpro";

    public static final String SHOW_BIZOWNER_PRODUCT_REVIEWS = "/ws/bo_lstproreviews";

    public static final String SH_LIST = "/sh/vlist";

    /**
     * SEARCH_SH is /sh/v3search, separate from SEARCH (/ws/sh/search) and COMMUNITY_SEARCH.
     */
    public static final String SEARCH_SH = "/sh/v3search";

    /**
     * HOT_SH (/sh/hotitem) is unrelated by path to HOT_SHS (/ws/sh/hotshs).
     */
    public static final String HOT_SH = "/sh/hotitem";

    public static final String TOP_SH = "/sh/topitem";

    /**
     * The value is spelled lik_user, and UNLIKE_USER is unlik_user; LIKE_BIZ further down uses the
     * same lik_ form.
     */
    public static final String LIKE_USER = "/ws/lik_user";

    public static final String REMOVE_SH = "/sh/del_sh";

    public static final String NEW_MSG_COUNT = "/sh/new_msg_count";

    public static final String UNLIKE_USER = "/ws/unlik_user";

    public static final String REMOVE_SH_COMMENT = "/sh/remove_sh_comment";

    public static final String FLAG = "/sh/flag";

    public static final String COMMUNITY_REMOVE_ITEM = "/sh/community/removeitem";

    public static final String COMMUNITY_REMOVE_ITEM_FAV = "/sh/community/removeitemfav";

    public static final String COMMUNITY_REMOVE_REPLY = "/sh/community/removereply";

    /**
     * The value has an underscore right after /ws/, so a search for /ws/upd_uinfo does not find
     * it.
     */
    public static final String UPDATE_USER_INFO = "/ws/_upd_uinfo";

    public static final String SAVE_USER_STORY = "/ws/save_user_story";

    public static final String UPD_USER_PHOTO = "/ws/upd_user_photo";

    /**
     * The value is put_user_meta; the name does not appear in it.
     */
    public static final String SAVE_USER_NAME_VERIFY = "/ws/put_user_meta";

    /**
     * FOLLOW_BIZ and UNFOLLOW_BIZ are two /ws/ paths, while FOLLOW_V2BIZ further down is one /sh/
     * path whose value names both follow and unfollow.
     */
    public static final String FOLLOW_BIZ = "/ws/fol_biz";

    /**
     * JSON_USER and USER are separate paths under /sh/.
     */
    public static final String JSON_USER = "/sh/json_user";

    public static final String USER = "/sh/show_user";

    public static final String USER_REVIEWS = "/ws/user_reviews";

    public static final String USER_SHS = "/sh/v2user_shs";

    public static final String UNFOLLOW_BIZ = "/ws/unfol_biz";

    public static final String REMOVE_FAN = "/ws/remove_fan";

    public static final String USER_INFO = "/ws/user_info";

    public static final String USER_THUMB = "/ws/thumb_user";

    public static final String USER_PHOTOS = "/ws/uphotos";

    /**
     * USER_PHOTO is /ws/mp_photo; MORE_PROFILE_INFO shares the mp_ form but lives under /sh/.
     */
    public static final String USER_PHOTO = "/ws/mp_photo";

    public static final String SHOW_USER_FOLLOWING_BIZS = "/ws/u_fbizs";

    public static final String SHOW_USER_PROMOTING_BIZS = "/ws/u_pbizs";

    /**
     * Four fan lists differ in small ways: my_fans, ufans, uof_fans and my_fans_of.
     */
    public static final String MY_FANS = "/ws/my_fans";

    public static final String USER_FRIENDS = "/ws/ufriends";

    public static final String USER_FANS = "/ws/ufans";

    public static final String USER_FANS_OF = "/ws/uof_fans";

    public static final String MY_FANS_OF = "/ws/my_fans_of";

    public static final String FOLLOW_USER = "/ws/follow_user";

    public static final String PROMOTE_BIZ = "/ws/promo_biz";

    /**
     * These two share the tail pro_photos and differ only in the /sh/ or /ws/ prefix.
     */
    public static final String SHOW_IDLE_BAY_PHOTOS = "/sh/pro_photos";
    public static final String SHOW_PRODUCT_PHOTOS = "/ws/pro_photos";

    public static final String REMOVE_FAV = "/ws/remove_fav";

    public static final String UNPROMOTE_BIZ = "/ws/unpromo_biz";

    public static final String MORE_PROFILE_INFO = "/sh/mp_info";

    public static final String JSON_COUNTRIES = "/ws/j_countries";
    public static final String JSON_LANGUAGES = "/ws/languages";
    /**
     * SH_CATEGORY_NAV and SH_SUB_CATEGORIES hold the same literal, so both name one path;
     * SHOW_SUBCATS near the top is a different path, /ws/l_subcats.
     */
    public static final String SH_CATEGORY_NAV = "/ws/community_cats";
    public static final String SH_SUB_CATEGORIES = "/ws/community_cats";

    /**
     * The location lookups share the /ws/j_ form with JSON_COUNTRIES; JSON_LANGUAGES does not use
     * it.
     */
    public static final String JSON_PROVINCES = "/ws/j_provinces";

    public static final String JSON_CITIES = "/ws/j_cities";

    public static final String JSON_COUNTIES = "/ws/j_counties";

    public static final String JSON_NEIGHBORS = "/ws/j_neighbors";

    public static final String CALCULATE_CART = "/sh/cal_cart";

    public static final String CHECKOUT_ALIPAY_NOTICE = "/ws/chk_alipay_syn_notice";

    /**
     * The name carries no V2, but the value is /ws/v2chk_alipay_sign; the two notice paths use
     * chk_ without a version.
     */
    public static final String CHECKOUT_ALIPAY_SIGN = "/ws/v2chk_alipay_sign";

    public static final String CHECKOUT_WECHATPAY_NOTICE = "/ws/chk_wechatpay_syn_notice";

    /**
     * Broker paths sit under /sh/ only, none under /ws/.
     */
    public static final String SHOW_BROKER = "/sh/broker";

    public static final String MY_BROKER = "/sh/mybroker";

    public static final String OPEN_BIZ = "/sh/openbiz";

    public static final String OPEN_BROKER = "/sh/openbroker";

    public static final String ADD_PRODUCT_PROPERTIES = "/ws/tadd_ppro";

    public static final String EDIT_PRODUCT_PROPERTIES = "/ws/tedit_ppro";

    public static final String DEL_PRODUCT_PROPERTY = "/ws/tdel_ppro";

    public static final String ADD_BIZ_ANNO = "/ws/bo_addbizanno";

    public static final String MORE_SH_HOME = "/ws/sh/mhome";

    public static final String SAVE_BROKER_DEPOSIT = "/sh/savebrokerdeposit";

    public static final String SAVE_BROKER_LOC = "/sh/savebrokerloc";

    public static final String SAVE_BROKER_INFO = "/sh/savebrokerinfo";

    public static final String MY_BROKER_LIST = "/sh/mybrokerlist";

    public static final String MY_FOLLOWING_BROKER_LIST = "/sh/myfollowingbrokers";

    public static final String RESET_PASS = "/sh/reset_pass";

    /**
     * One path whose value names both follow and unfollow; no separate unfollow constant exists
     * here for brokers.
     */
    public static final String FOLLOW_BROKER = "/sh/followunfollowbroker";

    public static final String FOLLOW_V2BIZ = "/sh/followunfollowbiz";

    public static final String BROKER_LIST = "/sh/brokerlist";

    public static final String SHOW_BROKER_PRODUCTS = "/sh/brokerproducts";

    /**
     * The SHOW_BIZ_ group below uses /ws/b followed by a short word, and SHOW_BIZ is plain
     * /ws/biz.
     */
    public static final String SHOW_BIZ_PROMOTERS = "/ws/bpromoters";

    public static final String SHOW_BIZ_FOLLOWERS = "/ws/bfollowers";

    public static final String SHOW_BIZ_REVIEW = "/ws/breview";

    public static final String SHOW_BIZ_PROMOTIONS = "/ws/bproms";

    public static final String SHOW_BIZ_FILTERS = "/ws/bfilters";

    public static final String SHOW_BIZS_NEARBY = "/ws/bizs_nearby";

    public static final String SHOW_BIZ_PHOTOS = "/ws/bphotos";

    public static final String SHOW_BIZ_REVIEWS = "/ws/breviews";

    public static final String SHOW_BIZ = "/ws/biz";

    /**
     * The three password-recovery paths share the f_pass stem; RESET_PASS above is a separate /sh/
     * path.
     */
    public static final String FIND_PASS = "/ws/f_pass";

    public static final String FIND_PASS_CODE = "/ws/f_pass_code";

    public static final String FIND_PASS_RESET = "/ws/f_pass_reset";

    public static final String CHECK_SOCIAL_ID = "/ws/check_social_id";

    public static final String SILENT_LOGIN = "/sh/slogin";

    public static final String LIST_SAY_HIS = "/ws/sh/lst_sayhis";

    public static final String MY_MSGS = "/sh/my_msgs";

    public static final String ANSWER_MSG = "/sh/answer_msg";

    public static final String LIST_SHS = "/ws/sh/lst_shs";

    public static final String PUSH_SH_TO_BIZ = "/ws/sh/ptt_biz";

    public static final String LIST_PRICE_UNITS = "/ws/lst_pus";

    public static final String LIST_PROMOTES = "/ws/sh/lst_proms";

    public static final String SHOW_SH_TOPICS = "/ws/sh/tlst_topic";

    public static final String LIST_BIZS = "/ws/sh/lst_bizs";

    public static final String SEARCH_FRIEND = "/ws/gsch_friends";

    public static final String SEARCH = "/ws/sh/search";

    public static final String SHOW_DELIVERY_ADDR = "/ws/j_show_deliv_addr";

    /**
     * LIST_REL_ITEMS is the only value under /wx/.
     */
    public static final String LIST_REL_ITEMS = "/wx/relshitems";

    public static final String RECOMMENDS = "/ws/recommends";

    public static final String DISCOVER_BY_INTEREST = "/ws/sh/dis_by_interest";

    public static final String MAIL_PRODUCT = "/ws/mail_product";

    public static final String PROFILE_REVIEWS = "/ws/profile_reviews";

    public static final String REVIEW_SH = "/sh/reviewitem";

    public static final String SHOW_PRODUCT_INFO = "/ws/pro_info";

    /**
     * REMOVE_ORDER_ITEM is a /ws/ path and REMOVE_MY_ORDER_ITEM a /sh/ path, so they are not
     * aliases.
     */
    public static final String REMOVE_ORDER_ITEM = "/ws/remove_order_item";

    public static final String REMOVE_MY_ORDER_ITEM = "/sh/remove_my_order_item";

    /**
     * The plural and singular review paths differ only by a trailing s.
     */
    public static final String SHOW_PRODUCT_REVIEWS = "/ws/pro_reviews";
    public static final String SHOW_PRODUCT_REVIEW = "/ws/pro_review";

    public static final String SUBMIT_BIZ_STEP1 = "/ws/b_biz_step1";
    public static final String SUBMIT_BIZ_STEP2 = "/ws/b_biz_step2";
    public static final String SUBMIT_BIZ_STEP3 = "/ws/b_biz_step3";

    public static final String TOP_SEARCHES = "/sh/topsearches";

    /**
     * The name starts with PRE_ but the value is /sh/addbroker.
     */
    public static final String PRE_ADD_BROKER = "/sh/addbroker";

    public static final String SAVE_PAY_ACCOUNT = "/sh/savepayaccount";

    public static final String SAVE_BROKER_PAY_ACCOUNT = "/sh/savebrokerpayaccount";

    public static final String MY_SH_FAVS = "/sh/myv2shfavs";
    public static final String UPLOAD_SH_PHOTOS = "/sh/upl_sh_photos";

    public static final String PROFILE_PHOTO = "/sh/profilephoto";

    /**
     * SHOW_SH repeats the sh segment: /sh/sh.
     */
    public static final String SHOW_SH = "/sh/sh";


    public static final String DEL_BIZ = "/ws/tdel_biz";

    public static final String SHOW_BASE_PRODUCT = "/ws/thumb_product";

    /**
     * PROFILE holds the same literal as JSON_PROFILE, so both name one path; LOGOUT is the /sh/
     * counterpart to LOGIN.
     */
    public static final String PROFILE = "/profile/myprofile";
    public static final String LOGOUT = "/sh/logout";
    public static final String PROFILE_CORE_TAGS = "/ws/sh/profile_core_tags";
    public static final String MY_BROWSED_ITEMS = "/sh/my_browsed_items";

    public static final String BOOKMARK_BIZ = "/ws/bm_biz";

    public static final String REMOVE_USER_PHOTO = "/ws/del_user_photo";

    /**
     * Community item paths all share /sh/community/, as do the reply and removal paths listed
     * earlier.
     */
    public static final String COMMUNITY_NEW_ITEM = "/sh/community/newitem";
    public static final String COMMUNITY_ITEM = "/sh/community/item";
    public static final String COMMUNITY_H5ITEM = "/sh/community/h5item";
    public static final String COMMUNITY_EDIT_ITEM = "/sh/community/edititem";
    public static final String COMMUNITY_UPDATE_ITEM = "/sh/community/updateitem";
    public static final String COMMUNITY_LIKE_ITEM = "/sh/community/likeitem";
    public static final String COMMUNITY_FAV_ITEM = "/sh/community/favitem";
    public static final String COMMUNITY_MY_ITEM_FAVS = "/sh/community/myitemfavs";
    public static final String COMMUNITY_MY_ITEMS = "/sh/community/myitems";


    /**
     * The name is spelled REPLIY, while the value reads postreply.
     */
    public static final String COMMUNITY_POST_REPLIY = "/sh/community/postreply";
    public static final String COMMUNITY_UPLOAD_ITEM_PHOTOS = "/sh/community/uploaditemphotos";
    public static final String COMMUNITY_REMOVE_ITEM_PHOTO = "/sh/community/removeitemphoto";



    public static final String COMMUNITY_ITEM_PHOTOS = "/sh/community/itemphotos";
    public static final String COMMUNITY_UPDATE_ITEM_VIDEO = "/sh/community/updateitemvideo";

    /**
     * The verify request is a /ws/ path and its check a /ws/sh/ path; VERIFY_LIST at the end is
     * also under /ws/sh/.
     */
    public static final String ADD_USER_VERIFY = "/ws/add_user_verify";
    public static final String ADD_USER_VERIFY_CHECK = "/ws/sh/chk_user_verify";
    public static final String BILLBOARD = "/sh/billboard/billboard";
    public static final String BILLBOARD_DESC_PHOTOS = "/sh/billboard/desc_photos";
    public static final String BILLBOARD_PHOTOS = "/sh/billboard/item_photos";
    public static final String BILLBOARD_SEARCH = "/sh/billboard/search";
    public static final String BUY_ORDERS = "/sh/buyorders";
    public static final String CONTACT = "/ws/feedback";
    public static final String LIKE_BIZ = "/ws/lik_biz";
    public static final String MY_INTERESTS = "/ws/sh/my_interests";
    public static final String MY_JOINED_PUBLIC_CIRCLES = "/sh/myjoinedpubliccircles";
    public static final String REMOVE_FRIEND = "/ws/remove_friend";
    public static final String REMOVE_REPLY = "/ws/sh/remove_reply";
    public static final String REMOVE_SH_FAV = "/sh/remove_sh_fav";
    public static final String REMOVE_SH_FROM_BIZ = "/ws/sh/rtf_biz";
    public static final String REMOVE_SH_PHOTO = "/sh/delshphoto";
    public static final String SAVE_ITEM_CONTACT_INFO = "/sh/saveprocontacts";
    public static final String SAVE_ITEM_GUARANTEE_INFO = "/sh/saveproguarantee";
    public static final String SAVE_MEMBERSHIP = "/sh/savemembership";
    /**
     * SAVE_ORDER is /sh/v2saveorder, which differs from V2SAVE_ORDER (/sh/v2buy/saveorder).
     */
    public static final String SAVE_ORDER = "/sh/v2saveorder";
    public static final String SEARCH_CIRCLES = "/ws/listappcircles";
    public static final String SHOW_SH_ACTIVITIES = "/ws/sh/alst_act";
    public static final String SH_BIZ_LIST = "/sh/blist";
    public static final String SH_BIZ_LIST_V2 = "/sh/v2blist";
    /**
     * SH_HOME points at v7home, while SH_HOME3 to SH_HOME5 match the numbers in their values.
     */
    public static final String SH_HOME = "/sh/v7home";
    public static final String SH_HOME3 = "/sh/v3home";
    public static final String SH_HOME4 = "/sh/v4home";
    public static final String SH_HOME5 = "/sh/v5home";
    public static final String SH_TAB_BIZ_LIST = "/sh/tblist";
    public static final String SKIP_MSG = "/ws/skip_msg";
    public static final String SUBMIT_SH = "/sh/submit_sh";
    public static final String UPDATE_CURRENT_CRUSH = "/ws/update_current_crush";
    public static final String UPDATE_SH = "/sh/udp_sh";
    /**
     * UPDATE_SH_VIDEO (/sh/udp_sh_video) and UPLOAD_SH_VIDEOS (/ws/sh/a_sh_videos) share no
     * prefix.
     */
    public static final String UPDATE_SH_VIDEO = "/sh/udp_sh_video";
    public static final String UPDATE_USER_PHOTO_INFO = "/sh/upho_info_upd";
    public static final String UPLOAD_BIZ_LOGO = "/sh/uplbizlogo";
    public static final String UPLOAD_BIZ_PHOTOS = "/ws/bo_upl_bphotos";
    public static final String UPLOAD_BROKER_LOGO = "/sh/uplbrokerlogo";
    public static final String UPLOAD_SH_VIDEOS = "/ws/sh/a_sh_videos";
    /**
     * These versioned biz paths pair with the unversioned SAVE_BIZ_DEPOSIT, BIZ_DEPOSIT_ALIPAY,
     * SAVE_BIZ_INFO and OPEN_BIZ, adding v2 to the word after /sh/.
     */
    public static final String V2_BIZ_DEPOSIT_ALIPAY = "/sh/v2bdepositalipay";
    public static final String V2_BIZ_LIST = "/sh/v2bizlist";
    public static final String V2_BIZ_SUBTYPES = "/sh/v2bizsubtypes";
    public static final String V2_OPEN_BIZ = "/sh/v2openbiz";
    public static final String V2_SAVE_BIZ_DEPOSIT = "/sh/v2savebizdeposit";
    public static final String V2_SAVE_BIZ_INFO = "/sh/v2savebizinfo";
    public static final String V2_SAVE_BIZ_LOC = "/sh/v2savebizloc";
    public static final String V2_SAVE_PAY_ACCOUNT = "/sh/v2savepayaccount";
    /**
     * Among the V3 names, V3_ADD_WORK_SHEET and V3_QUICK_MY_WORKSHEET have no v3 in their values,
     * the /sh/ ones use myv3, and the two save paths use /ws/v3.
     */
    public static final String V3_ADD_WORK_SHEET = "/ws/add_work_sheet";
    public static final String V3_MY_ALL_SHORDERS = "/sh/myv3allshorders";
    public static final String V3_MY_SHORDERS = "/sh/myv3shorders";
    public static final String V3_MY_WORKSHEET = "/sh/myv3worksheet";
    public static final String V3_MY_WORKSHEET_LIST = "/sh/myv3worksheetlist";
    public static final String V3_QUICK_MY_WORKSHEET = "/ws/quick_work_sheet";
    public static final String V3_SAVE_DEPOSIT = "/ws/v3savedeposit";
    public static final String V3_SAVE_PAY_ACCOUNT = "/ws/v3savepayaccount";
    public static final String VERIFY_LIST = "/ws/sh/verify_list";
}
