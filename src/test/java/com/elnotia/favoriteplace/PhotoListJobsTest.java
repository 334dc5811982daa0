/*
 * Robolectric tests of PhotoListActivity's own actions: adding a photo from the camera or the
 * album, the long-press menu with its title, album-save and delete entries, sharing a row to
 * WeChat, and showing WeChat's reply codes. @Before mounts external storage, starts the local
 * server, clears the stored current location, then builds the list and waits for its first row,
 * the first-run sample. Two small ContentProviders answer the album and media calls the activity
 * makes and serve files written by jpeg(). Menus are driven through the latest AlertDialog, with
 * items found by title because the entries offered depend on state such as the first-run flag.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.obrilia.android.util.CameraAlbumUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountExceptionHandler;
import unnamed.DbManager;

/** The photo list's own jobs: adding photos, the long-press menu and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoListJobsTest {
	private HttpServer server;
	/**
	 * Kept so the camera test can recreate the activity while the camera is in front.
	 */
	private ActivityController<PhotoListActivity> controller;
	private PhotoListActivity activity;

	/** Serves picked album images: their file path as _data, and their bytes. */
	public static class AlbumProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		/**
		 * Opens the file at the Uri's path read-only.
		 */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Android's media provider, which a file Uri given to the camera is handed to; answers with the Uri. */
	public static class MediaProvider extends AlbumProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	@Before
	public void startApp() throws Exception {
		// Set before the activity is built, so it sees storage mounted from its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = TestSupport.startServer();
		// Cleared so each test starts without a location; the camera test relies on this to get
		// the locating toast.
		AccountExceptionHandler.currLocation = null;
		controller = Robolectric.buildActivity(PhotoListActivity.class).setup();
		activity = controller.get();
		TestSupport.waitFor(() -> list().getChildCount() > 0);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
		TestSupport.closeAppDatabase();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listview);
	}

	private Photograph item(int i) {
		return (Photograph) list().getAdapter().getItem(i);
	}

	/**
	 * Writes a solid 60 by 40 JPEG of the given colour into the app's files folder and returns it;
	 * tests copy it, add Exif to it or serve it as an album pick.
	 */
	private static File jpeg(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addByCameraWaitsForALocationThenAddsThePhotoOnTop() throws Exception {
		// Registers 1000 free blocks on external storage; the full-card case at the end registers
		// zero instead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// With no location yet, the click only shows the locating toast, and no chooser is
		// expected.
		activity.onPhotoClick(null);
		assertEquals("正在定位,请稍后..", ShadowToast.getTextOfLatestToast());

		// Registered before the camera is started with a file Uri, which is handed to this
		// provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		AccountExceptionHandler.currLocation = "30.265899,120.160303";
		activity.onPhotoClick(null);
		// In the chooser, item 0 is the camera and item 1 the album.
		shadowOf(latestDialog()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to EXTRA_OUTPUT, so the test copies its JPEG there to act as the shot.
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(jpeg("shot.jpg", Color.GREEN).toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		// The list is recreated while the camera is in front; the shot still arrives.
		activity = controller.recreate().get();
		// The result is delivered to the recreated activity, so the pending output path must have
		// survived recreation.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> list().getAdapter().getCount() == 2);
		// The new photo is row 0, above the sample, and takes its location from currLocation.
		assertEquals(output.getPath(), item(0).getImage());
		assertEquals("30.265899,120.160303", item(0).getGpsLocation());
		assertEquals(View.GONE, activity.findViewById(R.id.guide_select_pic).getVisibility());
		TestSupport.waitFor(() -> item(0).getPhotoAddressArray() != null);

		// A picture that does not decode is refused.
		activity.onPhotoClick(null);
		shadowOf(latestDialog()).clickOnItem(0);
		Intent broken = shadowOf(activity).getNextStartedActivity();
		// Three bytes do not decode as an image, so the result ends in the failure toast and the
		// count stays at two.
		Files.write(new File(((Uri) broken.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(activity).receiveResult(broken, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> activity.getString(R.string.photo_process_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list().getAdapter().getCount());

		// With the card full, the camera app writes into its own DCIM folder.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		// With zero free blocks, the camera Intent must target com.android.camera and write under
		// cachedCameraPath.
		CameraAlbumUtil.cachedCameraPath = new File(activity.getFilesDir(), "DCIM/Camera").getPath();
		activity.onPhotoClick(null);
		shadowOf(latestDialog()).clickOnItem(0);
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera", full.getPackage());
		assertTrue(((Uri) full.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().startsWith(CameraAlbumUtil.cachedCameraPath + "/"));
	}

	@Test
	public void addFromTheAlbumReadsTheExifPlaceAndTime() throws Exception {
		Robolectric.setupContentProvider(AlbumProvider.class, "album");
		File picked = jpeg("picked.jpg", Color.YELLOW);
		ExifInterface exif = new ExifInterface(picked.getPath());
		// Exif stores degrees, minutes and seconds as rationals; with the S reference, 30°15'57"
		// becomes -(30 + 15/60 + 57/3600), about -30.265833.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,57/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,9/1,36/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:05:01 10:20:30");
		exif.saveAttributes();

		// A current location is set so the album can be chosen; the photo's own Exif place must
		// win over it.
		AccountExceptionHandler.currLocation = "30.265899,120.160303";
		activity.onPhotoClick(null);
		shadowOf(latestDialog()).clickOnItem(1);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The data Uri puts the file path after the album authority, and AlbumProvider maps it
		// back to that file.
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://album" + picked.getPath())));
		TestSupport.waitFor(() -> list().getAdapter().getCount() == 2);
		String[] latLng = item(0).getGpsLocation().split(",");
		assertEquals(-(30 + 15 / 60.0 + 57 / 3600.0), Double.parseDouble(latLng[0]), 1e-9);
		assertEquals(-(120 + 9 / 60.0 + 36 / 3600.0), Double.parseDouble(latLng[1]), 1e-9);
		// The Exif DATETIME, parsed in the default time zone, becomes the photo's edit time in
		// milliseconds.
		assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:05:01 10:20:30").getTime(), item(0).getEditTime());
		assertNotNull(BitmapFactory.decodeFile(item(0).getImage()));

		File plain = jpeg("plain.jpg", Color.GRAY);
		// A picture with no Exif GPS is refused with the no-GPS toast.
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://album" + plain.getPath())));
		assertEquals(activity.getString(R.string.toast_pic_no_gps), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the context menu for the row and returns it as the latest AlertDialog.
	 */
	private AlertDialog longPress(int position) {
		list().showContextMenuForChild(list().getChildAt(position));
		return latestDialog();
	}

	/**
	 * Finds a menu item by its title, or returns -1 when the menu does not offer it.
	 */
	private static int indexOf(AlertDialog menu, String title) {
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void longPressMenuAddsTitlesSavesToTheAlbumAndDeletes() throws Exception {
		AlertDialog menu = longPress(0);
		// During the first run the sample cannot be deleted, so its delete entry is absent.
		assertEquals(-1, indexOf(menu, "删除"));

		shadowOf(menu).clickOnItem(indexOf(menu, "加标题"));
		View panel = activity.findViewById(R.id.panel_add_title);
		assertEquals(View.VISIBLE, panel.getVisibility());
		((EditText) activity.findViewById(R.id.add_title)).setText("西湖边");
		// Confirming hides the title panel and saves the title both in the row and in the
		// database.
		activity.onConfirmClick(null);
		assertEquals(View.GONE, panel.getVisibility());
		TestSupport.waitFor(() -> "西湖边".equals(((TextView) list().getChildAt(0).findViewById(R.id.photo_title)).getText().toString()));
		List<Photograph> stored = DbManager.getInstance().select(Photograph.class, null, null, null, null, null, null, null);
		assertEquals("西湖边", stored.get(0).getPhotoTitle());

		shadowOf(longPress(0)).clickOnItem(indexOf(longPress(0), "加标题"));
		((EditText) activity.findViewById(R.id.add_title)).setText("");
		// Confirming an empty title leaves the earlier title in place.
		activity.onConfirmClick(null);
		// An always-true wait gives queued work a turn before the title is checked.
		TestSupport.waitFor(() -> true);
		assertEquals("西湖边", item(0).getPhotoTitle());
		shadowOf(longPress(0)).clickOnItem(indexOf(longPress(0), "加标题"));
		// Quitting hides the panel without saving.
		activity.onQuitClick(null);
		assertEquals(View.GONE, panel.getVisibility());

		AlertDialog saveMenu = longPress(0);
		shadowOf(saveMenu).clickOnItem(indexOf(saveMenu, "保存到本地相册"));
		assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
		// The album copy goes into a folder under external storage; exactly one decodable file
		// must be there, and a media-scanner broadcast must name it.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "nicePlaceAlnum").listFiles();
		assertEquals(1, saved.length);
		assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		assertEquals(Uri.fromFile(saved[0]), scan.getData());

		// Once the first run is over, the sample can be deleted.
		AccountExceptionHandler.setIsFirst(false);
		AlertDialog deleteMenu = longPress(0);
		shadowOf(deleteMenu).clickOnItem(indexOf(deleteMenu, "删除"));
		// The delete entry asks for confirmation; afterwards the list is empty and select returns
		// null because no rows are left.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> list().getAdapter().getCount() == 0);
		assertNull(DbManager.getInstance().select(Photograph.class, null, null, null, null, null, null, null));
	}

	/**
	 * Runs on a fixed 360 by 640 dp xxxhdpi screen, which makes the row bitmaps large for the
	 * thumbnail size check at the end.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxxhdpi")
	public void sharingSendsTheRowToWeChatWhenItIsInstalled() throws Exception {
		AlertDialog menu = longPress(0);
		shadowOf(menu).clickOnItem(indexOf(menu, "分享给微信好友"));
		// Without the com.tencent.mm package installed, sharing shows a toast and starts no
		// activity.
		assertEquals("没安装", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(weChat);
		// Scene 0 is the friend entry and scene 1 the other share entry; each Intent must carry
		// its scene, an image as wide as the row, and a thumbnail one third of the screen width.
		for (int scene = 0; scene < 2; scene++) {
			AlertDialog shareMenu = longPress(0);
			shadowOf(shareMenu).clickOnItem(indexOf(shareMenu, scene == 0 ? "分享给微信好友" : "分享微信朋友圈"));
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.tencent.mm", sent.getPackage());
			assertEquals(scene, sent.getIntExtra("wx_req_scene", -1));
			Bitmap image = BitmapFactory.decodeByteArray(sent.getByteArrayExtra("wx_req_image"), 0,
					sent.getByteArrayExtra("wx_req_image").length);
			assertEquals(list().getChildAt(0).getWidth(), image.getWidth());
			byte[] thumb = sent.getByteArrayExtra("wx_req_thumb");
			assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 3,
					BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		}

		// On this high-resolution screen a detailed row still goes out, with a thumbnail small
		// enough for WeChat.
		Bitmap detailed = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		// The fixed seed 7 makes the noise, and so the JPEG sizes, the same on every run; random
		// opaque pixels compress poorly, which tests that the thumbnail still fits in 32 KB.
		java.util.Random random = new java.util.Random(7);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 300; y++) {
				detailed.setPixel(x, y, random.nextInt() | Color.BLACK);
			}
		}
		android.widget.ImageView row = new android.widget.ImageView(activity);
		row.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		row.setImageBitmap(detailed);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, width, width);
		// shareWithWX is called directly with this square view instead of a list row.
		activity.shareWithWX(item(0), 0, row);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(sent);
		assertTrue(sent.getByteArrayExtra("wx_req_thumb").length <= 32 * 1024);
	}

	@Test
	public void weChatAnswersAreShownAsToasts() {
		// Each code, passed as wx_resp_errcode to a new list activity, must toast its matching
		// string: 0 success, -2 cancel, -4 deny, and -1 the unknown text.
		int[] codes = { 0, -2, -4, -1 };
		int[] texts = { R.string.errcode_success, R.string.errcode_cancel, R.string.errcode_deny, R.string.errcode_unknown };
		for (int i = 0; i < codes.length; i++) {
			Robolectric.buildActivity(PhotoListActivity.class, new Intent().putExtra("wx_resp_errcode", codes[i])).setup();
			assertEquals(activity.getString(texts[i]), ShadowToast.getTextOfLatestToast());
		}
	}
}
