/*
 * Downloads an upgrade package through CachedRequest and shows progress either as a status-bar
 * notification or as a horizontal progress dialog, chosen by showNotification. aGet sets up the
 * chosen display before starting the download, publishProgress updates it with a percent value,
 * and processResult or processFailed removes it. On success the cached file is handed to the
 * system package installer.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.android.http.BaseHttpRequest;
import com.obrilia.android.http.CachedRequest;
import com.obrilia.android.http.RequestParams;
import com.elnotia.favoriteplace.AppApplication;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;

import java.io.File;

public class UpgradeDownloadRequest extends CachedRequest {

	/**
	 * The same id is used to post, update and cancel, so each step touches one notification.
	 */
	private static final int NOTIFICATION_ID = 291;
	private String downloadUrl;
	private Activity activity;
	private boolean showNotification;

	private ProgressDialog progressDialog;
	
	private TextView progressTextView;
	private Notification notification = null;
	
	private NotificationManager notificationManager = null;
	
	public UpgradeDownloadRequest(Activity act, String downloadUrl,
			boolean showNotification) {

		super(act);
		this.downloadUrl = downloadUrl;
		activity = act;
		this.showNotification = showNotification;
	}

	@Override
	public String getUrl() {

		return downloadUrl;
	}

	@Override
	public void processResult(String cacheFilePath) {

		// Only the display that aGet created is torn down: the dialog in dialog mode, the
		// notification otherwise.
		if (!showNotification) {
			if (progressDialog != null && progressDialog.isShowing()) {

				try {

					progressDialog.cancel();
				} catch (Exception ex) {

				}
				progressDialog = null;
			}
		} else if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}

		// If the cached file is missing, nothing is installed and no message is shown.
		File file = new File(cacheFilePath);
		if (file.exists()) {

			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK starts the installer in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The package-archive MIME type routes the file to the system installer.
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			activity.startActivity(intent);
			
		}
		
	}

	@Override
	public void processFailed(BaseHttpRequest.FailType failType, int errcode, String errDesc) {

		// The progress goes away and the user is told, so the upgrade can be tried again.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.cancel();
			} catch (Exception ex) {
			}
			progressDialog = null;
		}
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
		Toast.makeText(activity, "升级包下载失败,请稍后重试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void aGet(RequestParams reqParam) {
		
		// The display must exist before super.aGet starts, since the progress callbacks use it.
		if (showNotification) {

			notification = new Notification(R.drawable.ic_launcher, "开始下载升级包..",System.currentTimeMillis());
			notification.contentView = new RemoteViews(AppApplication.getInstance().getPackageName(), R.layout.download_version);
			// Tapping the notification opens PhotoListActivity.
			notification.contentIntent = PendingIntent.getActivity(activity, 0, new Intent(activity,PhotoListActivity.class), 0);
			notificationManager = (NotificationManager) AppApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notification);

		} else {
			progressDialog = DialogUtils.showUpgradeProgressDialog(activity);
		}
		
		super.aGet(reqParam);
	}

	@Override
	public void publishProgress(int progress, long fileLen) {

		Log.d("kop", "progress = " + progress);
		if (showNotification) {

			// Progress is a percent on a bar with a max of 100, and the same value goes in the
			// text; for example, 42 shows "下载中...42%".
			notification.contentView.setProgressBar(R.id.progressBar1, 100,progress, false);
			notification.contentView.setTextViewText(R.id.text, "下载中..."+ progress + "%");
			notificationManager.notify(NOTIFICATION_ID, notification);

		} else {

			// In dialog mode the dialog comes from the one aGet stored.
			progressDialog.setProgress(progress);
		}

	}

	@Override
	public void processCanceled() {


	}

	@Override
	public void launchProgress() {


	}

}
