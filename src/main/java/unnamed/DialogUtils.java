/*
 * Shows the app's modal dialogs: one shared loading dialog held in a static field, the upgrade
 * prompt and its download progress, and account-error alerts. launchDialogProgress and
 * cancelDialogProgress work as a pair around a request, and the static field means only one
 * loading dialog exists at a time. The account dialogs clear the activity stack through
 * ActivityStack before starting LoginRegisterActivity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obrilia.android.activity.ActivityStack;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.activity.LoginRegisterActivity;

public class DialogUtils {

	/**
	 * Holds at most one loading dialog, and with it a reference to its activity, until
	 * cancelDialogProgress sets it to null.
	 */
	private static ProgressDialog progressDialog;

	public static void launchDialogProgress(final Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A dialog left from an earlier call is cancelled first, so two loading dialogs never
		// stack.
		if (progressDialog != null) {
			cancelDialogProgress();
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		// show can throw when the window is no longer valid; the dialog is then left unshown but
		// still stored.
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 取消进度条
	 */
	public static void cancelDialogProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.cancel();
			} catch (Exception e) {
			}
		}
		// Also dropped when back has already closed it, so the activity is not kept.
		progressDialog = null;
	}

	public static void showUpgradeAlertDialog(final Activity context,
			String versionDesc, boolean isRequired, final String downloadUrl,
			final boolean isNotification) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("升级提示");
		builder.setMessage(versionDesc);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				VersionChecker.getInstance().downloadUrl(context, downloadUrl,
						isNotification);
			}
		});
		// Only an optional upgrade can be dismissed. A required one has no cancel button and
		// ignores back.
		if (!isRequired) {

			builder.setCancelable(true);
			builder.setNegativeButton("取消", null);
		}
		builder.show();
	}

	/**
	 * Returns its own dialog, separate from the shared one, or null when the activity is gone.
	 * Callers must close it themselves.
	 */
	public static ProgressDialog showUpgradeProgressDialog(
			final Activity activity) {
		if (activity == null || activity.isFinishing()) {

			return null;
		}

		ProgressDialog downloadDialog = new ProgressDialog(activity);
		downloadDialog.setMessage(activity.getString(R.string.loading));
		downloadDialog.setIndeterminate(true);
		downloadDialog.setCancelable(true);
		downloadDialog.setCanceledOnTouchOutside(false);
		// Progress runs from 0 to 100, matching the percent values fed to setProgress.
		downloadDialog.setMax(100);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setTitle("安装包下载进度");
		try {
			downloadDialog.show();
		} catch (Exception e) {
		}
		return downloadDialog;
	}
	
	public static void showForceDisConnectedDialog(final Activity activity){
		if(activity == null){
			return ;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("账号在其他地方登陆");
		builder.setCancelable(false);
		builder.setPositiveButton("确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stack is recycled before the login screen starts, so the user cannot go back
				// to screens of the old session.
				ActivityStack.getInstance().recycle();
				Intent intent = new Intent(activity, LoginRegisterActivity.class);
				activity.startActivity(intent);
			}
		});
		builder.show();
	}
	
	public static void showAccountExceptionDialog(final Activity activity){
		if(activity == null || activity.isFinishing()){
			return ;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("登录失败,您的账号出现异常,请重现登录");
		builder.setCancelable(false);
		builder.setPositiveButton("确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityStack.getInstance().recycle();
				Intent intent = new Intent(activity, LoginRegisterActivity.class);
				activity.startActivity(intent);
			}
		});
		builder.show();
	}
	
	/**
	 * Only shows the message; dismissing it does not navigate anywhere.
	 */
	public static void showLoginErrorDialog(Activity activity,String error){
		if(activity == null){
			return ;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("登录异常");
		builder.setMessage(error);
		builder.setCancelable(false);
		builder.setPositiveButton("确 定 ", null);
		builder.show();
	}
}
