/*
 * Tracks pages and user events behind static switches: mobLogStatEnabled gates every entry point,
 * and fileLogEnabled must also be on before the counters and account data go into the MobLogStat
 * SharedPreferences. initStatService runs its one-time setup only while initAllowed is true, then
 * loads page-name aliases from an asset properties file into pageNames. onCreate(String) uses
 * those aliases to turn a class short name into the logged page name. setTurnOnMobLogStatService
 * must be called before initStatService, because init returns at once when tracking is disabled.
 * Separate helpers read and write a single long value in a properties file under the SD-card root,
 * located by getSpecialFilePath.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LogStatService {

  // Field
  private static boolean mobLogStatEnabled = false; // 是否由MobLogStatService服务统计


  // 第三方统计文件保存参数
  private static final String PREFS_NAME = "MobLogStat";
  // 控件按钮点击次数
  private static final String CTRL_BUTTON_CLICKED_KEY = "ctrlButtonClicked";
  // 用户注册数
  private static final String USER_REGISTER_KEY = "userRegister";
  // 用户账号
  private static final String USER_ACCOUNT_KEY = "UserAccount";

  /**
   * Asset file holding shortClassName=pageName entries; loadPageNames reads it during
   * initStatService.
   */
  private static final String PROPERTIES_FILE = "logtrackinfo.properties";

  /**
   * Stays true until initStatService finishes its setup; unInitTBS_UserTrace can set it back to
   * true so setup runs again.
   */
  private static boolean initAllowed = true;
  /**
   * One-shot flag: unInitTBS_UserTrace acts only when this is true, and then clears it.
   */
  private static boolean mustUnInit = false;

  private static boolean fileLogEnabled = false; //file文件统计是否开启

  /**
   * Static and shared; loads only add or overwrite keys and never clear the map, so entries from
   * an earlier load survive a reload.
   */
  private static Map<String, String> pageNames = new HashMap<String, String>();

  /**
   * 设置第三方统计服务是否开启，须在initStatService之前调用才会生效。
   * 
   * @param isTurnOn true为开启，false为关闭
   */
  public static void setTurnOnMobLogStatService(boolean isTurnOn) {
    mobLogStatEnabled = isTurnOn;
  }

  /**
   * 获得第三方统计是否开启
   * 
   * */
  public static boolean getTurnOnMobLogStatService() {
    return mobLogStatEnabled;
  }

  /** 设置unInitTBS_UserTrace时是否应该unInit
   * @param mustUnInit */
  public static void setMustUnInit(boolean mustUnInit) {
    LogStatService.mustUnInit = mustUnInit;
  }

  /**
   * 获得unInitTBS_UserTrace时是否应该unInit
   * 
   * @return the mustUnInit
   */
  public static boolean getMustUnInit() {
    return mustUnInit;
  }

  /**
   * 设置第三方文件统计开关
   * 
   * @param isTurnOn
   *          true为打开，false为关闭
   * @param isClearData
   *          true时清空已保存的统计数据
   */
  public static void setTurnOnFileLog(boolean isTurnOn, boolean isClearData,
      Context context) {
    fileLogEnabled = isTurnOn;
    // Clearing happens whether isTurnOn is true or false, and it removes every key in MobLogStat,
    // including the click count, registered user and account; commit writes synchronously.
    if (isClearData) {
      SharedPreferences sprefs = context.getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sprefs.edit();
      editor.clear();
      editor.commit();
    }
  }

  /**
   * 当Activity或Fragment的onResume时，调用此接口
   * 
   * @param context
   */
  public static void onResume(Context context) {
    // Uses the runtime class of the context, so a subclass such as com.app.MainActivity is tracked
    // under its own name.
    onResume(context.getClass().getName());
  }

  /**
   * 当Activity或Fragment的onPause时，调用此接口
   * 
   * @param context
   */
  public static void onPause(Context context) {
    onPause(context.getClass().getName());
  }

  /**
   * Activity的onDestroy中，调用此接口
   * 
   * @param className
   */
  public static void onDestroy(String className) {

    if (!mobLogStatEnabled)
      return;
  }

  /**
   * 进入新的页面打点，页面名称优先取配置文件中指定的名称。
   * 
   * @param className
   */
  public static void onCreate(String className) {
    if (!mobLogStatEnabled)
      return;
    // 获取缩写，
    String classShortName = getShortName(className);

    // Example: for com.app.ui.LoginActivity the short name is LoginActivity, and if the asset file
    // has LoginActivity=Login, then page is Login; otherwise page is LoginActivity.
    String activityLogName = pageNames.get(classShortName);
    String page;
    if (activityLogName != null) {
      page = activityLogName;
    } else {
      page = classShortName;
    }
    onCreate(className, page);
  }

  /**
   * 标记打点
   * 
   * @param className
   * @param page
   */
  public static void onCreate(String className, String page) {

    if (!mobLogStatEnabled)
      return;
  }

  /**
   * Activity的onResume中，调用此接口
   * 
   * @param className
   */
  public static void onResume(String className) {

    if (!mobLogStatEnabled)
      return;
  }

  /**
   * Activity的onPause中，调用此接口
   * 
   * @param className
   */
  public static void onPause(String className) {
    if (!mobLogStatEnabled)
      return;
  }

  /**
   * 设置AppKey和AppSecret，用来识别应用
   * 
   * @param appKey
   * @param appSecret
   */
  public static void setAppKey(String appKey, String appSecret) {
    if (!mobLogStatEnabled)
      return;

  }

  /**
   * 设置应用渠道号。
   * 
   * */
  public static void setAppMarketType(String channel) {
    if (!mobLogStatEnabled)
      return;
  }

  public static void turnLog() {
    if (!mobLogStatEnabled)
      return;
  }

  /**
   * 初始化统计服务：设置AppKey和AppSecret、应用渠道号，并读取页面名称配置。
   * 
   * */
  public static void initStatService(Context context) {
    if (!mobLogStatEnabled)
      return;
    // 初始化
    if (initAllowed) {
      // 设置AppKey和AppSecret
      String appKey = "YOUR_APP_KEY";
      String appSecret = "YOUR_APP_SECRET";
      setAppKey(appKey, appSecret);
      // Both setters return early if tracking was turned off, so their order here only matters
      // when it is on.
      setAppMarketType(AppEnvironment.getStrMarketType());

      // Cleared before the page names load; readProperties catches its own errors, so a missing
      // asset still leaves init marked as done and pageNames left as it was.
      initAllowed = false;
      loadPageNames(context);
    }
  }

  /**
   * 从props文件读pagename放到map里
   */
  private static void loadPageNames(Context context) {
    readProperties(PROPERTIES_FILE, pageNames, context);
  }

  /**
   * 控件按钮点击统计，保存在SharedPreferences里
   * 
   * @param controlName
   *          按钮名称
   * @param context
   *          app的context
   */
  public static void ctrlButtonClicked(String controlName, Context context) {
    if (mobLogStatEnabled && fileLogEnabled) {
      SharedPreferences sprefs = context.getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sprefs.edit();
      // Reads, adds one and writes back; getInt defaults to 0, so the first click stores 1.
      int clickCount = sprefs.getInt(CTRL_BUTTON_CLICKED_KEY, 0) + 1;
      editor.putInt(CTRL_BUTTON_CLICKED_KEY, clickCount);
      editor.commit();
    }
  }

  /**
   * 用户注册统计，保存在SharedPreferences里
   * 
   * @param userName
   *          用户名
   * @param context
   *          app的context
   */
  public static void userRegister(String userName, Context context) {
    if (mobLogStatEnabled && fileLogEnabled) {
      SharedPreferences sprefs = context.getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sprefs.edit();
      // Keeps only the latest userName and overwrites any earlier one.
      editor.putString(USER_REGISTER_KEY, userName);
      editor.commit();
    }
  }

  /**
   * 第三方统计crash上报
   * 
   * @param context
   */
  public static void crashTurnOnWithRestart(Activity context) {
    if (!mobLogStatEnabled)
      return;

  }

  public static void unInitTBS_UserTrace() {
    // All three conditions must hold; both flags are reset, so a second call does nothing until
    // setMustUnInit(true) is called again, and pageNames is kept.
    if (mobLogStatEnabled && !initAllowed && mustUnInit) {
      initAllowed = true;
      mustUnInit = false;
    }
  }

  /**
   * 更新帐号信息，保存在SharedPreferences里
   * 
   * @param accountNick
   *          用户帐号
   * @param context
   *          app的context
   */
  public static void updateUserAccount(String accountNick, Context context) {
    if (mobLogStatEnabled && fileLogEnabled) {
      SharedPreferences sprefs = context.getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sprefs.edit();
      editor.putString(USER_ACCOUNT_KEY, accountNick);
      editor.commit();
    }
  }

  public static void readProperties(String filePath, Map<String, String> map,
      Context context) {
    Properties props = new Properties();
    try {
      AssetManager assetManager = context.getAssets();
      // The path is relative to the assets root; a missing file throws IOException, which is
      // caught below and leaves the map unchanged.
      InputStream in = assetManager.open(filePath);
      // Properties.load reads ISO-8859-1, so non-Latin page names must be written as escapes in
      // the asset.
      props.load(in);
      in.close();
      Enumeration<?> en = props.propertyNames();
      while (en.hasMoreElements()) {
        // Keys loaded by Properties.load are Strings, so this cast holds.
        String key = (String) en.nextElement();
        String property = props.getProperty(key);
        map.put(key, property);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static long readProperties(String fileName, Context context) {
    Properties props = new Properties();
    String filePath;
    long result = 0;
    // This may be null when the card is full; FileInputStream then throws, and the catch returns
    // 0.
    filePath = getSpecialFilePath(fileName);
    try {
      InputStream in = new FileInputStream(filePath);
      props.load(in);
      Enumeration<?> en = props.propertyNames();
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        String property = props.getProperty(key);
        // Each non-empty value overwrites result, so with several keys the last one enumerated
        // wins, and that order follows the hash table; files from writeProperties hold one key.
        // Example: a file with stats=42 returns 42. A non-numeric value throws
        // NumberFormatException, which is caught, and the value parsed before it is returned.
        if (!TextUtils.isEmpty(property)) {
          result = Long.valueOf(property);
        }
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * The file is replaced by one entry keyed by fileName. Returns false only when
   * getSpecialFilePath gives null. A failed write still returns true.
   */
  public static boolean writeProperties(String fileName, Context context,
      long value) {
    String filePath = getSpecialFilePath(fileName);
    if (null == filePath) {
      return false;
    }
    Properties p = new Properties();
    // The key is fileName itself, and FileOutputStream truncates the file, so earlier entries are
    // lost.
    p.setProperty(fileName, String.valueOf(value));
    try {
      OutputStream fW = new FileOutputStream(filePath);
      p.store(fW, "");
      fW.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Report timing options; each constant carries a numeric code from 0 to 2 in value.
   */
  public enum ReportPolicy {
    /**
     * app start report
     */
    APP_START(0),
    /**
     * once a day
     */
    ONCE_A_DAY(1),
    /**
     * Set a time interval
     */
    SET_TIME_INTERVAL(2);

    int value;

    private ReportPolicy(int value) {
      this.value = value;
    }
  }

  /**
   * 判断文件是否存在
   * 
   * @param strFile
   * @return
   */
  public static boolean fileIsExists(String strFile) {
    File file = new File(strFile);
    return file.exists();
  }

  /**
   * 取SD卡根目录下的文件路径，文件不存在时创建其父目录
   * 
   * @param strFile
   * @return file路径，SD卡满时为null
   */
  public static String getSpecialFilePath(String strFile)
  {
    // Plain concatenation with no separator inserted, so strFile must carry one unless the root
    // path ends with one; a null root gives the text "null".
    StringBuilder fileName = new StringBuilder(
        String.valueOf(StoragePaths.getSdcardRootPath())).append(strFile);
    String realfile = fileName.toString();
    // An existing file is returned without a space check; an absent one gets its parent
    // directories created but not the file itself, and only an absent file on a full card yields
    // null.
    if (!(fileIsExists(realfile))) {
      if (!StoragePaths.isSDCardFull()) {
        File dirs = null;
        File file = null;
        try {
          file = new File(realfile);
          // getParent is null for a name with no separator, and new File(null) then throws
          // NullPointerException, which the catch handles.
          dirs = new File(file.getParent());
          dirs.mkdirs();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        realfile = null;
      }
    }
    return realfile;
  }

  // 取类名中最后一个点之后的部分
  public static String getShortName(String className) {
    String shortName = null;
    // Examples: a.b.Main gives Main, Main stays Main, a.b. gives an empty string, and null or
    // empty gives null.
    if (className != null && !TextUtils.isEmpty(className)) {
      int index = className.lastIndexOf(".");// 返回字符在此对象表示的字符序列中最后一次出现的索引
      if (index != -1) {
        shortName = className.substring(index + 1);// //获取从某个位置开始到结束的字符串
      } else {
        shortName = className;
      }
    }
    return shortName;
  }

}
