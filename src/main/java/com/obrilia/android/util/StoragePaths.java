/*
 * Resolves paths for long-lived data files under app-named "data/" directories on external storage
 * and in the app files directory, each with 16 numbered bucket directories and a .nomedia marker.
 * init must run before genNewFilePath or isInnerStorageFull, since both need the paths it sets.
 * genNewFilePath names a random file in a bucket, preferring external storage, then inner storage,
 * and returning an external path when both are full.
 */
package com.obrilia.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class StoragePaths {
	private static String sdcardCacheDir = null;
	private static String innerCacheDir = null;

	private static boolean initialized = false;
	private static int subDirCount = 0x10;

	public static boolean isSDCardAvailable() {
		final String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * An unmounted card also counts as full, so callers fall through to inner storage.
	 */
	public static boolean isSDCardFull() {
		if (isSDCardAvailable()) {
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (fs.getAvailableBlocks() > 1)
				return false;
		}
		return true;
	}

	public static boolean isInnerStorageFull() {
		StatFs fs = new StatFs(innerCacheDir);
		// Inner storage counts as full at 64 MiB free or less, measured in bytes rather than
		// blocks.
		if ((long) fs.getAvailableBlocks() * fs.getBlockSize() <= 64 * 1024 * 1024)
			return true;
		return false;
	}

	/**
	 * 初始化存储目录，必须调用的 - 做些SD卡目录的创建等工作
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// Only the first call has effect until the process restarts; nothing here resets the flag.
		if (!initialized) {
			String pkgName = context.getPackageName();
			StoragePaths.sdcardCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pkgName + "/data/";
			StoragePaths.innerCacheDir = context.getFilesDir().getAbsolutePath() + "/" + pkgName + "/data/";

			File fp = new File(StoragePaths.innerCacheDir);
			if (!fp.exists())
				fp.mkdirs();
			
			// The .nomedia file sits in the data root beside the bucket directories.
			File nomediaFile = new File(StoragePaths.innerCacheDir+".nomedia");
			if( !nomediaFile.exists()){
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < subDirCount; i++) {
				String subdir = StoragePaths.innerCacheDir + String.valueOf(i);
				fp = new File(subdir);
				if (!fp.exists())
					fp.mkdirs();
			}

			if (isSDCardAvailable()) {
				fp = new File(StoragePaths.sdcardCacheDir);
				if (!fp.exists())
					fp.mkdirs();
				File sdcardNomediaFile = new File(StoragePaths.sdcardCacheDir+".nomedia");
				if( !sdcardNomediaFile.exists()){
					try {
						sdcardNomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				for (int i = 0; i < subDirCount; i++) {
					String subdir = StoragePaths.sdcardCacheDir + String.valueOf(i);
					fp = new File(subdir);
					if (!fp.exists())
						fp.mkdirs();
				}
			}
			initialized = true;
		}
	}


	public static String genNewFilePath() {

		return genNewFilePath("");
	}

	/**
	 * An empty or null postfix appends nothing; a postfix such as ".jpg" is added after the md5
	 * name.
	 */
	public static String genNewFilePath(String postfix) {
		String realfile = "";
		UUID uuid = UUID.randomUUID();
		String uuidstr = uuid.toString();
		String md5url = Md5Util.md5(uuidstr);
		// The bucket is 0..15, matching the subdirectories made in init.
		md5url = String.valueOf(Math.abs(md5url.hashCode()) % subDirCount) + File.separator + md5url;
		// When external storage is full or missing and inner storage is also full, the external
		// path is returned anyway.
		if (!isSDCardFull()) {
			realfile = sdcardCacheDir + md5url;
		} else if( !isInnerStorageFull()){
			realfile = innerCacheDir + md5url;
		} else{
			realfile = sdcardCacheDir + md5url;
		}

		if( !TextUtils.isEmpty(postfix)){
			realfile = realfile + postfix;
		}
		
		try {
			File file = new File(realfile);
			// The parent is the bucket directory, created here in case init did not make it on
			// this storage.
			File parentDir = new File(file.getParent());
			parentDir.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return realfile;
	}

	public static String getSdcardRootPath() {
		return sdcardCacheDir;
	}
}
