/*
 * Handles the reply of the version-check API. When the server reports a new version with a
 * download link, it stores the version and opens the upgrade prompt; when it reports none and
 * needProgress is set, it says the app is current. It records the check time in preferences after
 * every successful reply, which VersionChecker reads to space out automatic checks. It also closes
 * the shared loading dialog when the request finishes.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obrilia.android.http.BaseHttpRequest;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;

import org.json.JSONObject;

public class VersionCheckRequest extends ApiRequest {

	private Activity activity;
	private boolean notifyOnUpdate;
	private boolean needProgress;
	
	public VersionCheckRequest(Activity act,boolean notification,boolean needProgress){
		
		super(act);
		activity = act;
		notifyOnUpdate = notification;
		this.needProgress = needProgress;
	}
	
	@Override
	public void processResult(JSONObject jsonObj) {

		// A reply without "data" shows nothing but still updates the check time below.
		JSONObject jdata = JsonUtil.getJSONObject(jsonObj, "data");
		if(jdata != null){
			
			String newVersion = JsonUtil.getString(jdata, "newver");
			if(!TextUtils.isEmpty(newVersion)){
				
				final SharedPreferences activityPre = activity.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE);
				activityPre.edit().putString(AppConfig.preVersionNewKey, newVersion).commit();
					
				String versionDesc = JsonUtil.getString(jdata, "newverdesc");
				final String downloadUrl = JsonUtil.getString(jdata, "newverurl");
				// isRequired is the negation of "ok", so ok=false gives a dialog without a cancel
				// button.
				boolean isRequired = !JsonUtil.getBoolean(jdata, "ok");
				if(!TextUtils.isEmpty(downloadUrl)){
					
					DialogUtils.showUpgradeAlertDialog(activity, versionDesc, isRequired, downloadUrl, notifyOnUpdate);
				}
			}else if(needProgress){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示");
				builder.setMessage("该版本是最新的!");
				builder.setCancelable(false);
				builder.setPositiveButton("确定", null);
				builder.show();
			}
		}
		// Written on every successful reply, so the next automatic check is spaced from this one.
		// Failures leave it unchanged.
		final SharedPreferences activityPre = activity.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE);
		activityPre.edit().putLong(AppConfig.preVersionCheckTimeKey, System.currentTimeMillis()).commit();
	}

	@Override
	public String getUrl() {

		return activity.getResources().getString(R.string.url_version_check,AppConfig.serverUrl);
	}

	@Override
	public void processFailed(BaseHttpRequest.FailType failType, int code, String msg,JSONObject jsonObj) {
	}
	
	@Override
	public void processFinish() {
		
		// Closes the loading dialog that executeCheck may have opened.
		DialogUtils.cancelDialogProgress();
		super.processFinish();
	}
}
