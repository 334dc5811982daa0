/*
 * A singleton that reports the steps of a registration flow to one URL with asynchronous GET
 * requests. init sets the URL and base params, sends the daily report, and registers a single
 * local network receiver that retries that report. addStep and finishRegister send the shared
 * params with step, laststep and deviceid, and lastStep links each report to the one before. The
 * daily report goes out at most once per calendar day, keyed by the date stored under
 * APP_DAILYSTART in AZUSPREF. init must come before addStep or finishRegister, since params is
 * null until then.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.ByteHttpRequest;
import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.BroadcastActions;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterStatReporter {

  /**
   * Guards the lazy creation of instance so that concurrent callers get the same object.
   */
  private static Object lock = new Object();
  private static RegisterStatReporter instance = null;

  private boolean finished = false;
  private RequestParams params = null;
  private String url = null;
  /**
   * Empty before the first step, so the first report carries an empty laststep.
   */
  private String lastStep = "";
  private CommTypeReceiver receiver = null;

  public static RegisterStatReporter getInstance() {

    synchronized (lock) {

      if (instance != null) {
        return instance;
      } else {
        instance = new RegisterStatReporter();
        return instance;
      }
    }

  }

  private RegisterStatReporter() {
  }

  /**
   * 开始注册流程。
   * 
   * @param url
   *          http接口uri
   * @param param
   *          http接口url参数
   * 
   */
  public void init(String url, RequestParams param) {
    finished = false;
    lastStep = "";
    this.url = url;
    // The caller's RequestParams object is kept and changed in place by the puts below and by
    // later steps.
    params = param;
    if (params == null) {
      params = new RequestParams();
    }
    params.put("step", "");
    params.put("deviceid", AppEnvironment.getDeviceId());

    // 每天第一次通信，都会触发统计
    reportDaily();
    // 注册广播接收器，网络可用时补报每日统计
    // The shared reporter registers its receiver once, however often init runs.
    if (receiver == null) {
      Context context = AppEnvironment.getContext();
      receiver = new CommTypeReceiver();
      IntentFilter intentFilter = new IntentFilter(BroadcastActions.ACTION_NETWORK_CONNECTED);
      intentFilter.addAction(BroadcastActions.ACTION_NETWORK_CHANGED);
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
          intentFilter);
    }
  }

  /**
   * 有网络时每天上报一次，首次上报不带dailystart,网断了就不上传
   */
  void reportDaily() {
    // A comm type of 0 is treated as having no network, so nothing is sent and nothing is
    // recorded.
    if (AppEnvironment.getCommType() != 0) {
      Context context = AppEnvironment.getContext();
      SharedPreferences prefer = context.getSharedPreferences(
          "AZUSPREF", Context.MODE_PRIVATE);
      String lastDate = prefer.getString("APP_DAILYSTART", "");
      // The dates are compared as plain strings in the default time zone, so the report fires once
      // per local calendar day.
      SimpleDateFormat timeStampFm = new SimpleDateFormat(
          "yyyy-MM-dd");
      // 获取系统当前时间
      String date = timeStampFm.format(new Date());
      // No stored date means no report has been recorded yet, so the base params go out without
      // dailystart; until a response or -180 stores a date, every call repeats this first report.
      if (TextUtils.isEmpty(lastDate)) {
        ReportTask task = new ReportTask(context, true);
        task.aGet(params);
      } else { // 不是第一次
        // Any other date, whether the next day or several days later, sends one report with
        // dailystart; the same date sends nothing.
        if (!date.equals(lastDate)) { // 天数不相等,可能隔几天或第二天
          RequestParams dailyParams;
          if (params != null) {
            dailyParams = new RequestParams(params.getUrlParams());
          } else {
            dailyParams = new RequestParams();
          }
          // dailystart is put on dailyParams only, not on the shared params used by later step
          // reports.
          dailyParams.put("dailystart", "true");
          ReportTask task = new ReportTask(context, false);
          task.aGet(dailyParams);
        }
      }
    }
  }

  /**
   * 进入注册流程的下一步骤时调用，上报上一步骤和新步骤。
   * 
   * @param strStep
   *          注册流程的新的下一步骤
   * 
   */
  public void addStep(String strStep) {
    // laststep is taken before lastStep is updated below; for example addStep("phone") and then
    // addStep("code") sends step=code with laststep=phone.
    params.put("laststep", lastStep);
    params.put("step", strStep);
    params.put("deviceid", AppEnvironment.getDeviceId());

    ReportTask task = new ReportTask(
        AppEnvironment.getContext());
    task.aGet(params);
    lastStep = strStep;
  }

  /**
   * 此接口应在用户注册流程成功时调用。
   * 
   */
  public void finishRegister() {

    params.put("laststep", lastStep);
    params.put("deviceid", AppEnvironment.getDeviceId());
    // finish is added to the shared params for this request only and is removed afterwards, so
    // later reports do not carry it.
    params.put("finish", "true");

    ReportTask task = new ReportTask(
        AppEnvironment.getContext());
    task.aGet(params);
    params.remove("finish");

    finished = true;
    // step and laststep stay in params until the next init or addStep overwrites them.
    lastStep = "";
  }

  /**
   * 取消注册流程，重置步骤状态。
   */
  public void cancel() {
    // Only the step state is reset; params, the URL and the registered receiver stay as they are.
    finished = false;
    lastStep = "";
  }

  class ReportTask extends ByteHttpRequest {

    private boolean firstRun = false; // 每天第一次,false不是，true是第一次

    public ReportTask(Context context) {
      super(context);
    }

    public ReportTask(Context context, boolean firstRun) {
      super(context);
      this.firstRun = firstRun;
    }

    @Override
    public void processFinish() {
    }

    @Override
    public void processResult(byte[] rawresponse) {
      // Any response, whatever its content, records today as reported, and that includes step and
      // finish reports, which use this same class.
      Context mContext = AppEnvironment.getContext();
      SharedPreferences prefer = mContext.getSharedPreferences("AZUSPREF",
          Context.MODE_PRIVATE);
      SimpleDateFormat timeStampFm = new SimpleDateFormat("yyyy-MM-dd");
      // 获取系统当前时间
      String date = timeStampFm.format(new Date());
      SharedPreferences.Editor editor = prefer.edit();
      editor.putString("APP_DAILYSTART", date);
      editor.commit();
    }

    @Override
    public String getUrl() {
      // The outer url is read when the request runs, so a later init sends existing tasks to the
      // new URL.
      return RegisterStatReporter.this.url;
    }

    @Override
    public void launchProgress() {
    }

    @Override
    public void processCanceled() {
    }

    @Override
    public void processFailed(FailType failtype, int resultCode,
        String errMsg) {
      switch (resultCode) {
      // -180 is recorded like a success; any other failure leaves the date unchanged, so the next
      // init or network broadcast tries again.
      case -180:
        // 此错误码下同样记录当天日期
        Context mContext = AppEnvironment.getContext();
        SharedPreferences prefer = mContext.getSharedPreferences("AZUSPREF",
            Context.MODE_PRIVATE);
        SimpleDateFormat timeStampFm = new SimpleDateFormat("yyyy-MM-dd");
        // 获取系统当前时间
        String date = timeStampFm.format(new Date());
        SharedPreferences.Editor editor = prefer.edit();
        editor.putString("APP_DAILYSTART", date);
        editor.commit();
        break;
      }
    }

    @Override
    public void publishProgress(int value, long totalfilesize) {
    }
  }

  // 检测网络状态用，有网络时补报每日统计
  class CommTypeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // reportDaily checks the comm type again, so the report is sent only while the network is
      // up.
      if (AppEnvironment.getCommType() != 0) {
        reportDaily();
      }
    }
  }
}
