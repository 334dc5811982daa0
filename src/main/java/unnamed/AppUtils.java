/*
 * Reads the single topmost running task from ActivityManager to tell whether this app's package is
 * in front or to name the class of the activity on top, and pads minute values to two digits for
 * display.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.elnotia.favoriteplace.AppApplication;

import java.util.List;

public class AppUtils {
	/**
	 * 判断程序是否在前台跑动
	 */
	public static boolean isAppForeground() {
		String packageName = AppApplication.getInstance().getPackageName();
		ActivityManager activityManager = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for one task is enough, since only the top entry is compared.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo != null && tasksInfo.size() > 0) {
			// application is in foreground
			if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 获取栈顶的activity名称
	 */
	public static String getTopActivityName() {
		ActivityManager am = (ActivityManager) AppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
		String className = null;
		// With no running task the method returns null, so callers must handle a null name.
		if (!rti.isEmpty()) {
			ComponentName cn = rti.get(0).topActivity;
			className = cn.getClassName();
		}
		return className;
	}
	
	public static String formatMinute(int minute) {
		// Pads one-digit values, so 5 gives "05" and 12 gives "12".
		return (minute < 10 ? ("0" + minute) : ("" + minute));
	}
}
