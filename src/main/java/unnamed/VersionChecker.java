/*
 * Starts version checks and upgrade downloads from a single shared instance. checkVersion runs a
 * check only when the stored time of the last check passes AccountExceptionHandler.isUpdateable,
 * while executeCheck always tries one. Both send the installed version name, and
 * VersionCheckRequest handles the reply. downloadUrl starts an UpgradeDownloadRequest for a chosen
 * link.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obrilia.android.http.RequestParams;
import com.elnotia.favoriteplace.AppApplication;
import com.elnotia.favoriteplace.AppConfig;

public class VersionChecker {

	private static VersionChecker instance;

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static  synchronized VersionChecker getInstance(){
		if(instance == null){
			instance = new VersionChecker();
		}
		return instance;
	}
	
	public void checkVersion(Activity act,boolean notification){
		
		final SharedPreferences activityPre = act.getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE);
		// Defaults to 0 when no check has been recorded, so the first call is decided by
		// isUpdateable with 0.
		long lastUpdateTime = activityPre.getLong(AppConfig.preVersionCheckTimeKey, 0);
		if(AccountExceptionHandler.isUpdateable(lastUpdateTime)){
			this.executeCheck(act, notification,false);
		}
	}
	
	public void executeCheck(Activity act,boolean notification,boolean needProgress){
		
		VersionCheckRequest checkRequest = new VersionCheckRequest(act, notification,needProgress);

		PackageInfo info = null;
		try {
			info = AppApplication.getInstance().getPackageManager().getPackageInfo(AppApplication.getInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		params.put("appid", "0");
		params.put("devtype", 2);
		// Without a version name no request is sent and no loading dialog is opened, so none is
		// left showing.
		if(info != null && !TextUtils.isEmpty(info.versionName)){
			params.put("version", info.versionName);
			
			if(needProgress){
				DialogUtils.launchDialogProgress(act);
			}
			checkRequest.aGet(params);
		}
	}
	
	public void downloadUrl(final Activity context,String downloadUrl,boolean notification){
		
		UpgradeDownloadRequest request = new UpgradeDownloadRequest(context, downloadUrl,notification);
		// The download takes no query parameters, so null is passed.
		request.aGet(null);
	}
}
