/*
 * Crash logging in three steps. initLog installs a default uncaught-exception handler once per
 * process. That handler writes each crash to a timestamped file under logDir. initLog also starts
 * a background thread that posts each log already on disk through its own LogUploadRequest. The
 * three static fields are shared by initLog and the handler.
 */
package com.obrilia.android.util;

import android.content.Context;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.ByteHttpRequest;
import com.obrilia.android.http.RequestParams;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the app's uncaught exception logs under files/applog and uploads them at the next start;
 * a log whose upload fails stays for the start after.
 */
public class AppLog {
	private static Context appContext;
	private static File logDir;
	private static boolean handlerInstalled;

	public static synchronized void initLog(Context context, final String uploadUrl, boolean enable) {
		try {
			// A second call with the same application context does nothing, so the upload pass
			// runs once per context.
			if (!enable || context == null || context.getApplicationContext() == appContext) {
				return;
			}
			appContext = context.getApplicationContext();
			// Later calls with another context repoint the static logDir, so the installed handler
			// then writes there.
			logDir = new File(context.getFilesDir(), "applog");
			logDir.mkdirs();
			installHandler();
			// Listed before the thread starts, so a crash written during this session waits for
			// the next initLog.
			final File[] logs = logDir.listFiles();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// listFiles returns null when the directory cannot be read; that case uploads
					// nothing.
					for (File log : logs == null ? new File[0] : logs) {
						String content = FileUtil.readFileContent(log);
						if (content != null) {
							// Each log gets its own request, and a file is only deleted in that
							// request's processResult.
							new LogUploadRequest(appContext, uploadUrl, log).uploadExceptionLog(content);
						}
					}
				}
			}, "applog-upload").start();
		} catch (Throwable t) {
			LogUtil.w("AppLog", t);
		}
	}

	private static void installHandler() {
		// Guards against stacking handlers; each wrapper would otherwise call the one before it.
		if (handlerInstalled) {
			return;
		}
		handlerInstalled = true;
		// Kept so the crash still reaches the handler that was set before, after the log is
		// written.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					StringWriter trace = new StringWriter();
					ex.printStackTrace(new PrintWriter(trace));
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
					// The file name is the crash time in milliseconds. The content is the
					// formatted time, the user agent and the stack trace, each on its own line.
					FileUtil.writeFile(new File(logDir, System.currentTimeMillis() + ".log").getAbsolutePath(),
							time + "\n" + AppEnvironment.getUserAgent() + "\n" + trace);
				} catch (Throwable t) {
					LogUtil.w("AppLog", t);
				}
				// Without a previous handler, the crash ends here after logging.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	/** Posts one log as the multipart field "log" and deletes its file once the server took it. */
	static class LogUploadRequest extends ByteHttpRequest implements ExceptionLogUploader {
		private final String url;
		private final File file;

		LogUploadRequest(Context context, String url, File file) {
			super(context);
			this.url = url;
			this.file = file;
		}

		@Override
		public void uploadExceptionLog(String log) {
			RequestParams params = new RequestParams();
			params.put("log", log);
			aPost(params);
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public void processResult(byte[] result) {
			// Deleting only after a successful response is what keeps a failed log for the next
			// start.
			file.delete();
		}

		@Override
		public void processFailed(FailType failType, int resultCode, String errMsg) {
			// The file is left in place, so the next start sends it again.
			LogUtil.i("AppLog", "log upload failed: " + resultCode);
		}
	}
}
