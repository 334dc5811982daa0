/*
 * Drives the list and settings screens under Robolectric against a place server started through
 * TestSupport, which the app reaches through the JVM's HTTP proxy settings. Each test that needs
 * the server starts it with a latest version, a minimum version and a 30000-byte update file. It
 * then runs the main looper until the update dialog, an install intent or a toast appears.
 * tearDown stops any server and restores the proxy settings, then closes the app database, so the
 * next test's app opens its own.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.elnotia.favoriteplace.activity.SettingActivity;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The daily and on-demand version checks, the update download, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndSettingsTest {
	/**
	 * Set only by startServer; it stays null in the test that starts no server.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		// settingsShowsTheNewVersionLabelWhenOneWasStored starts no server, so server is null
		// there and there is nothing to stop.
		if (server != null) {
			TestSupport.stopServer(server);
		}
		TestSupport.closeAppDatabase();
	}

	/**
	 * Writes an all-zero update file sized 30000 bytes and named after the latest version, then
	 * passes both versions and its path as extra server arguments; ("1.1", "1.0") writes
	 * target/update-1.1.apk. The download test checks the saved file against that 30000-byte size.
	 */
	private void startServer(String latest, String minimum) throws Exception {
		File update = new File("target/update-" + latest + ".apk");
		Files.write(update.toPath(), new byte[30000]);
		server = TestSupport.startServer("--latest", latest, "--minimum", minimum, "--update-file", update.getPath());
	}

	/**
	 * Returns the newest alert dialog only while it is showing, so a dialog that was dismissed
	 * counts as none. Tests call ShadowDialog.reset first wherever an earlier dialog must not
	 * count.
	 */
	private static AlertDialog dialogShowing() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void olderAppIsOfferedTheUpdateOnceADayAndDownloadsIt() throws Exception {
		// The server's latest version, 1.1, is above the app's own version, and its minimum, 1.0,
		// is not. The update is therefore optional, and the dialog keeps its negative button.
		startServer("1.1", "1.0");
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> dialogShowing() != null);
		AlertDialog dialog = dialogShowing();
		assertEquals("发现新版本", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		// The click starts the download. The wait only peeks at the started intents, so the
		// ACTION_VIEW install intent stays queued for getNextStartedActivity to take.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> {
			Intent started = shadowOf(activity).peekNextStartedActivity();
			return started != null && Intent.ACTION_VIEW.equals(started.getAction());
		});
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// 30000 is the size startServer wrote, so the whole file was saved before the install
		// intent was sent.
		assertEquals(30000, new File(install.getData().getPath()).length());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null here means the notification with id 291 was removed once the download completed.
		assertNull("the progress notification is gone once the download is done", shadowOf(nm).getNotification(291));

		// Checked today already: a second list screen asks no more.
		ShadowDialog.reset();
		// Starts a second list screen on the same app. The daily check has already run, so this
		// screen's check must not show another dialog.
		Robolectric.buildActivity(PhotoListActivity.class).setup();
		// The sleep gives the second screen's worker thread time to run its check. waitFor with an
		// always-true condition then runs the main looper once for 100 ms, so any dialog it posted
		// would be showing before the null check.
		Thread.sleep(500);
		TestSupport.waitFor(() -> true);
		assertNull(dialogShowing());
	}

	@Test
	public void failedDownloadIsReportedAndItsProgressRemoved() throws Exception {
		startServer("1.1", "1.0");
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		TestSupport.waitFor(() -> dialogShowing() != null);
		// Stopping the server while the dialog is up makes the download started by the click fail.
		// The test then expects the failure toast and no notification with id 291.
		server.stop(0);
		dialogShowing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "升级包下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(291));
	}

	@Test
	public void unsupportedVersionMustUpdate() throws Exception {
		// With a minimum of 1.1 the app's version is no longer supported, so the dialog hides its
		// negative button and gives no way to skip the update.
		startServer("1.2", "1.1");
		Robolectric.buildActivity(PhotoListActivity.class).setup();
		TestSupport.waitFor(() -> dialogShowing() != null);
		assertEquals(View.GONE, dialogShowing().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void settingsChecksOnDemandAndSendsFeedback() throws Exception {
		// Latest and minimum are both 1.0, so the on-demand check reports that the app is up to
		// date.
		startServer("1.0", "1.0");
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		// onSettingClick only starts SettingActivity. Robolectric does not launch a started
		// activity, so the test takes the queued intent and builds the settings screen from it.
		list.onSettingClick(null);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
		// With 1.0 as the latest version, no newer version has been stored, so the new-version
		// label stays hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.new_version).getVisibility());
		// Clears any dialog left from the list screen's daily check, so only the dialog from
		// onVersionCheckClick is found.
		ShadowDialog.reset();
		settings.onVersionCheckClick(null);
		TestSupport.waitFor(() -> dialogShowing() != null);
		assertEquals("该版本是最新的!", shadowOf(dialogShowing()).getMessage().toString());

		settings.onFeedbackClick(null);
		// Feedback is sent as an SMS: an ACTION_SENDTO intent with an smsto URI.
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:12345678900", sms.getDataString());

		settings.findViewById(R.id.title_back).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsShowsTheNewVersionLabelWhenOneWasStored() {
		// Stores a newer version under preVersionNewKey, in the preferences file named by
		// surroundingPhotosKey, before the screen is built. commit writes it at once. No server
		// runs here, so the label can only come from this stored value.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.surroundingPhotosKey, Context.MODE_PRIVATE).edit()
				.putString(AppConfig.preVersionNewKey, "1.1").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.new_version).getVisibility());
	}
}
