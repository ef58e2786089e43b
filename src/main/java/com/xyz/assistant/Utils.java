/*
 * Static helpers for an Android client that turn stored values into display text, HTML fragments,
 * star-image names, query strings and resource strings. The values come in as comma- or
 * separator-delimited strings, JSON or date text. Lookup tables for hour labels, weekday labels,
 * tag-label ids and default categories are static fields filled on first use and shared by every
 * later call. Schedule strings of comma-separated day-start-end items pass through
 * getWeekdayIndex, getHourText and getWeekday to become business-hours text. The toXxxValue
 * converters sit under most other methods, so bad input usually surfaces as 0, an empty string or
 * a default rather than an exception. File helpers read and write under one directory on external
 * storage.
 */
package com.xyz.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.together.R;
import com.xyz.utils.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class Utils {

	/**
	 * Matches a whole img tag, allowing spaces after the opening bracket and requiring at least
	 * one space before the attributes; filterImgLink replaces each match with nothing.
	 */
	static final String regxpForImgTag = "<\\s*img\\s+([^>]*)\\s*>";
	/**
	 * Evaluated once at class load from the external storage root; saveFile, readFile and
	 * readTxtFile append the bare file name to it, so names need no leading separator.
	 */
	private static final String FS_ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/dgc/fs/";

	public Utils() {
	}

	/**
	 * Half-hour key to clock label; stays null until fillHoursDesc runs on the first call to
	 * orderStartAt or getHourText.
	 */
	static Hashtable<String, String> hoursDesc = null;
	/**
	 * Day-code to weekday label table, built on the first call to getWeekday.
	 */
	public static Hashtable<String, String> weekdays = null;

	/**
	 * Paired by position with the comma-separated label_ids configuration value in getLabelId and
	 * getLabel.
	 */
	private static String[] labels = { "默认标签", "即将体验的", "即将评论的" };
	public static Map<String, String> ALCOHOL = null;
	public static Map<String, String> MEALS_SERVED = null;
	public static Map<String, String> MUSIC = null;
	public static Map<String, String> PARKING = null;
	public static Map<String, String> SMOKING = null;
	public static Map<String, String> WIFI = null;
	public static Map<String, String> addiPropertyText = null;
	public static Map<String, String> generalFeatures = null;
	public static Map<String, LinkedHashMap<String, String>> noGeneralFeatures = null;

	/**
	 * Both directions of the label/id pairing, built together by whichever of getLabelId or
	 * getLabel runs first.
	 */
	private static Map<String, String> LABEL_ID_MAP = null;
	private static Map<String, String> ID_LABEL_MAP = null;

	public static String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四",
			"星期五", "星期六" };

	public static Map<String, String> defaultCatMap = null;


	/**
	 * SimpleDateFormat patterns; formatDefault is the fallback wherever a null pattern is passed
	 * and the shape that postTime, getTimeTip and deformat expect their input to follow.
	 */
	public static final String formatYmdNoHL = "yyyyMMdd";
	public static final String formatDefault ="yyyy-MM-dd HH:mm:ss";
	
	public static final String formatYmdhm ="yyyy-MM-dd HH:mm";
	public static final String formatMdySlash ="MM/dd/yyyy";
	public static final String formatYmdhmSlash ="yyyy/MM/dd HH:mm";
	public static final String formatYmd ="yyyy-MM-dd";

	/**
	 * Averages count over size, formats it to one decimal (DecimalFormat rounds half-even), then
	 * rounds to a whole or half star using the tenths digit: 7 over 2 gives 3.5 and stays "3.5",
	 * 3.7 becomes "4.0", 3.2 becomes "3.0". A size of zero or less gives "0.0". The fixed digit
	 * positions assume an average with a single integer digit.
	 */
	public static String parseStar(double count, int size) {
		double result = 0.0;
		if (size > 0) {
			result = count / size;
		}
		DecimalFormat df = new DecimalFormat("0.0");
		String it = df.format(result);
		// charAt(2) is the tenths digit of a "d.d" string; toIntValue reads the boxed Character
		// through its string form, so '5' gives 5.
		if (it != null
				&& Utils.toIntValue((Character) it.charAt(2)) == 5) {
			// a half value is kept as formatted
		} else if (it != null
				&& Utils.toIntValue((Character) it.charAt(2)) > 5) {
			int t = Utils.toIntValue((Character) it.charAt(0)) + 1;
			it = t + "." + "0";
		} else {
			it = it.charAt(0) + "." + "0";
		}
		return it;
	}

	/**
	 * Same half-star rounding as the two-argument form, applied to a value that is already an
	 * average.
	 */
	public static String parseStar(double count) {
		DecimalFormat df = new DecimalFormat("0.0");
		String it = df.format(count);
		if (it != null
				&& Utils.toIntValue((Character) it.charAt(2)) == 5) {
			// a half value is kept as formatted
		} else if (it != null
				&& Utils.toIntValue((Character) it.charAt(2)) > 5) {
			int t = Utils.toIntValue((Character) it.charAt(0)) + 1;
			it = t + "." + "0";
		} else {
			it = it.charAt(0) + "." + "0";
		}
		return it;
	}

	/**
	 * Maps an average to an image name: 3.5 gives "bigger_stars_3_half", 3.7 gives
	 * "bigger_stars_4", 3.2 gives "bigger_stars_3", and 0.5 gives "bigger_stars_1" so a half star
	 * below one is shown as a full star.
	 */
	public static String parseBiggerStarImg(double count, int size) {
		double result = 0.0;
		if (size > 0) {
			result = count / size;
		}
		// A double's string form contains a decimal point for every finite value, so real averages
		// always take this formatted branch.
		if ((result + "").indexOf(".") != -1) {
			DecimalFormat df = new DecimalFormat("0.0");
			String it = df.format(result);
			if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5
					&& Utils.toIntValue((Character) it.charAt(0)) == 0) {
				it = "bigger_stars_1";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5) {
				it = "bigger_stars_" + it.charAt(0) + "_half";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) > 5) {
				int t = Utils.toIntValue((Character) it.charAt(0)) + 1;
				it = "bigger_stars_" + t;
			} else {
				it = "bigger_stars_" + (it.charAt(0));
			}
			return it;
		} else {
			return "bigger_stars_" + result;
		}
	}

	/**
	 * Same rounding rules as parseBiggerStarImg, producing names with the big_stars_ prefix.
	 */
	public static String parseBigStarImg(double count, int size) {
		double result = 0.0;
		if (size > 0) {
			result = count / size;
		}
		if ((result + "").indexOf(".") != -1) {
			DecimalFormat df = new DecimalFormat("0.0");
			String it = df.format(result);
			if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5
					&& Utils.toIntValue((Character) it.charAt(0)) == 0) {
				it = "big_stars_1";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5) {
				it = "big_stars_" + it.charAt(0) + "_half";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) > 5) {
				int t = Utils.toIntValue((Character) it.charAt(0)) + 1;
				it = "big_stars_" + t;
			} else {
				it = "big_stars_" + (it.charAt(0));
			}
			return it;
		} else {
			return "big_stars_" + result;
		}
	}

	/**
	 * Same rounding rules as parseBiggerStarImg, producing names with the small_stars_ prefix.
	 */
	public static String parseSmallStarImg(double count, int size) {
		double result = 0.0;
		if (size > 0) {
			result = count / size;
		}
		if ((result + "").indexOf(".") != -1) {
			DecimalFormat df = new DecimalFormat("0.0");
			String it = df.format(result);
			if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5
					&& Utils.toIntValue((Character) it.charAt(0)) == 0) {
				it = "small_stars_1";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) == 5) {
				it = "small_stars_" + it.charAt(0) + "_half";
			} else if (it != null
					&& Utils.toIntValue((Character) it.charAt(2)) > 5) {
				int t = Utils.toIntValue((Character) it.charAt(0)) + 1;
				it = "small_stars_" + t;
			} else {
				it = "small_stars_" + (it.charAt(0));
			}
			return it;
		} else {
			return "small_stars_" + result;
		}
	}

	/**
	 * Integer average that gains a half only when the remainder exceeds half of size: 8 over 3 is
	 * 2 with remainder 2, above 1, so 2.5; 7 over 2 is 3 with remainder 1, not above 1, so 3.0.
	 * size must not be zero or the integer division throws ArithmeticException.
	 */
	public static float calculateStar(int count, int size) {
		float result = count / size;
		int mod = count % size;
		if (mod != 0 && mod > size / 2) {
			result = (float) (result + 0.5);
		}
		return result;
	}

	/**
	 * Length is measured after every LesConst.BR_TAG match (used as a regex) becomes one space, so
	 * a line-break tag counts as a single character.
	 */
	public static boolean wordsExceed(String text, int size) {
		if (text != null
				&& text.replaceAll(LesConst.BR_TAG, " ").length() > size) {
			return true;
		}
		return false;
	}

	/**
	 * Measures the same way as wordsExceed but cuts the unreplaced text, so with size 5 "abcdefg"
	 * becomes "abcde..."; a null text is returned as null.
	 */
	public static String shortWords(String text, int size) {
		if (text != null
				&& text.replaceAll(LesConst.BR_TAG, " ").length() > size) {
			return text.substring(0, size) + "...";
		}
		return text;
	}

	/**
	 * Ceiling division for grid rows: 7 items at 3 per row gives 3 rows, 6 items gives 2. size
	 * must be non-zero.
	 */
	public static int calRowSize(int count, int size) {
		int result;
		if (count % size == 0) {
			result = count / size;
		} else {
			result = count / size + 1;
		}
		return result;
	}

	/**
	 * Age of a formatDefault timestamp as relative text. The current time is formatted and
	 * reparsed so both sides drop milliseconds before subtracting. Under 60 seconds gives a
	 * seconds count; 5400 seconds is 90 minutes, not under 60, so it falls to 1 hour; a day or
	 * more returns the date as MM/dd/yyyy. Unparseable input is logged and gives "", and a future
	 * time gives a negative count in the seconds case.
	 */
	public static String postTime(String input) {
		String result = "";
		try {
			SimpleDateFormat f = new SimpleDateFormat(formatDefault);
			String format = f.format(new Date()).toString();
			Date cur = f.parse(input);
			long seconds = (f.parse(format).getTime() - cur.getTime()) / 1000;
			if (seconds < 60) {
				result = seconds + " 秒前";
			} else if ((seconds / 60) < 60) {
				result = (seconds / 60) + " 分钟前";
			} else if ((seconds / 60 / 60) < 24) {
				result = (seconds / 60 / 60) + " 小时前";
			} else {
				Date d = f.parse(input);
				SimpleDateFormat df = new SimpleDateFormat(Utils.formatMdySlash);
				return df.format(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String rowCss(int index) {
		String result = "";
		if (index / 2 == 0) {
			result = "oddRow";
		}
		return result;
	}

	/**
	 * Alternates two-column layout classes: even indexes go left, odd indexes right; -1 also
	 * counts as odd because its remainder is -1.
	 */
	public static String columnCss(int index) {
		String result = "leftItem";
		if (index % 2 != 0) {
			result = "rightItem";
		}
		return result;
	}

	/**
	 * Takes the start hour of the first day-start-end item and looks up its clock label:
	 * "0-9.5-17,1-9-17" gives "9:30 am". Only values containing a comma are parsed, so a single
	 * item gives "". A malformed first item is caught and gives "", while an hour missing from the
	 * table gives null.
	 */
	public static String orderStartAt(String scheduleTime) {
		if (scheduleTime == null) {
			return "";
		}
		if (hoursDesc == null) {
			fillHoursDesc();
		}
		String result = "";
		if (scheduleTime.indexOf(",") != -1) {
			try {
				String[] items = scheduleTime.split(",");
				String item = items[0];
				String[] value = item.split("-");
				String startHour = value[1];
				result = hoursDesc.get(startHour);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Keys are hours in half-hour steps written as "9" and "9.5", never "9.0", so other spellings
	 * are not found. Calling it again rebuilds the whole table.
	 */
	private static void fillHoursDesc() {
		hoursDesc = new Hashtable<String, String>();
		hoursDesc.put("6", "6:00 am");
		hoursDesc.put("6.5", "6:30 am");
		hoursDesc.put("7", "7:00 am");
		hoursDesc.put("7.5", "7:30 am");
		hoursDesc.put("8", "8:00 am");
		hoursDesc.put("8.5", "8:30 am");
		hoursDesc.put("9", "9:00 am");
		hoursDesc.put("9.5", "9:30 am");
		hoursDesc.put("10", "10:00 am");
		hoursDesc.put("10.5", "10:30 am");
		hoursDesc.put("11", "11:00 am");
		hoursDesc.put("11.5", "11:30 am");
		hoursDesc.put("12", "12:00 pm");
		hoursDesc.put("12.5", "12:30 pm");
		hoursDesc.put("13", "1:00 pm");
		hoursDesc.put("13.5", "1:30 pm");
		hoursDesc.put("14", "2:00 pm");
		hoursDesc.put("14.5", "2:30 pm");
		hoursDesc.put("15", "3:00 pm");
		hoursDesc.put("15.5", "3:30 pm");
		hoursDesc.put("16", "4:00 pm");
		hoursDesc.put("16.5", "4:30 pm");
		hoursDesc.put("17", "5:00 pm");
		hoursDesc.put("17.5", "5:30 pm");
		hoursDesc.put("18", "6:00 pm");
		hoursDesc.put("18.5", "6:30 pm");
		hoursDesc.put("19", "7:00 pm");
		hoursDesc.put("19.5", "7:30 pm");
		hoursDesc.put("20", "8:00 pm");
		hoursDesc.put("20.5", "8:30 pm");
		hoursDesc.put("21", "9:00 pm");
		hoursDesc.put("21.5", "9:30 pm");
		hoursDesc.put("22", "10:00 pm");
		hoursDesc.put("22.5", "10:30 pm");
		hoursDesc.put("23", "11:00 pm");
		hoursDesc.put("23.5", "11:30 pm");
		hoursDesc.put("0", "12:00 am");
		hoursDesc.put("0.5", "12:30 am");
		hoursDesc.put("1", "1:00 am");
		hoursDesc.put("1.5", "1:30 am");
		hoursDesc.put("2", "2:00 am");
		hoursDesc.put("2.5", "2:30 am");
		hoursDesc.put("3", "3:00 am");
		hoursDesc.put("3.5", "3:30 am");
		hoursDesc.put("4", "4:00 am");
		hoursDesc.put("4.5", "4:30 am");
		hoursDesc.put("5", "5:00 am");
		hoursDesc.put("5.5", "5:30 am");
	}

	/**
	 * Unknown keys give "" instead of null, which lets getBizHours and getHoursToday concatenate
	 * labels without null checks.
	 */
	public static String getHourText(String key) {
		if (hoursDesc == null) {
			fillHoursDesc();
		}
		String result = "";
		if (hoursDesc.containsKey(key)) {
			result = hoursDesc.get(key);
		}
		return result;
	}

	/**
	 * Compares each item's first field with today's index from getWeekdayIndex (Monday "0" to
	 * Sunday "6"); group codes such as "7" are not expanded here, unlike in getHoursToday.
	 */
	public static boolean orderTakingToday(String value) {
		if (value == null) {
			return false;
		}
		try {
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_WEEK);
			String weekDay = getWeekdayIndex(day);
			String[] valueItems = value.split(",");
			for (int i = 0; i < valueItems.length; i++) {
				String[] items = valueItems[i].split("-");
				if (items[0].equals(weekDay)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Drops at most one trailing occurrence of target: "a,b," with ',' gives "a,b".
	 */
	public static String cutLastChar(String input, char target) {
		if (input == null || input.equals("")) {
			return "";
		}
		char last = input.charAt(input.length() - 1);
		if (last == target) {
			return input.substring(0, input.length() - 1);
		} else {
			return input;
		}
	}

	/**
	 * Emits the HTML selected attribute only on an exact match; a null input never matches.
	 */
	public static String optionSelected(String target, String input) {
		String result = "";
		if (input == null) {
			return "";
		}
		if (input.equals(target)) {
			result = "selected=\"selected\"";
		}
		return result;
	}

	/**
	 * Appends key=value pairs in order: "/list" with keys a,b and values 1,2 gives
	 * "/list?a=1&b=2". Pairs with a null key or value, and keys listed in filters, are skipped.
	 * values is indexed by key position, so it must be at least as long as keys. Neither keys nor
	 * values are URL-encoded.
	 */
	public static String addLinkParams(String source, String[] keys,
			String[] values, String[] filters) {
		if (source == null || keys == null || values == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(source);
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = values[i];
			if (key == null || value == null) {
				continue;
			}
			boolean alright = true;
			if (filters != null) {
				for (int j = 0; j < filters.length; j++) {
					String filter = filters[j];
					if (key.equals(filter)) {
						alright = false;
						break;
					}
				}
			}
			if (alright) {
				// The test looks at the whole buffer, so a "?" already inside source makes even
				// the first pair start with "&".
				if (buf.indexOf("?") == -1) {
					buf.append("?").append(key)
							.append("=").append(value);
				} else {
					buf.append("&").append(key).append("=")
							.append(value);
				}
			}
		}
		return buf.toString();
	}

	public static boolean tabSelected(String suffix, String pageSuffix) {
		// A null or empty value on either side counts as not selected.
		if (Utils.isNullOrEmpty(suffix) || Utils.isNullOrEmpty(pageSuffix)) {
			return false;
		}
		return suffix.equals(pageSuffix);
	}

	/**
	 * Joins as year-month-day; a missing part is left out along with its own separator, so a null
	 * month gives "Y-D".
	 */
	public static String getBirthday(String month, String day, String year) {
		StringBuffer buf = new StringBuffer();
		if (year != null) {
			buf.append(year).append("-");
		}
		if (month != null) {
			buf.append(month).append("-");
		}
		if (day != null) {
			buf.append(day);
		}
		return buf.toString();
	}

	/**
	 * Returns null when there is no hyphen; otherwise the parts in the order getBirthday wrote
	 * them.
	 */
	public static String[] getBirthdayItems(String source) {
		if (source == null || source.indexOf("-") == -1) {
			return null;
		}
		return source.split("-");
	}

	/**
	 * Text before the first comma, or the whole input when there is none; null gives "".
	 */
	public static String splitCity(String input) {
		String result = "";
		if (input != null) {
			result = input;
			if (input.indexOf(",") != -1) {
				String[] items = input.split(",");
				result = items[0];
			}
		}
		return result;
	}

	/**
	 * Text after the first comma; input without a comma, or null, gives "".
	 */
	public static String splitCounty(String input) {
		String result = "";
		if (input != null && input.indexOf(",") != -1) {
			String[] items = input.split(",");
			result = items[1];
		}
		return result;
	}

	/**
	 * Unit price to one decimal: 10 over 3 gives "3.3"; a quantity of zero or less gives "0.0".
	 */
	public static String calculatePrice(double total, int quanity) {
		double result = 0.0;
		if (quanity > 0) {
			result = total / quanity;
		}
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(result);
	}

	public static String calculatePrice(double count) {
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(count);
	}

	/**
	 * Returns the CSS class "hidden" for counts that are zero, negative or not an integer, since
	 * toIntValue maps unparseable values to 0.
	 */
	public static String numberHidden(Object input) {
		String result = "";
		if (Utils.toIntValue(input) <= 0) {
			result = "hidden";
		}
		return result;
	}

	public static String joinTime(String hour, String min, String sec,
			String mi) {
		return hour + " " + min + ":" + sec + ":"
				+ mi;
	}

	public static String calculate(double count) {
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(count);
	}

	/**
	 * Two decimals, dropping ".00" for whole amounts: 12 gives "12", 12.5 gives "12.50".
	 */
	public static String calculate2(double count) {
		DecimalFormat df = new DecimalFormat("0.00");
		String result = df.format(count);
		if (result.endsWith(".00")) {
			result = result.replace(".00", "");
		}
		return result;
	}

	/**
	 * city must be non-null; it is compared exactly against four fixed names.
	 */
	public static boolean isMunicipality(String city) {
		return city.equals("北京") || city.equals("上海") || city.equals("天津")
				|| city.equals("重庆");
	}

	/**
	 * Codes 0 to 6 are single days in the Monday-first order of getWeekdayIndex; codes 7 to 15 are
	 * day groups whose members getHoursToday spells out. An unknown code gives null.
	 */
	public static String getWeekday(String value) {
		if (weekdays == null) {
			weekdays = new Hashtable<String, String>();
			weekdays.put("0", "周一");
			weekdays.put("1", "周二");
			weekdays.put("2", "周三");
			weekdays.put("3", "周四");
			weekdays.put("4", "周五");
			weekdays.put("5", "周六");
			weekdays.put("6", "周日");
			weekdays.put("7", "周一至周五");
			weekdays.put("8", "周六至周日");
			weekdays.put("9", "周一至周六");
			weekdays.put("10", "周一至周日");
			weekdays.put("11", "周日至周四");
			weekdays.put("12", "周五至周六");
			weekdays.put("13", "周一至周四");
			weekdays.put("14", "周五至周日");
			weekdays.put("15", "周二至周日");
		}
		return weekdays.get(value);
	}

	public static boolean isYes(int input) {
		return input == LesConst.YES;
	}

	/**
	 * On the first call reads the label_ids configuration value, splits it on commas and pairs the
	 * entries by position with labels, so the value must hold at least three ids. Both maps are
	 * then reused for the rest of the process.
	 */
	public static String getLabelId(String input) {
		if (LABEL_ID_MAP == null) {
			LABEL_ID_MAP = new HashMap<String, String>();
			ID_LABEL_MAP = new HashMap<String, String>();
			String ids = Configuration.getString("label_ids");
			String[] labelIds = ids.split(",");
			for (int i = 0; i < labels.length; i++) {
				LABEL_ID_MAP.put(labels[i], labelIds[i]);
				ID_LABEL_MAP.put(labelIds[i], labels[i]);
			}
		}
		return LABEL_ID_MAP.get(input);
	}

	/**
	 * Reverse lookup of getLabelId, sharing the same lazily built maps.
	 */
	public static String getLabel(String input) {
		if (LABEL_ID_MAP == null) {
			LABEL_ID_MAP = new HashMap<String, String>();
			ID_LABEL_MAP = new HashMap<String, String>();
			String ids = Configuration.getString("label_ids");
			String[] labelIds = ids.split(",");
			for (int i = 0; i < labels.length; i++) {
				LABEL_ID_MAP.put(labels[i], labelIds[i]);
				ID_LABEL_MAP.put(labelIds[i], labels[i]);
			}
		}
		return ID_LABEL_MAP.get(input);
	}

	/**
	 * Gives "city, province", or the city alone when both are equal; a null province throws.
	 */
	public static String catCityProvince(String city, String province) {
		StringBuffer buf = new StringBuffer(city);
		if (province.equals(city)) {
			return buf.toString();
		} else {
			buf.append(", ").append(province);
			return buf.toString();
		}
	}

	/**
	 * Builds the "(widthxheight)" suffix that parsePhotoRandomPixelPart reads back: 640 and 480
	 * give "(640x480)".
	 */
	public static String catPhotoRadioPixelPart(int width, int height) {
		StringBuffer buf = new StringBuffer();
		buf.append("(").append(width).append("x")
				.append(height).append(")");
		return buf.toString();
	}

	/**
	 * Splits the text between the first "(" and the first ")" on "x": "(640x480)" gives
	 * {"640","480"}. A missing "(", ")" or "x" gives null; input must be non-null.
	 */
	public static String[] parsePhotoRandomPixelPart(String input) {
		if (input.indexOf("(") == -1
				|| input.indexOf(")") == -1
				|| input.indexOf("x") == -1) {
			return null;
		}
		String temp = input.substring(input.indexOf("(") + 1,
				input.indexOf(")"));
		return temp.split("x");
	}

	/**
	 * Width part of the size suffix, or "" when no suffix is found.
	 */
	public static String parsePhotoRandomPixelWidth(String input) {
		String result = "";
		String[] wh = parsePhotoRandomPixelPart(input);
		if (wh == null || wh.length == 0) {
			return result;
		}
		result = wh[0];
		return result;
	}

	/**
	 * Height part; the suffix needs a value after the "x", since index 1 is read directly.
	 */
	public static String parsePhotoRandomPixelHeight(String input) {
		String result = "";
		String[] wh = parsePhotoRandomPixelPart(input);
		if (wh == null || wh.length == 0) {
			return result;
		}
		result = wh[1];
		return result;
	}

	/**
	 * Reads loose JSON-like text: each run of characters outside brackets and braces is split on
	 * commas, then each piece on colons, and one pair of enclosing quotes is removed from key and
	 * value. A source shaped like [{"a":"1","b":"2"}] gives a=1 and b=2. Only the text between the
	 * first and second colon becomes the value, so values containing a colon or comma are cut
	 * short. Later keys overwrite earlier ones; null or empty source gives null.
	 */
	public static Map<String, Object> getAdditionalInfoMap(String source) {
		if (source == null || source.length() == 0) {
			return null;
		}
		Map<String, Object> propertyMap = new HashMap<>();
		String patterns = "([^\\[\\]{}]+)";
		Pattern p = Pattern.compile(patterns);
		Matcher matcher = p.matcher(source);
		while (matcher.find()) {
			String it = matcher.group(1);
			String[] items = it.split(",");
			for (String item : items) {
				if (item.indexOf(":") == -1) {
					continue;
				}
				String[] ss = item.split(":");
				String key = ss[0];
				key = clearQuote(key);
				String value = ss[1];
				value = clearQuote(value);
				propertyMap.put(key, value);
			}
		}
		return propertyMap;
	}

	/**
	 * Strips one pair of enclosing double quotes when both ends carry one; anything else comes
	 * back unchanged.
	 */
	public static String clearQuote(String input) {
		if (input == null) {
			return input;
		}
		if (input.startsWith("\"") && input.endsWith("\"")) {
			return input.substring(1, input.length() - 1);
		}
		return input;
	}

	public static String addQuote(String input) {
		if (input == null) {
			return input;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("\"").append(input).append("\"");
		return buf.toString();
	}

	/**
	 * Returns the same bracket-free runs as getAdditionalInfoMap, unsplit and in source order;
	 * source must be non-null.
	 */
	public static List<String> getPropertiesList(String source) {
		List<String> result = new ArrayList<>();
		String patterns = "([^\\[\\]{}]+)";
		Pattern p = Pattern.compile(patterns);
		Matcher matcher = p.matcher(source);
		while (matcher.find()) {
			String it = matcher.group(1);
			result.add(it);
		}
		return result;
	}

	/**
	 * Groups day-start-end items by day in first-seen order, turning each range into clock labels:
	 * "0-9-17,0-19-22" gives a "0" entry holding "9:00 am - 5:00 pm" and "7:00 pm - 10:00 pm".
	 * Items without exactly three parts are skipped, and hours missing from the table print as
	 * empty text. Empty input gives an empty map.
	 */
	public static Map<String, List<String>> getBizHours(String source) {

		Map<String, List<String>> result = new LinkedHashMap<>();
		if (isNullOrEmpty(source)) {
			return result;
		}
		String[] timeItems = source.split(",");
		for (int i = 0; i < timeItems.length; i++) {
			String[] items = timeItems[i].split("-");
			if (items == null || items.length != 3) {
				continue;
			}
			List<String> list;
			String key = items[0];
			if (result.containsKey(key)) {
				list = result.get(key);
			} else {
				list = new ArrayList<>();
				result.put(key, list);
			}
			String timeText = Utils.getHourText(items[1]) + " - "
					+ Utils.getHourText(items[2]);
			list.add(timeText);
		}
		return result;
	}

	/**
	 * Builds today's business-hours line: the weekday label, every range listed under the matched
	 * day key, and a closed-now tag that is blanked when the current time falls inside a range.
	 * Ranges are first split at midnight, each is then matched against today's index, and the
	 * matching key selects which original ranges are printed. With no match the result is an empty
	 * string.
	 */
	public static String getHoursToday(String source) {
		if (isNullOrEmpty(source)) {
			return null;
		}
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Minutes since midnight, compared below against range hours times 60, so an hour of 9.5
		// becomes 570.
		long minutes = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
				+ Calendar.getInstance().get(Calendar.MINUTE);
		String weekDay = getWeekdayIndex(day);
		StringBuffer buf = new StringBuffer();
		boolean today = false;

		String[] timeItems = source.split(",");
		List<String> proItems = new ArrayList<>();
		for (String timeitem : timeItems) {
			String[] items = timeitem.split("-");
			if (items.length != 3) {
				continue;
			}
			// ranges past midnight are split into two ranges
			if (Utils.toFloatValue(items[2]) < Utils.toFloatValue(items[1])
					&& Utils.toFloatValue(items[2]) != 0) {
				// For "4-18-2" this adds "4-18-0" and "4-0-2"; an end of exactly 0 already means
				// midnight, so such ranges are kept whole.
				proItems.add(items[0] + "-" + items[1]
						+ "-" + "0");
				proItems.add(items[0] + "-" + "0"
						+ "-" + items[2]);
			} else {
				proItems.add(timeitem);
			}
		}
		StringBuffer todayBuf = new StringBuffer();
		String closedNowTag = "暂停营业";
		String foundWeekDay = "";
		for (String timeitem : proItems) {
			String[] items = timeitem.split("-");
			if (items.length != 3) {
				continue;
			}
			String dayKey = items[0];
			// Day keys follow getWeekday: a single index matches directly; 7 covers indexes 0 to
			// 4, 8 covers 5 and 6, 9 covers 0 to 5, 10 every day, 11 covers 0 to 3 plus 6, 12
			// covers 4 and 5, 13 covers 0 to 3, 14 covers 4 to 6 and 15 covers 1 to 6.
			if (dayKey.equals(weekDay)) {
				today = true;
			} else if (dayKey.equals("7")) {
				today = Utils.toIntValue(weekDay) >= 0
						&& Utils.toIntValue(weekDay) < 5;
			} else if (dayKey.equals("8")) {
				today = Utils.toIntValue(weekDay) >= 5
						&& Utils.toIntValue(weekDay) < 7;
			} else if (dayKey.equals("9")) {
				today = Utils.toIntValue(weekDay) >= 0
						&& Utils.toIntValue(weekDay) < 6;
			} else if (dayKey.equals("10")) {
				today = Utils.toIntValue(weekDay) >= 0
						&& Utils.toIntValue(weekDay) < 7;
			} else if (dayKey.equals("11")) {
				today = (Utils.toIntValue(weekDay) >= 0
						&& Utils.toIntValue(weekDay) < 4)
						|| Utils.toIntValue(weekDay) == 6;
			} else if (dayKey.equals("12")) {
				today = Utils.toIntValue(weekDay) >= 4
						&& Utils.toIntValue(weekDay) < 6;
			} else if (dayKey.equals("13")) {
				today = Utils.toIntValue(weekDay) >= 0
						&& Utils.toIntValue(weekDay) < 4;
			} else if (dayKey.equals("14")) {
				today = Utils.toIntValue(weekDay) >= 4
						&& Utils.toIntValue(weekDay) < 7;
			} else if (dayKey.equals("15")) {
				today = Utils.toIntValue(weekDay) >= 1
						&& Utils.toIntValue(weekDay) < 7;
			} else {
				today = false;
			}
			if (today) {
				// Open now when strictly inside start to end, after the start of a range whose end
				// is smaller (an end of 0 means midnight), before the end of such a range, or when
				// start equals end. At 23:00, 1380 minutes, "4-18-0" passes the second test; at
				// 01:00, "4-0-2" passes the first.
				if ((Utils.toFloatValue(items[1]) * 60 < minutes && minutes < Utils
						.toFloatValue(items[2]) * 60)
						|| (Utils.toFloatValue(items[1]) * 60 < minutes && Utils
								.toFloatValue(items[2]) < Utils
								.toFloatValue(items[1]))
						|| (minutes < Utils.toFloatValue(items[2]) * 60 && Utils
								.toFloatValue(items[2]) < Utils
								.toFloatValue(items[1]))
						|| items[1].equals(items[2])) {
					closedNowTag = "";
				}
				// The last applicable key wins, and its ranges are the ones printed below.
				foundWeekDay = dayKey;
			}
		}
		if (today) {
			// Reprints from the unsplit items, so an overnight range shows once, e.g. " 6:00 pm -
			// 2:00 am".
			for (String timeitem : timeItems) {
				String[] items = timeitem.split("-");
				if (items.length != 3) {
					continue;
				}
				String dayKey = items[0];
				if (dayKey.equals(foundWeekDay)) {
					todayBuf.append(" ")
							.append(Utils.getHourText(items[1]))
							.append(" - ")
							.append(Utils.getHourText(items[2]));
				}

			}
		}
		if (todayBuf.length() > 0) {
			// The label comes from today's index rather than the matched key, so a group match
			// still shows today's single-day name.
			buf.append(Utils.getWeekday(weekDay)).append(todayBuf);
			buf.append("<strong class=\"closednow\">").append(closedNowTag)
					.append("</strong>");
		}
		return buf.toString();
	}

	public static String getAmPm() {
		if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
			return "am";
		} else {
			return "pm";
		}
	}

	/**
	 * Removes <br/>, CR and LF before cutting and adds no ellipsis; null gives "".
	 */
	public static String cutContent(String input, int size) {
		if (input == null) {
			return "";
		}
		String temp = input.replaceAll("<br/>", "").replaceAll("\r", "")
				.replaceAll("\n", "");
		if (temp.length() > size) {
			return temp.substring(0, size);
		} else {
			return temp;
		}
	}

	/**
	 * Current minute padded to two digits, so 5 becomes "05".
	 */
	public static String getMinute() {
		String result = "";
		int minutes = Calendar.getInstance().get(Calendar.MINUTE);
		if (minutes < 10) {
			result = "0" + minutes;
		} else {
			result = "" + minutes;
		}
		return result;
	}

	/**
	 * Zips comma-separated prices with comma-separated units into "￥price/ unit" entries joined by
	 * commas; prices beyond the last unit are dropped. The trailing comma is deleted at the end; a
	 * null itemType or an empty buffer at that point throws inside the try, is logged, and the
	 * text built so far is returned.
	 */
	public static String getPrices(String items, String itemType) {
		StringBuffer buf = new StringBuffer();
		if (!Utils.isNullOrEmpty(items)) {
			try {
				String[] values = items.split(",");
				String[] types = itemType.split(",");
				for (int i = 0; i < values.length; i++) {
					String pack = values[i];
					if (i >= types.length) {
						break;
					}
					String type = types[i];
					buf.append("￥").append(pack).append("/ ")
							.append(type).append(",");
				}
				buf.deleteCharAt(buf.length() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf.toString();
	}

	/**
	 * Builds the tag query, treating id ≤ 0 and orderType -1 as absent: 5 and 2 give
	 * "?tid=5&ts=2", 0 and -1 give "".
	 */
	public static String getTagParm(long id, int orderType) {
		String result = "";
		if (id > 0 && orderType != -1) {
			result = "?tid=" + id + "&ts=" + orderType;
		} else if (id > 0) {
			result = "?tid=" + id;
		} else if (orderType != -1) {
			result = "?ts=" + orderType;
		}
		return result;
	}

	/**
	 * Reads the last parenthesised WxH in source and turns it into inline CSS: "a(640x480)" gives
	 * "width:640px;height:480px;".
	 */
	public static String getPhotoZoomWH(String source) {
		if (source == null || source.indexOf("(") == -1
				|| source.indexOf(")") == -1) {
			return "";
		}
		String temp = source.substring(source.lastIndexOf("(") + 1,
				source.lastIndexOf(")"));
		if (temp.indexOf("x") == -1) {
			return "";
		}
		String[] wh = temp.trim().split("x");
		return "width:" + wh[0] + "px;height:" + wh[1] + "px;";

	}

	/**
	 * Maps LesConst.NO and LesConst.YES to two listing-status labels; other values give "".
	 */
	public static String getProductFilterText(int status) {
		String result = "";
		if (status == LesConst.NO) {
			result = "下架中";
		} else if (status == LesConst.YES) {
			result = "上架中";
		}
		return result;
	}

	/**
	 * Each pair becomes a bold yuan price, a slash and the unit, all wrapped in one red span and
	 * stopping at the shorter list. Deleting the comma of the final separator leaves a single
	 * space before the closing span tag. Empty items or types give "".
	 */
	public static String getProductPriceText(String items, String itemTypes) {
		StringBuffer buf = new StringBuffer();
		if (Utils.isNullOrEmpty(items) || Utils.isNullOrEmpty(itemTypes)) {
			return buf.toString();
		}
		String[] values = items.split(",");
		String[] types = itemTypes.split(",");
		buf.append("<span class=\"red\">");
		for (int i = 0; i < values.length; i++) {
			if (i >= values.length || i >= types.length) {
				break;
			}
			String value = values[i];
			String type = types[i];
			buf.append("<b>").append("￥").append(value).append("</b> / ")
					.append(type).append(", ");
		}
		if (buf.toString().endsWith(", ")) {
			buf.deleteCharAt(buf.length() - 2);
		}
		buf.append("</span>");
		return buf.toString();
	}

	/**
	 * Both bounds zero, empty or unparseable give the free label; equal values give min alone;
	 * otherwise the non-empty bound alone, or "min - max". For "50" and "" the first two tests
	 * fail, min is non-empty, max is empty, so "50" is returned.
	 */
	public static String getEventCost(String min, String max) {
		StringBuffer buf = new StringBuffer();
		if (Utils.toDoubleValue(min) == 0 && Utils.toDoubleValue(max) == 0) {
			buf.append("免费");
		} else if (Utils.toDoubleValue(min) == Utils.toDoubleValue(max)) {
			buf.append(min);
		} else if (Utils.isNullOrEmpty(min)) {
			buf.append(max);
		} else if (Utils.isNullOrEmpty(max)) {
			buf.append(min);
		} else {
			buf.append(min).append(" - ").append(max);
		}
		return buf.toString();
	}

	/**
	 * Checks whether member appears in a comma-separated id list; non-numeric items read as 0 and
	 * so never match a positive member.
	 */
	public static boolean subscribed(long member, String value) {
		try {
			if (member <= 0 || Utils.isNullOrEmpty(value)) {
				return false;
			}
			String[] items = value.split(",");
			for (String item : items) {
				if (member == Utils.toLongValue(item)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prefixes LesConst.HTTP_TAG unless input already starts with it; empty or null gives "".
	 */
	public static String padHttpTag(String input) {
		if (isNullOrEmpty(input)) {
			return "";
		}
		if (!input.startsWith(LesConst.HTTP_TAG)) {
			return LesConst.HTTP_TAG + input;
		} else {
			return input;
		}
	}

	/**
	 * Prints one generated session id.
	 */
	public static void main(String[] args) {
		System.out.println(Utils.getSessionId());

	}

	/**
	 * Toggles memberId in a comma-separated list: "3,5,7" with 5 gives "3,7"; "3,7" with 5 gives
	 * "5,3,7", new ids going first; "5" with 5 gives ""; an empty source gives "5". Comparison is
	 * numeric, so "05" matches 5 and is removed.
	 */
	public static String formatSubscribes(String source, long memberId) {
		String result = source;
		if (isNullOrEmpty(source)) {
			return memberId + "";
		}
		String[] memberIds = source.split(",");
		StringBuffer buf = new StringBuffer();
		boolean found = false;
		for (String id : memberIds) {
			if (Utils.toLongValue(id) == memberId) {
				found = true;
			} else {
				buf.append(",").append(id);
			}
		}
		if (found) {
			if (buf.length() == 0) {
				result = "";
			} else {
				// Removes the leading comma that every kept id was written with.
				result = buf.deleteCharAt(0).toString();
			}
		} else {
			result = memberId + buf.toString();
		}
		return result;
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.equals("");
	}

	/**
	 * The String cast succeeds for strings and null; any other type reaches the String[] cast,
	 * which throws ClassCastException outside the try when the value is not a string array. A
	 * non-empty string becomes a one-element array; null or "" gives null.
	 */
	public static String[] toStringArray(Object value) {
		String strValue = null;
		String[] arrayValue = null;
		try {
			strValue = (String) value;
		} catch (Exception e) {
			arrayValue = (String[]) value;
		}
		if (strValue != null && !strValue.equals("")) {
			return new String[] { strValue };
		}
		if (arrayValue == null || arrayValue.equals("")) {
			return null;
		}
		return arrayValue;
	}

	/**
	 * String.valueOf plus trim; null gives "".
	 */
	public static String toStringValue(Object value) {
		String result = "";
		if (value == null) {
			return result;
		}
		try {
			result = String.valueOf(value).trim();
		} catch (Exception e) {
		}
		return result;
	}

	public static String toStringValue(Object value, String defaultValue) {
		String result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = String.valueOf(value).trim();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Each numeric converter trims the text form and parses it, returning 0 or the given default
	 * for null or unparseable input instead of throwing.
	 */
	public static double toDoubleValue(Object value) {
		double result = 0;
		if (value == null) {
			return result;
		}
		try {
			result = Double.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	public static double toDoubleValue(Object value, double defaultValue) {
		double result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = Double.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Integer parsing rejects decimals, so "3.5" gives 0; the star methods pass boxed Characters
	 * here, where '5' gives 5 and '.' gives 0.
	 */
	public static int toIntValue(Object value) {
		int result = 0;
		if (value == null) {
			return result;
		}
		try {
			result = Integer.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}
	
	public static int toIntValue(Object value, int defaultValue) {
		int result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = Integer.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	public static long toLongValue(Object value) {
		long result = 0l;
		if (value == null) {
			return result;
		}
		try {
			result = Long.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}
	
	public static long toLongValue(Object value, long defaultValue) {
		long result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = Long.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	public static float toFloatValue(Object value) {
		float result = 0f;
		if (value == null) {
			return result;
		}
		try {
			result = Float.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}
	
	public static float toFloatValue(Object value,float defaultValue) {
		float result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = Float.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; everything else, including "1",
	 * gives false.
	 */
	public static boolean toBooleanValue(Object value) {
		boolean result = false;
		if (value == null) {
			return result;
		}
		try {
			result = Boolean.valueOf(value.toString().trim());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Copies every key of info into msg's data bundle as a string value. Any failure, including a
	 * null msg, is logged and stops the copy, keeping the keys already added.
	 */
	public static void parseInfoIntoMsg(JSONObject info, Message msg) {
		if (info == null) {
			return;
		}
		try {
			Iterator<?> it = info.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = info.getString(key);
				msg.getData().putString(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Form URL encoding in UTF-8, so a space becomes "+"; null gives "".
	 */
	public static String encodeUTF8(String input) {
		if (input != null) {
			try {
				return URLEncoder.encode(input, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Reverses encodeUTF8; malformed escapes are logged and give "".
	 */
	public static String decodeUTF8(String input) {
		if (input != null) {
			try {
				return URLDecoder.decode(input, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Returns defaultValue for null input or an encoding failure instead of "".
	 */
	public static String encodeUTF8(String input, String defaultValue) {
		String result = defaultValue;
		if (input != null) {
			try {
				return URLEncoder.encode(input, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static String decodeUTF8(String input, String defaultValue) {
		String result = defaultValue;
		if (input != null) {
			try {
				return URLDecoder.decode(input, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The Object overloads encode or decode the String.valueOf form; the ones taking a default
	 * return it only for null input.
	 */
	public static String encodeUTF8(Object input) {
		return input != null?encodeUTF8(String.valueOf(input)):"";
	}
	
	public static String decodeUTF8(Object input) {
		return input != null?decodeUTF8(String.valueOf(input)):"";
	}
	
	public static String encodeUTF8(Object input, String defaultValue) {
		return input != null?encodeUTF8(input):defaultValue;
	}
	
	public static String decodeUTF8(Object input, String defaultValue) {
		return input != null?decodeUTF8(input):defaultValue;
	}

	/**
	 * Applies the shared WebView settings: JavaScript and file access on, zoom controls, default
	 * font size 13, narrow-column layout, UTF-8 default text encoding, app cache on and the
	 * standard cache mode.
	 */
	public static void prepareWebview(WebSettings ws) {
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setTextSize(WebSettings.TextSize.NORMAL);
		ws.setDefaultFontSize(13);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setDefaultTextEncodingName(LesConst.UTF_8);
		ws.setAppCacheEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * Downloads and decodes an image over a blocking connection, so on Android it has to run off
	 * the main thread. A network error is logged and gives null, and data BitmapFactory cannot
	 * decode also gives null.
	 */
	public static Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Prefixes LesConst.WEBSITE_ROOT to every occurrence of LesConst.PROMOTION_IMAGE_ROOT, which
	 * replaceAll treats as a regex. Empty or null html gives null.
	 */
	public static String padImgWebRoot(String html) {
		if (isNullOrEmpty(html)) {
			return null;
		}
		String result = html.replaceAll(LesConst.PROMOTION_IMAGE_ROOT, LesConst.WEBSITE_ROOT
				+ LesConst.PROMOTION_IMAGE_ROOT);
		return result;
	}

	/**
	 * Encodes text for storage: apostrophe to "&apos;", percent to a fixed marker, and line breaks
	 * to "<br/>". recoverText reverses these, though "\n" alone comes back as "\r\n".
	 */
	public static String filterText(String input, String defaultValue) {
		String result = null;
		if (input != null) {
			result = input;
			result = result.replace("'", "&apos;");
			result = result.replace("%", "PCTLES");
			result = result.replace("\r\n", "<br/>");
			result = result.replace("\n", "<br/>");
			return result;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Inverse of filterText; a literal "&apos;" or "<br/>" in the original text is also converted,
	 * so the round trip is not exact for such text.
	 */
	public static String recoverText(String input, String defaultValue) {
		String result = defaultValue;
		if (input != null) {
			result = input;
			result = result.replace("&apos;", "'");
			result = result.replace("PCTLES", "%");
			result = result.replace("<br/>", "\r\n");
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Accepts 5 to 15 characters, each a letter, digit or underscore; the anchors make find() test
	 * the whole string.
	 */
	public static boolean validatePassword(String input) {
		if (input == null || input.equals("")) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]{5,15}$");
		Matcher matcher = pattern.matcher(input);
		return matcher.find();
	}

	/**
	 * Hashes the text's bytes in the platform default charset, then writes each digest byte as two
	 * hex digits; adding 256 makes negative bytes unsigned, and values below 16 get a leading
	 * zero. Hex characters 8 to 23 are kept, uppercased and placed after a fixed prefix, so the
	 * result is that prefix plus 16 characters. A null text throws.
	 */
	public static String toMD5(String text) {
		MessageDigest m;
		StringBuffer buf = new StringBuffer("");
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(text.getBytes());
			byte b[] = m.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String res = buf.toString();

		return new StringBuffer("TDREAMS").append(res.substring(8, 24)
				.toUpperCase()).toString();
	}

	/**
	 * Same thresholds as postTime, but anything under a minute, including a future time, gives one
	 * fixed just-now label instead of a count.
	 */
	public static String getTimeTip(String input) {
		String result = "";
		try {
			SimpleDateFormat f = new SimpleDateFormat(formatDefault);
			String format = f.format(new Date()).toString();
			Date cur = f.parse(input);
			long seconds = (f.parse(format).getTime() - cur.getTime()) / 1000;
			if (seconds < 60) {
				result = "一会儿前";
			} else if ((seconds / 60) < 60) {
				result = (seconds / 60) + " 分钟前";
			} else if ((seconds / 60 / 60) < 24) {
				result = (seconds / 60 / 60) + " 小时前";
			} else {
				Date d = f.parse(input);
				SimpleDateFormat df =new SimpleDateFormat(formatMdySlash);
				return df.format(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Undoes only the percent and apostrophe substitutions of filterText; line-break tags stay as
	 * they are.
	 */
	public static String recoverQuote(String input, String defaultValue) {
		String result = defaultValue;
		if (input == null) {
			return result;
		}
		try {
			result = input.replace("PCTLES", "%");
			result = result.replace("&apos;", "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as the String form, applied to String.valueOf(input).
	 */
	public static String recoverQuote(Object input, String defaultValue) {
		String result = defaultValue;
		if (input == null) {
			return result;
		}
		try {
			String source = String.valueOf(input);
			result = source.replace("PCTLES", "%");
			result = result.replace("&apos;", "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Numbers messages from 1: a and b give "1. a 2. b " with a trailing space; null or empty
	 * gives "".
	 */
	public static String catErrMsgs(List<String> msgs) {
		StringBuffer buf = new StringBuffer();
		if (msgs == null || msgs.size() == 0) {
			return buf.toString();
		}
		for (int i = 0; i < msgs.size(); i++) {
			buf.append(i + 1).append(".")
					.append(" ").append(msgs.get(i))
					.append(" ");
		}
		return buf.toString();
	}

	/**
	 * Three category keys map to display labels; the table is built on the first call, and unknown
	 * or null keys give "".
	 */
	public static String getDefaultCatText(String value) {
		if (defaultCatMap == null) {
			defaultCatMap = new HashMap<String, String>();
			defaultCatMap.put("restaurants", "餐馆");
			defaultCatMap.put("shopping", "购物");
			defaultCatMap.put("coffee", "咖啡&茶");
		}
		if (value == null || !defaultCatMap.containsKey(value)) {
			return "";
		}
		return defaultCatMap.get(value);
	}

	/**
	 * Full display size in pixels, as reported by the default display of the activity's window
	 * manager.
	 */
	public static int getWindowWidth(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		return wm.getDefaultDisplay().getWidth();
	}

	public static int getWindowHeight(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		return wm.getDefaultDisplay().getHeight();
	}

	/**
	 * Replaces "+" first, then spaces with %20, then "/", "?", "&", "=" and ":" with P-prefixed
	 * codes: "a b/c?d=1" gives "a%20bP2FcP3FdP3D1". A literal "%" is left untouched; null gives
	 * "".
	 */
	public static String hideSpecialUrlChars(String input) {
		if (input == null) {
			return "";
		}
		return input.replaceAll("\\+", "%2B")
				.replaceAll(" "
						, "%20")
				.replaceAll("/", "P2F").replaceAll("\\?", "P3F")
				.replaceAll("\\&", "P26")
				.replaceAll("=", "P3D").replaceAll(":", "P3A");
	}

	/**
	 * Decodes a local image at a quarter of each dimension, inSampleSize 4 keeping one pixel in
	 * sixteen, with a 100 KB decode buffer; a missing file is logged and gives null.
	 */
	public static Bitmap decodeFile(String fileName) {
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inTempStorage = new byte[100 * 1024];
		o2.inPurgeable = true;
		o2.inSampleSize = 4;
		o2.inInputShareable=true;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new FileInputStream(fileName),
					null, o2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Collects src attribute values from img tags, matching the tag case-insensitively; any error
	 * stops quietly and returns what was gathered.
	 */
	public static List<String> filterOutImgList(String content) {
		List<String> result = new ArrayList<>();
		try {
			String patterns = "<img.*src=(.*?)[^>]*?>";
			Pattern p = Pattern.compile(patterns, Pattern.CASE_INSENSITIVE);
			Matcher matcher = p.matcher(content);
			String pics = "";
			while (matcher.find()) {
				pics = pics + "," + matcher.group();
				Pattern srcPattern = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");
				Matcher srcMatcher = srcPattern.matcher(pics);
				while (srcMatcher.find()) {
					result.add(srcMatcher.group(1));
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Prefers the first entry containing "photo_normal/" and falls back to the first entry; null
	 * or empty gives null.
	 */
	public static String filterOutFirstPhoto(List<String> list) {
		String result = null;
		if (list == null || list.size() == 0) {
			return result;
		}
		for (String it : list) {
			if (it.indexOf("photo_normal/") != -1) {
				result = it;
				break;
			}
		}
		if (result == null) {
			result = list.get(0);
		}
		return result;
	}

	/**
	 * Calendar.add carries across month and year ends; offset counts whole days and the time of
	 * day is kept.
	 */
	public static Date dateBefore(Date enableDate, int offset) {
		Calendar l = Calendar.getInstance();
		l.setTime(enableDate);
		l.add(Calendar.DATE, -offset);
		return l.getTime();
	}

	public static Date dateAfter(Date enableDate, int offset) {
		Calendar l = Calendar.getInstance();
		l.setTime(enableDate);
		l.add(Calendar.DATE, offset);
		return l.getTime();
	}

	/**
	 * Adds offset minutes, with negative offsets going back in time.
	 */
	public static Date minuteAfter(Date enableDate, int offset) {
		Calendar l = Calendar.getInstance();
		l.setTime(enableDate);
		l.add(Calendar.MINUTE, offset);
		return l.getTime();
	}

	/**
	 * True when the trimmed value contains "embed"; null or empty gives false.
	 */
	public static boolean acce(String value) {
		if (isNullOrEmpty(value)) {
			return false;
		}
		if (value.trim().indexOf("embed") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * A null pattern means formatDefault; any failure, such as a null date or a bad pattern, gives
	 * null.
	 */
	public static String formatDate(Date date, String dateFormat) {
		String dateStr;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(dateFormat == null ? formatDefault
					: dateFormat);
			dateStr = fmt.format(date);
		} catch (Exception e) {
			dateStr = null;
		}
		return dateStr;
	}
	public static String format(Date date) {
		return formatDate(date,null);
	}
	
	/**
	 * input must follow formatDefault: otherwise deformat returns null and formatting null throws
	 * NullPointerException out of this method. Empty or null input gives "".
	 */
	public static String formatString(String input,String format) {
		if(input==null||input.equals("")) {
			return "";
		}
		SimpleDateFormat f = new SimpleDateFormat(format==null?formatDefault:format);
		Date seq = deformat(input);
		return f.format(seq);
	}
	public static String format(String target) throws Exception {
		return formatString(target,null);
	}
	
	/**
	 * Parse failures give null; the stack trace is written into a StringWriter that is then
	 * dropped, so nothing is printed.
	 */
	public static Date deformat(String target) {
		Date d = null;
		SimpleDateFormat df = new SimpleDateFormat(formatDefault);
		try {
			d = df.parse(target);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
		}
		return d;
	}
	
	public static Date deformat(String target, String format) {
		Date d = null;
		SimpleDateFormat df = new SimpleDateFormat(format == null ? formatDefault
				: format);
		try {
			d = df.parse(target);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
		}
		return d;
	}

	/**
	 * Epoch milliseconds formatted with formatDefault.
	 */
	public static String format(long seq) throws Exception {
		return format(new Date(seq));
	}
	
	public static Date getCurrentDate() {
		return Calendar.getInstance().getTime();
	}
	
	public static String format(long seq, String format) throws Exception {
		return formatDate(new Date(seq), format);
	}
	
	/**
	 * Uses a Monday-first week, so MONDAY + 5 is the SATURDAY of the week containing enableDate;
	 * the time of day is kept.
	 */
	public static Date getWeekendStart(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek() + 5);
		return l.getTime();
	}

	/**
	 * MONDAY + 6 is one past SATURDAY; the default lenient calendar counts six days on from the
	 * week's Monday, giving the Sunday that ends the week.
	 */
	public static Date getWeekendEnd(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek() + 6);
		return l.getTime();
	}

	/**
	 * Moves seven days forward, then back to the Monday of that week.
	 */
	public static Date getNextWeekStart(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.add(Calendar.DAY_OF_WEEK, 7);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek());
		return l.getTime();
	}

	public static Date getNextWeekEnd(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.add(Calendar.DAY_OF_WEEK, 7);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek() + 6);
		return l.getTime();
	}

	/**
	 * Same as getNextWeekStart, but fourteen days ahead.
	 */
	public static Date getNextNextWeekStart(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.add(Calendar.DAY_OF_WEEK, 14);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek());
		return l.getTime();
	}

	/**
	 * Sunday ending the week two weeks after enableDate, by the same lenient counting as
	 * getWeekendEnd.
	 */
	public static Date getNextNextWeekEnd(Date enableDate) {
		Calendar l = Calendar.getInstance();
		l.setFirstDayOfWeek(Calendar.MONDAY);
		l.setTime(enableDate);
		l.add(Calendar.DAY_OF_WEEK, 14);
		l.set(Calendar.DAY_OF_WEEK, l.getFirstDayOfWeek() + 6);
		return l.getTime();
	}

	/**
	 * Day of enable in formatYmd followed by a midnight time, giving the formatDefault shape.
	 */
	public static String getMiddleNight(Date enable) {
		return Utils.formatDate(enable, Utils.formatYmd)+" 00:00:00";
	}

	/**
	 * Draws from SecureRandom in 0 to 1000000000 inclusive, since nextInt's bound is exclusive,
	 * and left-pads with zeros to ten digits: 42 becomes "0000000042".
	 */
	public static String getSessionId() {
		DecimalFormat df = new DecimalFormat("0000000000");
		Random r = new SecureRandom();
		int num = r.nextInt(1000000001);
		return df.format(num);
	}

	/**
	 * Creates the directory when missing, then overwrites the named file with content in the
	 * platform default charset. Failures are logged, not thrown, and the finally block closes the
	 * stream a second time.
	 */
	public static void saveFile(String name, String content) {
		BufferedOutputStream bos = null;
		try {
			File f = new File(FS_ALBUM_PATH);
			if (!f.exists()) {
				f.mkdirs();
			}
			File file = new File(FS_ALBUM_PATH + name);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(content.getBytes());
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads every line and joins them with no separator, so line breaks are lost; a missing file
	 * or a directory gives "".
	 */
	public static String readFile(String name) {
		String res = "";
		File file = new File(FS_ALBUM_PATH + name);
		if (!file.exists()) {
			return "";
		}
		if (!file.isDirectory()) {
			try {
				InputStream instream = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(
						instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = buffreader.readLine()) != null) {
					res += line;
				}
				instream.close();
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Like readFile, but ends each line, the last one included, with "\n".
	 */
	public static String readTxtFile(String name) {
		String res = "";
		File file = new File(FS_ALBUM_PATH + name);
		if (!file.exists()) {
			return "";
		}
		if (!file.isDirectory()) {
			try {
				InputStream instream = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(
						instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				while ((line = buffreader.readLine()) != null) {
					res += line + "\n";
				}
				instream.close();
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Splits on LesConst.VALUE_SP, which split treats as a regex, reads "p" from each JSON object
	 * and joins the yuan-prefixed prices with LesConst.SLASH. One bad entry throws away everything
	 * and gives "".
	 */
	public static String parsePrices(String json) {
		try {
			StringBuffer result = new StringBuffer();
			String[] values = json.split(LesConst.VALUE_SP);
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				JSONObject it = new JSONObject(value);
				result.append("￥").append(simplePrice(it.getString("p")));
				if (i != values.length - 1) {
					result.append(LesConst.SLASH);
				}
			}
			return result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Removes every ".00", so "12.00" gives "12".
	 */
	public static String simplePrice(String input) {
		String result = "";
		if (Utils.isNullOrEmpty(input)) {
			return result;
		}
		result = input.replace(".00", "");
		return result;
	}

	/**
	 * Price "p" of the first entry; empty input or a JSON error gives "0".
	 */
	public static String parseFirstPrice(String json) {
		String result = "0";
		if (Utils.isNullOrEmpty(json)) {
			return result;
		}
		try {
			String[] values = json.split(LesConst.VALUE_SP);
			if (values.length > 0) {
				String item = values[0];
				JSONObject current = new JSONObject(item);
				result = current.getString("p");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void formatWebView(WebView it) {
		WebSettings setting = it.getSettings();
		setting.setDefaultFontSize(14);
	}

	public static List<String> parseUrlLink(String it) {
		List<String> result = new ArrayList<String>();
		String patterns = "(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s<]*";
		Pattern p = Pattern.compile(patterns);
		Matcher matcher = p.matcher(it);
		while (matcher.find()) {
			String item = matcher.group(0);
			if (item.startsWith("href=")
					|| item.startsWith("target=")) {
				continue;
			}
			if(item.startsWith("\'")||item.startsWith("\"")||item.startsWith("“")||item.startsWith("‘")){
				item = item.substring(1);
			}
			if(item.endsWith("\'")||item.endsWith("\"")||item.endsWith("”")||item.endsWith("’")){
				item = item.substring(0,item.length()-1);
			}
			if (item.indexOf("http://") != -1
					&& !item
							.startsWith("http://")) {
				item = item.substring(item
						.indexOf("http://"));
			}else if (item.indexOf("ftp://") != -1
					&& !item.startsWith("ftp://")) {
				item = item.substring(item
						.indexOf("ftp://"));
			}else if (item.indexOf("https://") != -1
					&& !item.startsWith("https://")) {
				item = item.substring(item
						.indexOf("https://"));
			}else if (item.indexOf("www") != -1
					&& !item.startsWith("www")) {
				item = item.substring(item
						.indexOf("www"));
			}
			result.add(item);
		}
		return result;
	}

	public static String formatUrlLink(String link) {
		return "<a href=\"" + link + "\">" + link + "</a>";
	}

	/**
	 * Makes the page of a detail text: the text, another user's, is cleaned to plain markup (no
	 * script or event handlers, links resolved against the site root) before the style is added.
	 */
	public static String addCss(String html) {
		return "<style>a{color:#008bc5;}</style>" + Jsoup.clean(html, LesConst.WEBSITE_ROOT, Safelist.relaxed());
	}

	public static String filterHttp(String source) {
		String result = source.trim();
		if (result.startsWith(":")) {
			result = result.replaceFirst(":", "");
		} else if (result.startsWith("：")) {
			result = result.replaceFirst("：", "");
		}
		int first = result.indexOf(LesConst.HTTP_TAG);
		int last = result.lastIndexOf(LesConst.HTTP_TAG);
		if (first != last) {
			result = result.substring(last);
		}
		String[] tags = new String[] { ".com", ".cn" };
		for (String tag : tags) {
			int index1 = result.indexOf(tag);
			int index2 = result.lastIndexOf(tag);
			if (index1 != index2) {
				result = result.replaceFirst(LesConst.WEBSITE_ROOT,
						"");
				break;
			}
		}

		first = result.indexOf("www.");
		last = result.lastIndexOf("www.");
		if (first != last) {
			result = LesConst.HTTP_TAG + result.substring(last);
		}
		if (result.indexOf(LesConst.HTTP_TAG) == -1
				&& result.indexOf(LesConst.HTTPS_TAG) == -1) {
			result = LesConst.HTTP_TAG + result;
		}
		return result;
	}

	/**
	 * Keeps entries containing "photo_normal/"; a null or empty list is returned as given.
	 */
	public static List<String> filterOutSitePhoto(List<String> list) {
		if (list == null || list.size() == 0) {
			return list;
		}
		List<String> result = new ArrayList<String>();
		for (String it : list) {
			if (it.indexOf("photo_normal/") != -1) {
				result.add(it);
			}
		}
		return result;
	}

	/**
	 * Strips img tags, center tags, <br/> and anchor tags while keeping the anchor text; input
	 * must be non-null.
	 */
	public static String filterImgLink(String input) {
		String result = "";
		String paramRep = "";
		result = input.replaceAll(regxpForImgTag, paramRep).replaceAll(
				"<center>", paramRep);
		result = result.replaceAll("</center>", paramRep);
		result = result.replaceAll("<br/>", paramRep);
		result = result.replaceAll("<a [^>]*>", paramRep);
		result = result.replaceAll("</a>", paramRep);

		return result;
	}

	/**
	 * Width from the last parenthesised WxH part, or "" when there is none.
	 */
	public static String getPhotoWidth(String photoInfo) {
		String result = "";
		if (photoInfo == null || photoInfo.indexOf("(") == -1
				|| photoInfo.indexOf(")") == -1) {
			return result;
		}
		String temp = photoInfo.substring(
				photoInfo.lastIndexOf("(") + 1,
				photoInfo.lastIndexOf(")"));
		if (temp.indexOf("x") == -1) {
			return result;
		}
		String[] wh = temp.trim().split("x");
		result = wh[0];
		return result;
	}

	/**
	 * Height counterpart of getPhotoWidth, read from the same last parenthesised part.
	 */
	public static String getPhotoHeight(String photoInfo) {
		String result = "";
		if (photoInfo == null || photoInfo.indexOf("(") == -1
				|| photoInfo.indexOf(")") == -1) {
			return result;
		}
		String temp = photoInfo.substring(
				photoInfo.lastIndexOf("(") + 1,
				photoInfo.lastIndexOf(")"));
		if (temp.indexOf("x") == -1) {
			return result;
		}
		String[] wh = temp.trim().split("x");
		result = wh[1];
		return result;
	}

	/**
	 * Data-type keys map to tab labels; unknown or null keys give "".
	 */
	public static String getDataTypeText(String dataType) {
		String result = "";
		if ("shop".equals(dataType)) {
			result = "品牌";
		} else if ("nearby".equals(dataType)) {
			result = "附近";
		} else if ("hot".equals(dataType)) {
			result = "热门";
		} else if ("all".equals(dataType)) {
			result = "推荐";
		} else if ("hot".equals(dataType)) {
			result = "上热门";
		}
		return result;
	}

	/**
	 * Formats a duration as mm:ss below an hour and hh:mm:ss from an hour on: 75000 ms gives
	 * "01:15", 3725000 ms gives "01:02:05". Exactly 60 seconds needs its own case because the next
	 * test starts above 60.
	 */
	public static String getTimeText(int timeMillis) {
		int time = timeMillis / 1000;
		String minute = null;
		String second = null;
		if (time < 60) {
			minute = "00";
			second = padZeroValue(time);
			return minute + ":" + second;
		}
		if (time == 60) {
			return "01:00";
		}
		if (60 < time && time < 3600) {
			minute = padZeroValue(time / 60);
			second = padZeroValue(time % 60);
			return minute + ":" + second;
		}
		String hour = padZeroValue(time / 3600);
		minute = padZeroValue(time % 3600 / 60);
		second = padZeroValue(time % 3600 % 60);

		return hour + ":" + minute + ":" + second;
	}

	/**
	 * Pads single digits to two characters, so 7 becomes "07".
	 */
	public static String padZeroValue(int value) {
		if (value < 10) {
			return "0" + value;
		} else {
			return value + "";
		}
	}

	public static Bitmap createVideoThumbnail(String filePath) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, 1);
		return bitmap;
	}

	/**
	 * Discounts below 5, including empty or unparseable ones read as 0, use the first header
	 * string.
	 */
	public static String getDiscountHeader(String source, Context context) {
		double discount = Utils.toDoubleValue(source);
		if (discount < 5) {
			return context.getResources().getString(R.string.discount_level1);
		} else {
			return context.getResources().getString(R.string.discount_level2);
		}
	}

	/**
	 * Makes visible the pre-placed star view matching source's half-star bucket: 3.7 shows
	 * itemStars35, 5 or more shows itemStars5, and below 1, unparseable text included, shows
	 * itemStars0. Other star views are left as they are.
	 */
	public static void setStarImage(String source, LinearLayout view) {
		float star = Utils.toFloatValue(source);
		ImageView v = null;
		if (star < 1) {
			v = (ImageView) view.findViewById(R.id.itemStars0);
		} else if (1 <= star && star < 1.5) {
			v = (ImageView) view.findViewById(R.id.itemStars1);
		} else if (1.5 <= star && star < 2) {
			v = (ImageView) view.findViewById(R.id.itemStars15);
		} else if (2 <= star && star < 2.5) {
			v = (ImageView) view.findViewById(R.id.itemStars2);
		} else if (2.5 <= star && star < 3) {
			v = (ImageView) view.findViewById(R.id.itemStars25);
		} else if (3 <= star && star < 3.5) {
			v = (ImageView) view.findViewById(R.id.itemStars3);
		} else if (3.5 <= star && star < 4) {
			v = (ImageView) view.findViewById(R.id.itemStars35);
		} else if (4 <= star && star < 4.5) {
			v = (ImageView) view.findViewById(R.id.itemStars4);
		} else if (4.5 <= star && star < 5) {
			v = (ImageView) view.findViewById(R.id.itemStars45);
		} else if (5 <= star) {
			v = (ImageView) view.findViewById(R.id.itemStars5);
		}

		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Gives one space for null or empty text, otherwise the text itself.
	 */
	public static String filterEmptyNullValue(String input) {
		if (input != null && !input.equals("")) {
			return input;
		}
		return " ";
	}

	/**
	 * Looks id up in the category list cached in AppConst.KVS: entries are split by
	 * LesConst.OBJECT_SP, each into id and name by LesConst.PAIR_VALUE_SP, and a case-insensitive
	 * id match sets tv's text. Returns whether a name was set.
	 */
	public static boolean setCatText(TextView tv, String id) {
		String json = AppConst.KVS.get(LesConst.ALL_CATEGORIES);
		if (isNullOrEmpty(id) || isNullOrEmpty(json)) {
			return false;
		}
		String[] all = json.split(LesConst.OBJECT_SP);
		for (String it : all) {
			String[] values = it.split(LesConst.PAIR_VALUE_SP);
			if (id.equalsIgnoreCase(values[0])) {
				tv.setText(values[1]);
				return true;
			}
		}
		return false;
	}

	/**
	 * discount is a percentage off: price "80" with discount "25" gives 80 × 0.75 = 60.0,
	 * formatted "60.0" and trimmed to "60". A non-numeric discount counts as 0 off.
	 */
	public static String getOfferPrice(String price, String discount) {
		double input = Utils.toDoubleValue(price);
		double dis = 100 - Utils.toIntValue(discount);
		String result = Utils.calculate(input * (dis / 100));
		if (result != null && result.endsWith(".0")) {
			result = result.replace(".0", "");
		}
		return result;
	}

	/**
	 * Status codes 0 to 3 map to string resources; any other value gives "".
	 */
	public static String getOfferText(Context context, int status) {
		String result = "";	
		if(status == 0){
			result = context.getResources().getString(R.string.wait_for_process);
		}else if(status == 1){
			result = context.getResources().getString(R.string.agree);
		}else if(status == 2){
			result = context.getResources().getString(R.string.disagree);
		}else if(status == 3){
			result = context.getResources().getString(R.string.cancelled);
		}
		
		return result;
	}
	
	/**
	 * Codes 0 to 4 map to check-status strings; others give "".
	 */
	public static String getCheckText(Context context, int status) {
		String result = "";	
		if(status == 0){
			result = context.getResources().getString(R.string.wait_for_process);
		}else if(status == 1){
			result = context.getResources().getString(R.string.precheck);
		}else if(status == 2){
			result = context.getResources().getString(R.string.checking);
		}else if(status == 3){
			result = context.getResources().getString(R.string.finished);
		}else if(status == 4){
			result = context.getResources().getString(R.string.cancelled);
		}
		
		return result;
	}
	
	/**
	 * Code 0 and code 1 pick the two check-mode titles; others give "".
	 */
	public static String getCheckTitle(Context context, int status) {
		String result = "";	
		if(status == 0){
			result = context.getResources().getString(R.string.check_online);
		}else if(status == 1){
			result = context.getResources().getString(R.string.check_offline);
		}
		
		return result;
	}
	
	/**
	 * Current time in formatDefault.
	 */
	public static String getCurrentTime(){
		String result = "";
		try {
			SimpleDateFormat f = new SimpleDateFormat(Utils.formatDefault);
			return f.format(new Date()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Value from 0 to 1000000000 drawn from a plain Random rather than SecureRandom.
	 */
	public static int getRandomId(){
		Random r = new Random();
		return r.nextInt(1000000001);
	}
	
	/**
	 * Account types 0 to 3 map to string resources; others give "".
	 */
	public static String getAccountType(int type , Context context){
		String result = "";
		if (type==0) {
			result =  context.getResources().getString(R.string.account_ali);
		}else if(type==1){
			result =  context.getResources().getString(R.string.account_bank);
		}else if(type==2){
			result =  context.getResources().getString(R.string.account_others);
		}else if(type==3){
			result =  context.getResources().getString(R.string.weixin);
		}
		return result;
	}
	
	public static String getTradeTypeText(Context context, String itemType){
		String result = "";
		if (AppConst.ITEM_TYPE_BUY.equals(itemType)) {
			result =context.getResources().getString(R.string.buy);
		}else if(AppConst.ITEM_TYPE_AUCTION.equals(itemType)){
			result =context.getResources().getString(R.string.auction);
		}else if(AppConst.ITEM_TYPE_SELL.equals(itemType)){
			result =context.getResources().getString(R.string.sell);
		}else if(AppConst.ITEM_TYPE_FREE.equals(itemType)){
			result =context.getResources().getString(R.string.free);
		}
		return result;
	}
	
	/**
	 * True when any SP-separated item of text equals any item of filters; split treats SP as a
	 * regex. Empty or null text or filters give false.
	 */
	public static boolean containsItems(String text, String filters, String SP) {
		if (isNullOrEmpty(text) || isNullOrEmpty(filters)) {
			return false;
		}
		String[] items = text.split(SP);
		boolean result = false;
		for (String it : items) {
			String[] local = filters.split(SP);
			for (String f : local) {
				if (it.equals(f)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Drops every item equal to filter: "a,b,c" minus "b" gives "a,c". Only one leading character
	 * is deleted at the end, so SP must be a single character; split also treats it as a regex. An
	 * empty filter returns "" even when text has items.
	 */
	public static String removeItem(String text, String filter, String SP) {
		StringBuffer buf = new StringBuffer();
		if (isNullOrEmpty(filter)) {
			return buf.toString();
		}
		String input = text == null ? "" : text;
		String[] items = input.split(SP);
		for (String it : items) {
			if (!it.equals(filter)) {
				buf.append(SP).append(it);
			}
		}
		if (buf.length() > 0) {
			buf.deleteCharAt(0);
		}
		return buf.toString();
	}

	/**
	 * Puts filter in front unless text already holds it: "a,b" with "c" gives "c,a,b"; an empty
	 * text gives "c," with the separator left in place.
	 */
	public static String prependItem(String text, String filter, String SP) {
		StringBuffer buf = new StringBuffer();
		if (isNullOrEmpty(filter)) {
			return buf.toString();
		}
		String input = text == null ? "" : text;
		if (containsItems(input, filter, SP)) {
			buf.append(input);
		} else {
			buf.append(filter).append(SP).append(input);
		}
		return buf.toString();
	}

	/**
	 * Maps the count codes "1", "1-1" and "n" to strings, ignoring case; others give "".
	 */
	public static String getMaxCountText(String source, Context context) {
		if ("1".equalsIgnoreCase(source)) {
			return context.getString(R.string.per_count1);
		} else if ("1-1".equalsIgnoreCase(source)) {
			return context.getString(R.string.per_count2);
		} else if ("n".equalsIgnoreCase(source)) {
			return context.getString(R.string.per_countn);
		}

		return "";
	}
	
	/**
	 * Turns platform codes into a slash-joined list, so IOS and ANDROID entries give
	 * "ios/android"; unknown codes are skipped.
	 */
	public static String getSupportsText(String source){
		StringBuffer buf = new StringBuffer();
		if(isNullOrEmpty(source)){
			return buf.toString();
		}
		String[] values = source.split(",");
		for (String it: values){
			if(AppConst.IOS.equalsIgnoreCase(it)){
				buf.append("/ios");
			}else if(AppConst.ANDROID.equalsIgnoreCase(it)){
				buf.append("/android");
			}else if(AppConst.PC.equalsIgnoreCase(it)){
				buf.append("/pc");
			}else if("all".equalsIgnoreCase(it)){
				buf.append("/不限");
			}
		}
		if(buf.length()>0){
			buf.deleteCharAt(0);
		}
		return buf.toString();
	}

	/**
	 * Maps review-time codes such as "3h" or "7d" to string resources, ignoring case; unknown
	 * codes give "".
	 */
	public static String getTimeText(Context context, String source){
		StringBuffer buf = new StringBuffer();
		if(isNullOrEmpty(source)){
			return buf.toString();
		}
		if("3h".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_1));
		}else if("12h".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_2));
		}else if("24h".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_3));
		}else if("3d".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_4));
		}else if("7d".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_5));
		}else if("n".equalsIgnoreCase(source)){
			buf.append(context.getResources().getString(R.string.task_check_time_n));
		}
		return buf.toString();
	}

	/**
	 * Returns the value as a string, or null when data, key or the entry is missing or reading
	 * fails.
	 */
	public static String getSetInfo(JSONObject data,String key){
		String result = null;
		if(data == null || isNullOrEmpty(key)){
			return result;
		}
		try {
			if (data.has(key)) {
				result = data.getString(key);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Chooses the action label from the product type: TASK, ignoring case, gets one label, while
	 * any other or a missing type gets the other.
	 */
	public static String getTxTag(JSONObject data){
		String productType = "";
		String result = "";
		try {
			productType = data.getString(AppConst.PRODUCT_TYPE);
			data.getString(AppConst.ITEM_TYPE);
		} catch (Exception e) {
		}
		
		if(AppConst.TASK.equalsIgnoreCase(productType)){
			result = "立即报名"; 
		}else {
			result = "申请交易";
		}
		
		return result;
	}
	
	/**
	 * Appends each present payment parameter to eventID in a fixed order without encoding: "id=9"
	 * with quantity 2 and pay_type a gives "id=9&quantity=2&pay_type=a". A null map gives "".
	 */
	public static String getQRCodeUrl(String eventID,Map<String,String> payQuery){
		if(payQuery == null ){
			return "";
		}
		String quantity = payQuery.get("quantity");
		if(quantity != null){
			eventID = eventID + "&quantity=" +quantity;
		}
		String price_plus = payQuery.get("price_plus");
		if(price_plus != null){
			eventID = eventID + "&price_plus=" +price_plus;
		}
		String pay_type = payQuery.get("pay_type");
		if(pay_type != null){
			eventID = eventID + "&pay_type=" +pay_type;
		}
		String pc = payQuery.get("pc");
		if(pc != null){
			eventID = eventID + "&pc=" +pc;
		}
		String pro_id = payQuery.get("pro_id");
		if(pro_id != null){
			eventID = eventID + "&pro_id=" +pro_id;
		}
		String ta = payQuery.get("ta");
		if(ta != null){
			eventID = eventID + "&ta=" +ta;
		}
		String payer_id = payQuery.get("payer_id");
		if(payer_id != null){
			eventID = eventID + "&payer_id=" +payer_id;
		}
		String pay_id = payQuery.get("pay_id");
		if(pay_id != null){
			eventID = eventID + "&pay_id=" +pay_id;
		}
		String order_id = payQuery.get("order_id");
		if(order_id != null){
			eventID = eventID + "&order_id=" +order_id;
		}
		return eventID;
	}
	
	/**
	 * Codes step0 to step5, ignoring case, map to string resources; others give "".
	 */
	public static String getStepTag(String source , Context context){
		String result = "";
		if("step0".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_0);
		}else if("step1".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_1);
		}else if("step2".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_2);
		}else if("step3".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_3);
		}else if("step4".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_4);
		}else if("step5".equalsIgnoreCase(source)){
			result = context.getResources().getString(R.string.add_step_5);
		}
		return result;
	}
	
	/**
	 * Maps four LesConst item states to shelf-status strings; other values give "".
	 */
	public static String getItemTag(Context context, int status){
		String result = "";
		if(status == LesConst.ITEM_OFF){
			result = context.getResources().getString(R.string.on_shelf0);
		}else if(status == LesConst.ITEM_ON){
			result = context.getResources().getString(R.string.on_shelf1);
		}else if(status == LesConst.ITEM_SUSPENDED){
			result = context.getResources().getString(R.string.on_shelf2);
		}else if(status == LesConst.ITEM_REFUND_CHECKING){
			result = context.getResources().getString(R.string.on_shelf3);
		}
		return result;
	}
	
	/**
	 * Tab caption without its count: "Orders(12)" gives "Orders".
	 */
	public static String getTabRawText(TextView tv){
		String result = "";
		String text = tv.getText().toString();
		int pl = text.indexOf("(");
		if(pl != -1){
			result = text.substring(0, pl);
		}else{
			result = text;
		}
		return result;
	}
	
	/**
	 * Count inside the first parentheses: "Orders(12)" gives 12; without parentheses the whole
	 * caption is parsed, so plain text gives 0.
	 */
	public static int getTabStatsCount(TextView tv){
		String text = tv.getText().toString();
		int pl = text.indexOf("(");
		int pr = text.indexOf(")");
		if(pl!=-1&&pr!=-1){
			text= text.substring(pl+1,pr);
		}
		return Utils.toIntValue(text);
	}
	
	public static String getItemTypeText(Context context, String itemType){
		String result = "";
		if(AppConst.SELL.equalsIgnoreCase(itemType)){
			result = context.getResources().getString(R.string.sell_title);
		}else if(AppConst.BUY.equalsIgnoreCase(itemType)){
			result = context.getResources().getString(R.string.buy_title);
		}
		return result;
	}
	
	/**
	 * Comma-joins the "url" of each object; entries that are not objects or lack url are skipped.
	 */
	public static String catJsonArrayUrl(JSONArray jsonArray){
		StringBuffer buf = new StringBuffer();
		if(jsonArray!=null&&jsonArray.length()>0){
			for(int i=0 ; i<jsonArray.length() ; i++){
				JSONObject json = null;
				try {
					json = jsonArray.getJSONObject(i);
					buf.append(",").append(json.get("url"));
				} catch (Exception e) {
				}			
			}
			if(buf.length()>0){
				buf.deleteCharAt(0);
			}
		}
		return buf.toString();
	}
	
	public static String parseLinkTypeText(Context context, String type){
		String result = "";
		if("video".equals(type)){
			result = context.getResources().getString(R.string.video);
		}else if("audio".equals(type)){
			result = context.getResources().getString(R.string.audio);
		}else if("audio".equals(type)){
			result = context.getResources().getString(R.string.article);
		}
		return result;
	}
	
	/**
	 * Appends to target, without clearing it, each source object that has no mode, every object
	 * when mode is empty, or objects whose mode matches ignoring case.
	 */
	public static void filterModeCats(JSONArray source , JSONArray target, String mode){
		for(int i=0;i<source.length();i++){
			try {
				JSONObject it = source.getJSONObject(i);
				String itemMode = null;
				if(it.has("mode")){
					try {
						itemMode = it.getString("mode");
					} catch (Exception e) {
					}
				}
				if(Utils.isNullOrEmpty(itemMode) || Utils.isNullOrEmpty(mode) || itemMode.equalsIgnoreCase(mode)){
					target.put(it);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * SKILL and RESOURCE get their own strings; everything else, null included, gets the others
	 * string.
	 */
	public static String parseValueStuffTypeText(Context context, String type){
		String result = "";
		if(AppConst.SKILL.equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.skill);
		}else if(AppConst.RESOURCE.equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.resource);
		}else{
			result = context.getResources().getString(R.string.others);
		}
		return result;
	}
	
	/**
	 * "0" and "1" get their own strings; any other value gets the third.
	 */
	public static String parseApplierTypeText(Context context, String type){
		String result = "";
		if("0".equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.part_type_0);
		}else if("1".equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.part_type_1);
		}else{
			result = context.getResources().getString(R.string.part_type_2_applier_type);
		}
		return result;
	}
	
	/**
	 * Join types offline, online and on-off-line map to strings, ignoring case; others give "".
	 */
	public static String parseJoinTypeText(Context context, String type){
		String result = "";
		if("offline".equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.offline);
		}else if("online".equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.online);
		}else if("on-off-line".equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.part_type_2_join_type);
		}
		return result;
	}
	
	/**
	 * Value of "p" as text; invalid JSON or a missing key gives "", and a JSON null gives "null".
	 */
	public static String parsePriceText(Context context, String priceText){
		String result = "";
		try {
			JSONObject json = new JSONObject(priceText);
			result = json.get("p")+"";
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Same as parsePriceText, reading the "pt" field.
	 */
	public static String parsePriceType(Context context, String priceText){
		String result = "";
		try {
			JSONObject json = new JSONObject(priceText);
			result = json.get("pt")+"";
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * CHARGE, ignoring case, gets the price label; every other type gets the bonus label.
	 */
	public static String parsePriceTypeText(Context context, String priceType){
		String result = "";
		if(AppConst.CHARGE.equalsIgnoreCase(priceType)){
			result = context.getResources().getString(R.string.price_label);
		}else {
			result = context.getResources().getString(R.string.bonus_label);
		}
		
		return result;
	}
	
	/**
	 * Titles joined by single spaces; entries that fail to read are skipped.
	 */
	public static String parseTagSetText(JSONArray tagSet){
		StringBuffer buf = new StringBuffer();
		if(tagSet!=null&&tagSet.length()>0){
			for(int i=0 ; i<tagSet.length() ; i++){
				JSONObject json = null;
				try {
					json = tagSet.getJSONObject(i);
					buf.append(" ").append(json.get("title"));
				} catch (Exception e) {
				}			
			}
			if(buf.length()>0){
				buf.deleteCharAt(0);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Exact, case-sensitive title match; entries that fail to read are skipped.
	 */
	public static boolean containsTag(JSONArray tagSet , String tag){
		boolean result = false;
		if (tagSet!=null&&tagSet.length()>0) {
			for(int i=0 ; i<tagSet.length(); i++){
				try {
					JSONObject objectValue = tagSet.getJSONObject(i);
					if(objectValue.getString("title").equals(tag)){
						return true;
					}
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * PLAN_TYPE_SEPARATED, ignoring case, gets its own string; every other type gets the together
	 * string.
	 */
	public static String parsePlanTypeText(Context context, String type){
		String result = "";
		if(AppConst.PLAN_TYPE_SEPARATED.equalsIgnoreCase(type)){
			result = context.getResources().getString(R.string.separated_plan);
		}else {
			result = context.getResources().getString(R.string.together_plan);
		}
		
		return result;
	}
	
	/**
	 * Shows only positions 3 through length-4 and stars the rest: "12345678901" gives
	 * "***45678***". Strings of six or fewer characters come back as all stars.
	 */
	public static String addPhoneMask(String phone){
		StringBuffer buf = new StringBuffer();
		if(phone!=null){
			for(int i=0 ; i<phone.length() ; i++){
				try {
					if(i<3){
						buf.append("*");
					}else if(phone.length()-4>=i){
						buf.append(phone.charAt(i));
					}else{
						buf.append("*");
					}
				} catch (Exception e) {
				}			
			}
		}
		return buf.toString();
	}
	
	/**
	 * Emits the HTML checked attribute only when selected.
	 */
	public static String checkboxChecked(boolean selected){
		String result = "";
		if(selected){
			result = "checked=\"checked\"";
		}
		return result;
	}
	
	public static String getMessStatus(int status){
		String result = "";
		if(status == LesConst.UN_READ){
			result = "未读";
		}else if(status == LesConst.READ){
			result = "已读";
		}
		return result;
	}
	
	/**
	 * Point tiers: above 0 up to 15 gives 1, up to 50 gives 2, up to 100 gives 3, up to 500 gives
	 * 4, above 500 gives 5; zero or less gives 0.
	 */
	public static int getPoints(double input) {
		if ((0.00 < input && input <= 15.00)) {
			return 1;
		} else if ((15.00 < input && input <= 50.00)) {
			return 2;
		} else if ((50.00 < input && input <= 100.00)) {
			return 3;
		} else if ((100.00 < input && input <= 500.00)) {
			return 4;
		} else if ((500.00 < input)) {
			return 5;
		}
		return 0;
	}
	
	/**
	 * Converts Calendar.DAY_OF_WEEK to the Monday-first index used in schedule strings: MONDAY is
	 * "0", SUNDAY "6"; any other value gives "".
	 */
	public static String getWeekdayIndex(int day){
		String result = "";
		if (day == Calendar.SUNDAY) {
			result = "6";
		} else if (day == Calendar.MONDAY) {
			result = "0";
		} else if (day == Calendar.TUESDAY) {
			result = "1";
		} else if (day == Calendar.WEDNESDAY) {
			result = "2";
		} else if (day == Calendar.THURSDAY) {
			result = "3";
		} else if (day == Calendar.FRIDAY) {
			result = "4";
		} else if (day == Calendar.SATURDAY) {
			result = "5";
		} else {
			result = "";
		}
		return result;
	}
}
