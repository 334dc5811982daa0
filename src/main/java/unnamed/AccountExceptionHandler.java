/*
 * Static helpers shared across the app. They react to an account error depending on whether the
 * app is in front, limit update checks to once a day and compare a stored version string with the
 * installed one. They also show and hide the keyboard, keep the first-launch flag, convert objects
 * to and from JSON through Gson and read the channel string from an asset. Address JSON is turned
 * into address lines on a Photograph, saved through DbManager, and reported through an
 * AddressCallback only after the update succeeds. The preference values here share one private
 * SharedPreferences file named by AppConfig.surroundingPhotosKey.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.obrilia.android.activity.ActivityStack;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.AppApplication;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountExceptionHandler {


	/**
	 * When the app is in front, looks up the activities ActivityStack tracks under the top
	 * activity's name and shows the account-error dialog on the first one; if the name is empty or
	 * nothing is tracked under it, nothing happens. In the background no dialog can be shown, so
	 * every tracked activity is recycled instead.
	 */
	public static void processAccountException() {
		//判断当前是否在应用前台
		if(AppUtils.isAppForeground()) {
			String topActivityName = AppUtils.getTopActivityName();
			if(!TextUtils.isEmpty(topActivityName)) { //确定顶层页面名称
				List<Activity> list = ActivityStack.getInstance().get(topActivityName);
				if(list != null && list.size() > 0) {
					Activity activity = list.get(0);
					//列表存在当前页面弹出账号异常对话框
					DialogUtils.showAccountExceptionDialog(activity);
				}
			}
		} else { //在后台，账号异常时清空所有追踪页面
			ActivityStack.getInstance().recycle();
		}
	}

	/**
	 * Returns true when no earlier time is recorded (lastTime of zero or less) or when lastTime
	 * falls on a different calendar day in the default time zone. Example: a check at 08:00 today
	 * gives false at 20:00 today, while the same day of year one year earlier gives true because
	 * the years differ.
	 */
	public static boolean isUpdateable(long lastTime) {
		boolean result = true; //默认检测更新
		if(lastTime > 0) {
			//获取上次更新时间年份
			Calendar lastCalendar = Calendar.getInstance();
			lastCalendar.setTimeInMillis(lastTime);
			int lastYear = lastCalendar.get(Calendar.YEAR);
			//获取当前时间年份
			Calendar currCalendar = Calendar.getInstance();
			int currYear = currCalendar.get(Calendar.YEAR);
			//年份相等比较日期
			if(lastYear == currYear) {
				int lastDay = lastCalendar.get(Calendar.DAY_OF_YEAR);
				int currDay = currCalendar.get(Calendar.DAY_OF_YEAR);
				if(lastDay == currDay) { //日期相同更新可用设为false
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 判断是否显示新版本
	 */
	public static boolean isShowNewVersion() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = AppApplication.getInstance()
					.getPackageManager()
					.getPackageInfo(AppApplication
							.getInstance()
							.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String newVersion = AppApplication
				.getInstance()
				.getApplicationContext()
				.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE)
				.getString(AppConfig.preVersionNewKey, "");


		// True only when the stored version is strictly newer than the installed versionName;
		// equal, older or empty stored values give false. Example: stored 2.1.0 against installed
		// 2.0.5 differ at the second section, 1 > 0, so the result is true.
		if(!TextUtils.isEmpty(newVersion)) {
			int re = compareVersion(newVersion, packageInfo.versionName);
			if(re == 1) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Compare two version strings section by section.
	 * @return if v1 < v2, return -1<br>
	 *         if v1 == v2, return 0<br>
	 *         if v1 > v2, return 1
	 */
	private static int compareVersion(String v1, String v2) {

		String[] v1sections = v1.split("\\.");
		String[] v2sections = v2.split("\\.");
		// Sections compare as numbers, so 1.10 is newer than 1.9. When all shared sections match,
		// the longer string counts as newer: 1.2.0 against 1.2 returns 1 at i = 2, and 1.2 against
		// 1.2.0 falls through to -1, so trailing zeros are not ignored.
		for(int i = 0; i < v1sections.length; i++){
			int tv1 = parseVersionSection(v1sections[i]);
			if(i >= v2sections.length)
				return 1;
			int tv2 = parseVersionSection(v2sections[i]);
			if(tv1 > tv2)
				return 1;
			else if(tv1 < tv2)
				return -1;
		}
		if(v1sections.length == v2sections.length)
			return 0;
		else
			return -1;
	}

	/**
	 * Keeps only the leading digits of a section, so 10rc1 parses as 10. A section that starts
	 * with a non-digit, or is empty as from 1..2, leaves an empty string, and Integer.parseInt
	 * throws NumberFormatException, which reaches callers of compareVersion and isShowNewVersion.
	 */
	private static int parseVersionSection(String val){
		String realVal = val;
		for(int i = 0; i < val.length(); i++){
			char c = val.charAt(i);
			if(!(c >= '0' && c <= '9')){
				realVal = val.substring(0, i);
				break;
			}
		}
		return Integer.parseInt(realVal);
	}

	/**
	 * 隐藏键盘
	 */
	public static void hideKeyboard(Activity context) {
		// The window token comes from the focused view, so with nothing focused the call is
		// skipped.
		View view = context.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 返回是否是第一次启动，持久化标志位
	 */
	public static boolean getIsFirst() {
		// Defaults to true when the flag was never written, so a fresh install reads as a first
		// launch until setIsFirst(false) is called.
		return AppApplication
				.getInstance()
				.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE)
				.getBoolean(AppConfig.preIsFirstKey, true);
	}

	/**
	 * 持久化是否第一次打开的标志位
	 */
	public static void setIsFirst(boolean isFirst) {
		SharedPreferences sp = AppApplication
				.getInstance()
				.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before this method returns.
		sp.edit()
				.putBoolean(AppConfig.preIsFirstKey, isFirst)
				.commit();
	}

	/**
	 * 显示键盘
	 */
	public static void showKeyboard(EditText editText){
		// The view is made focusable and given focus first, because showSoftInput targets the
		// focused view.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager inputManager = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 显示软件keyboard
		inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 将对象转换成String对象
	 */
	public static String convertObjectToString(Object obj) {
		// A null object gives an empty string rather than the JSON text null.
		String str = "";
		if(obj != null) {
			Gson gson = new Gson();
			str = gson.toJson(obj);
		}

		return str;
	}

	/**
	 * 将String对象转换成对象
	 */
	public static <T> T convertStringToObject(String str, Class<T> cls) {
		// Null or empty input returns null without calling Gson; malformed JSON is not caught
		// here, so Gson's parse exception reaches the caller.
		T t = null;
		if(!TextUtils.isEmpty(str)) {
			Gson gson = new Gson();
			t = gson.fromJson(str, cls);
		}

		return t;
	}

	/**
	 * volatile so a value written on one thread is seen by readers on other threads.
	 */
	public static volatile String currLocation = "";

	/**
	 * 读取渠道号
	 */
	public static String getMarketType() {
		// Reads the first line of the ttid.dat asset, trimmed, as the channel value. A read
		// failure gives an empty string; an empty asset makes readLine return null, which is then
		// returned. Both streams are closed in finally either way.
		Context context = AppApplication.getInstance().getApplicationContext();

		String marketType = "";
		if (TextUtils.isEmpty(marketType) && context != null) {
			InputStream in = null;
			BufferedReader br = null;
			try {
				in = context.getAssets().open("ttid.dat");
				br = new BufferedReader(new InputStreamReader(in));
				marketType = br.readLine();
				if (marketType != null)
					marketType = marketType.trim();
			} catch (IOException e) {
				marketType = "";
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return marketType;
	}


	/**
	 *  解析地址数据并保存到照片
	 */
	public static void interpretAddressJson(JSONObject data, final Photograph photo, final AddressCallback listener) {
		// Each displaylines entry becomes one address by concatenating the data fields of its
		// sections in order, so sections with data A and B give AB. Entries without sections are
		// skipped, so the list can be shorter than displaylines. The photo's list is replaced only
		// when displaylines is non-empty.
		JSONArray displayLines = JsonUtil.getJSONArray(data, "displaylines");
		if (displayLines != null && displayLines.length() > 0) {
			List<String> addresses = new ArrayList<String>();
			for (int i = 0; i < displayLines.length(); i++) {
				JSONObject displayLine = JsonUtil.getJSONObject(displayLines, i);
				if (displayLine != null) {
					JSONArray sections = JsonUtil.getJSONArray(displayLine, "sections");
					if (sections != null && sections.length() > 0) {
						String address = "";
						for (int j = 0; j < sections.length(); j++) {
							JSONObject section = JsonUtil.getJSONObject(sections, j);
							if (section != null) {
								address += JsonUtil.getString(section, "data");
							}
						}
						addresses.add(address);
					}
				}

			}
			photo.setPhotoAddressArray(addresses);
		}

		//保存原始数据
		JSONObject addressComponent = JsonUtil.getJSONObject(data, "address_components");
		// address_components is kept as raw JSON text, separate from the parsed lines above.
		if(addressComponent != null) {
			photo.setAddressComponent(addressComponent.toString());
		}

		//保存地址信息
		DbManager.getInstance().update(Photograph.class, photo, new UpdateCallback() {
			@Override
			public <T extends BaseModel> void onPostExecute(OptionType optionType, Class<T> claz,
															List<T> successModels, List<T> failModels) {
				// The listener is told only when at least one model was stored, and receives the
				// first stored model as the update returns it.
				if (successModels != null && successModels.size() > 0) {
					if(listener != null) {
						listener.onGetAddressSuccess((Photograph) successModels.get(0));
					}
				}
			}
		});
	}

	/**
	 * 获取照片地址位置失败
	 */
	public static void setPhotographStatusFail(Photograph photo, AddressCallback listener) {
		// A null photo is ignored and the listener is not called. Otherwise the status text tells
		// a missing network apart from other failures, so the user learns the address may appear
		// once the network returns, and the listener gets onGetAddressFail with the same photo.
		if(photo != null) {
			//判断网络是否可用
			NetworkStateReceiver.NetworkState netState = AppApplication
					.getInstance()
					.getNetworkState();
			if(netState == NetworkStateReceiver.NetworkState.NET_NULL) {
				photo.setStatusString("网络不给力，网络恢复时会为您显示地址");
			} else {
				photo.setStatusString("很抱歉,未知地址");
			}
			if(listener != null) {
				listener.onGetAddressFail(photo);
			}
		}
	}

	/**
	 * 百度坐标系转换成GPS
	 */
	public static String baiduToGps(double lat, double lon) {
		// Degrees are scaled to integer millionths for GeoPoint, truncating toward zero, so
		// latitude 30.1234567 becomes 30123456. The result puts latitude first, then longitude,
		// each narrowed to float.
		GeoPoint baiduPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		GeoPoint gpsPoint = Baidu09Converter.convertFromBaidu09Coord(baiduPoint, Baidu09Converter.CoordinateType.COORDINATE_WGS84);
		return (float) (gpsPoint.getLatitudeE6() / 1E6) + "," + (float) (gpsPoint.getLongitudeE6() / 1E6);
	}
}
