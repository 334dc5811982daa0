/*
 * Launches the gallery, camera and crop activities through startActivityForResult and picks where
 * camera photos are saved. While the SD card is not full, StoragePaths supplies the file path.
 * Otherwise a random .jpg name goes under the first DCIM subfolder that chooseCameraPath finds,
 * and that folder is cached in a static field. The caller keeps the path returned by
 * startCameraActivityForResult to read the photo in onActivityResult, and may pass it to
 * startCropActivityForResult.
 */
package com.obrilia.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

public class CameraAlbumUtil {

	public static final int REQUEST_CODE_ALBUM = 240;
	public static final int REQUEST_CODE_CAMERA = 241;
	public static final int REQUEST_CODE_CROP = 242;
	public static final String IMAGE_TYPE = "image/*";

	/**
	 * ctx must be an Activity or the cast throws ClassCastException. There is no storage check or
	 * ActivityNotFoundException handling, unlike startAlbumActivity.
	 */
	public static void chooseAlbum(Context ctx, int requestCode) {
		Activity activity = (Activity) ctx;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType(IMAGE_TYPE);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Candidate DCIM roots, tried in array order by chooseCameraPath; each ends in a slash.
	 */
	public static final String[] DCIM_PATHS = new String[] {
			"/data/media/DCIM/", 
			"/data/sdcard/DCIM/", 
			"/sdcard/DCIM/", 
			"/mnt/sdcard/DCIM/" 
			};
	
	/**
	 * Shared by all callers and set only when a scan succeeds, so an empty result leads to a fresh
	 * scan next time.
	 */
	public static String cachedCameraPath = null;
	
	public static String chooseCameraPath()
	{		
		String path = cachedCameraPath;
		if(!TextUtils.isEmpty(path))
			return path;
		
		for(int i=0;i<DCIM_PATHS.length;i++) //按列表顺序检查
		{
			String dcimPath = DCIM_PATHS[i];
			File f = new File(dcimPath);
			if(!f.exists())
				continue;
			
			String [] directoryList = f.list();
			if(directoryList == null)
				continue;
			for(String item:directoryList)
			{
				// Roots already end in "/", so "/sdcard/DCIM/" with entry "Camera" gives
				// "/sdcard/DCIM//Camera".
				path = dcimPath + "/" + item;
				File itemFile = new File(path);
				if(itemFile.exists())
				{
					cachedCameraPath = path;
					return path;
				}
			}
		}
		
		// Reached when no root exists, or none can be listed or has entries.
		return "";
	}
	
	public static String genTakeCameraImagePath(Context ctx) {

		String path = "";
		if (!StoragePaths.isSDCardFull()) {

			path = StoragePaths.genNewFilePath(".jpg");

		} else {
			// 生成一个预设的图片路径
			path = chooseCameraPath();
			path += "/";
			path += UUID.randomUUID();
			path += ".jpg";
		}

		return path;
	}

	public static boolean isCameraSupport(Context ctx) {
		String path;
		boolean isCameraSupported;

		// A card that is not full always counts as supported. A full one needs the system camera
		// package and a DCIM subfolder.
		if (!StoragePaths.isSDCardFull()) {

			isCameraSupported = true;

		} else {

			// 先判断camera是否存在
			PackageInfo info = null;
			// getPackageInfo throws when the package is absent; the catch leaves info null, which
			// reports no camera.
			try {
				info = ctx.getPackageManager().getPackageInfo(
						"com.android.camera", 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (info == null) {

				isCameraSupported = false;

			} else {

				path = chooseCameraPath();

				if (TextUtils.isEmpty(path))
					isCameraSupported = false;
				else
					isCameraSupported = true;
			}
		}

		return isCameraSupported;
	}

	public static String startCameraActivityForResult(Activity activity,
			int requestCode) {

		String path = "";

		// Without mounted external storage, a toast asks for an SD card and "" is returned with no
		// activity started.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(activity, "请插入sdcard", Toast.LENGTH_SHORT).show();
		} else {

			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			if (!StoragePaths.isSDCardFull()) {

				path = StoragePaths.genNewFilePath(".jpg");

			} else {
				// Only the system camera package is targeted here, the same package
				// isCameraSupport checks for.
				cameraIntent.setPackage("com.android.camera");
				// 生成一个预设的图片路径
				path = chooseCameraPath();
				path += "/";
				path += UUID.randomUUID();
				path += ".jpg";
			}

			// EXTRA_OUTPUT asks the camera app to write the photo to path, where the caller later
			// reads it.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					path)));
			activity.startActivityForResult(cameraIntent, requestCode);
		}

		return path;
	}

	public static void startAlbumActivity(
			Activity context, int albumRequestCode) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				Intent albumIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				albumIntent.putExtra("return-data", true);
				albumIntent.setType(IMAGE_TYPE);
				context.startActivityForResult(albumIntent,
						albumRequestCode);
			} catch (ActivityNotFoundException e) {
				// Shown when no app handles ACTION_GET_CONTENT for images.
				Toast.makeText(context, "没有可用的相册软件", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "请插入sdcard", Toast.LENGTH_SHORT).show();
		}

	}

	public static void chooseAlbumCrop(Activity context, int aspectX,
			int aspectY, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType(IMAGE_TYPE);
		// These extras ask the picker to crop to the aspectX:aspectY ratio and scale to outputX by
		// outputY.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("mScale", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		context.startActivityForResult(intent, requestCode);

	}

	public static void startCropActivityForResult(Activity context,
			int aspectX, int aspectY, int outputX, int outputY,
			int cropRequestCode, String imagePath) {

		// A null path starts nothing and gives no feedback.
		if (imagePath != null)
		{
			File picture = new File(imagePath);
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(Uri.fromFile(picture), IMAGE_TYPE);
			cropIntent.putExtra("crop", "true");// 在开启的Activity中显示的View可以设置裁剪
			cropIntent.putExtra("aspectX", aspectX);
			cropIntent.putExtra("aspectY", aspectY);
			
			cropIntent.putExtra("mScale", false);
			cropIntent.putExtra("outputX", outputX);
			cropIntent.putExtra("outputY", outputY);
			cropIntent.putExtra("noFaceDetection", true);
			cropIntent.putExtra("return-data", true);
			
			context.startActivityForResult(cropIntent, cropRequestCode);
		}
	}

}
