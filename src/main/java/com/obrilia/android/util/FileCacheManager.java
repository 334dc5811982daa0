/*
 * Manages where URL-keyed cache files and short-lived temp files go, on external storage or in the
 * app cache directory, and keeps a running byte count for each. init must run first: it builds the
 * paths, creates the 16 numbered bucket directories on each storage, sizes both capacities from
 * free space and starts a CacheUsageWatcher thread. A URL maps to <root>/<bucket>/<md5>, so the
 * lookup, save, move and delete methods agree on a path. The save, move and delete methods adjust
 * sdcardUsage and innerUsage. The watcher reloads those counts from a .usagemeta file, writes them
 * back every 30 seconds and deletes hour-old files once a count reaches its capacity.
 */
package com.obrilia.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 处理SDCard和应用内部缓存 主要是放(某些网络请求)缓存和临时文件（包括视频/音频等大文件）存储
 */
public class FileCacheManager {
	/**
	 * Floor for the inner cache capacity: 256 MiB. init raises a smaller requested maximum to this
	 * value, then caps it by free space.
	 */
	public static final long MIN_INNER_CAPACITY = 256 * 1024 * 1024L;
	/**
	 * Floor for the external cache capacity: 2048 MiB, applied the same way as the inner floor.
	 */
	public static final long MIN_SDCARD_CAPACITY = 2048 * 1024 * 1024L;
	/**
	 * Created on first call; every field is static, so the object carries no state of its own.
	 */
	private static FileCacheManager instance = null;
	/**
	 * Both stay null until init; sdcardTempDir has no initializer either.
	 */
	private static String sdcardTempDir, sdcardCacheDir = null;
	/**
	 * Only innerCacheDir gets this initializer; innerTempDir stays null until init.
	 */
	private static String innerTempDir, innerCacheDir = Environment.getDataDirectory().getAbsolutePath();
	private static long innerCapacity = MIN_INNER_CAPACITY;
	private static long sdcardCapacity = MIN_SDCARD_CAPACITY;

	private static boolean initialized = false;
	/**
	 * Byte counts for each cache; the caller's threads and the watcher thread both change them.
	 */
	private static long sdcardUsage = 0, innerUsage = 0;
	/**
	 * Number of hash buckets (16); every path-building method takes the md5 name's hash modulo
	 * this.
	 */
	private static int subDirCount = 0x10;
	/**
	 * Set by init and cleared by unInit; its run loop exits only after initialized becomes false.
	 */
	private static Thread cleanerThread = null;
	public static String JPG_EXT = ".jpg";
	public static String AMR_EXT = ".amr";
	public static String MP4_EXT = ".mp4";

	/**
	 * The instance is unused by the other members, which are all static.
	 */
	public static FileCacheManager getInstance() {
		if (instance == null)
			instance = new FileCacheManager();
		return instance;
	}

	public static long getSdcardUsage() {
		return sdcardUsage;
	}

	public static void setSdcardUsage(long sdcardUsage) {
		FileCacheManager.sdcardUsage = sdcardUsage;
	}

	public static long getDataStorageUsage() {
		return innerUsage;
	}

	public static void setDataStorageUsage(long dataStorageUsage) {
		FileCacheManager.innerUsage = dataStorageUsage;
	}



	/**
	 * 初始化缓存，必须调用的 - 做些SD卡目录的创建等工作
	 * 
	 * @param context
	 */
	public static void init(Context context, long innerDataMaxCapacity, long sdcardMaxCapacity) {
		// Repeat calls do nothing until unInit clears the flag, so paths and capacities are fixed
		// by the first call.
		if (!initialized) {
			String pkgName = context.getPackageName();
			FileCacheManager.sdcardCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pkgName + "/cache/";
			sdcardTempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pkgName + "/.temp/";
			FileCacheManager.innerCacheDir = context.getCacheDir().getAbsolutePath() + "/" + pkgName + "/";
			// The temp directories sit beside the cache directories, not inside them, so removing
			// a cache directory leaves temp files alone.
			innerTempDir = context.getCacheDir().getAbsolutePath() + "/" + pkgName + ".temp/";

			File tf = new File(FileCacheManager.innerTempDir);
			if (!tf.exists())
				tf.mkdirs();

			File fp = new File(FileCacheManager.innerCacheDir);
			if (!fp.exists())
				fp.mkdirs();

			// Buckets 0..15 are created up front, so later writes that skip mkdirs find their
			// parent present.
			for (int i = 0; i < subDirCount; i++) {
				String subdir = FileCacheManager.innerCacheDir + String.valueOf(i);
				fp = new File(subdir);
				if (!fp.exists())
					fp.mkdirs();
			}

			if (isSDCardAvailable()) {
				tf = new File(FileCacheManager.sdcardTempDir);
				if (!tf.exists())
					tf.mkdirs();

				fp = new File(FileCacheManager.sdcardCacheDir);
				if (!fp.exists())
					fp.mkdirs();
				for (int i = 0; i < subDirCount; i++) {
					String subdir = FileCacheManager.sdcardCacheDir + String.valueOf(i);
					fp = new File(subdir);
					if (!fp.exists())
						fp.mkdirs();
				}
			}

			// Counts free bytes on the inner cache's filesystem; the long cast comes before the
			// multiply, so large volumes do not overflow int.
			StatFs stfs = new StatFs(innerCacheDir);
			long freeSpace = (long) stfs.getBlockSize() * stfs.getAvailableBlocks();
			// Above 40 MiB free, 10 MiB is held back from the capacity.
			if (freeSpace > (40 * 1024 * 1024)) {
				freeSpace -= (10 * 1024 * 1024);
			}
			// Worked case: a request of 100 MiB is raised to 256 MiB; with 200 MiB free, 10 MiB is
			// held back, leaving 190 MiB, so the capacity is 190 MiB.
			FileCacheManager.innerCapacity = Math.min(innerDataMaxCapacity <= MIN_INNER_CAPACITY ? MIN_INNER_CAPACITY : innerDataMaxCapacity, freeSpace);
			if (isSDCardAvailable()) {
				StatFs sdstfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				freeSpace = (long) sdstfs.getBlockSize() * sdstfs.getAvailableBlocks();
				if (freeSpace > (40 * 1024 * 1024)) {
					freeSpace -= (10 * 1024 * 1024);
				}
				FileCacheManager.sdcardCapacity = Math.min(sdcardMaxCapacity <= MIN_SDCARD_CAPACITY ? MIN_SDCARD_CAPACITY : sdcardMaxCapacity, freeSpace);
			}

			// initialized is set before start(), so the watcher's loop sees true on its first
			// check.
			cleanerThread = new Thread(new FileCacheManager.CacheUsageWatcher());

			initialized = true;
			cleanerThread.start();

		}
	}

	public static void unInit(Context context) {
		// This is cleared before the interrupt because the watcher swallows InterruptedException
		// and only leaves its loop once this is false. unInit must follow init, or cleanerThread
		// is null.
		initialized = false;
		cleanerThread.interrupt();
		cleanerThread = null;
	}

	public static boolean isSDCardAvailable() {
		final String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reports full only when one block or none is free, not when a byte threshold is reached.
	 */
	public static boolean isSDCardFull() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (fs.getAvailableBlocks() <= 1)
			return true;
		return false;
	}

	public static boolean isInnerStorageFull() {
		StatFs fs = new StatFs(innerCacheDir);
		if (fs.getAvailableBlocks() <= 1)
			return true;
		return false;
	}

	public static String genNewCacheFile() {
		return genTempCacheFile();
	}

	/**
	 * The name is an md5 of a random UUID placed straight in a temp directory, with no bucket;
	 * cleanTempDir deletes such files once they are 30 seconds old.
	 */
	public static String genTempCacheFile() {
		String realfile = "";
		UUID uuid = UUID.randomUUID();
		String uuidstr = uuid.toString();
		String md5url = Md5Util.md5(uuidstr);
		if (isSDCardAvailable() && !isSDCardFull()) {
			realfile = sdcardTempDir + md5url;
		} else {
			realfile = innerTempDir + md5url;
		}

		(new File(realfile)).getParentFile().mkdirs();
		return realfile;
	}

	/**
	 * Only builds the path; unlike the other path getters, it creates no directory.
	 */
	public static String genCacheFilePath(String url) {
		String md5url = Md5Util.md5(url);
		// The bucket is 0..15, matching the subdirectories init creates. The outer abs matters
		// only for Integer.MIN_VALUE, whose remainder is 0.
		int bucket = Math.abs(Math.abs(md5url.hashCode()) % subDirCount);
		md5url = String.valueOf(bucket) + File.separator + md5url;
		String realfile = "";
		if (isSDCardAvailable() && !isSDCardFull()) {
			realfile = sdcardCacheDir + md5url;
		} else {
			realfile = innerCacheDir + md5url;
		}

		return realfile;
	}

	/**
	 * Moves an existing file under the cache name for toUrl. It tries external storage first and
	 * falls back to inner storage when that rename fails. The counter for the storage that
	 * received the file grows by the source length. It returns "" when the source is missing or
	 * both renames fail.
	 */
	public static String migrateFile(String localPath, String toUrl) {
		File localFile = new File(localPath);
		if (!localFile.exists()) {
			return "";
		}

		String realfile = "";
		boolean bret = false;
		long fileLen = localFile.length();
		String md5url = Md5Util.md5(toUrl);
		int bucket = Math.abs(Math.abs(md5url.hashCode()) % subDirCount);
		md5url = String.valueOf(bucket) + File.separator + md5url;
		if (isSDCardAvailable() && !isSDCardFull()) {
			realfile = sdcardCacheDir + md5url;
			bret = FileUtil.renameFile(localPath, realfile);
			if (bret) {
				sdcardUsage += fileLen;
				return realfile;
			}
		}

		realfile = innerCacheDir + md5url;
		(new File(realfile)).getParentFile().mkdirs();
		bret = FileUtil.renameFile(localPath, realfile);
		if (bret) {
			innerUsage += fileLen;
			return realfile;
		}

		return "";
	}
	
	/**
	 * Writes data under the cache name for url, choosing the storage by the byte counters rather
	 * than by free space. External storage is used whenever it is mounted, unless it would exceed
	 * sdcardCapacity; the method then falls to inner storage and returns null if that would also
	 * overflow. Example: sdcardUsage 2047 MiB, capacity 2048 MiB, 2 MiB of data gives the inner
	 * path.
	 */
	public static String saveCacheFile(String url, byte[] data) {
		String realfile = null;
		if(url == null || data == null)
		{
			return null;
		}
		String md5url = Md5Util.md5(url);
		int bucket = Math.abs(Math.abs(md5url.hashCode()) % subDirCount);
		md5url = String.valueOf(bucket) + File.separator + md5url;
		boolean bSDCard = false;
		if (isSDCardAvailable()) {
			realfile = sdcardCacheDir + md5url;
			bSDCard = true;

			if (data.length + sdcardUsage > sdcardCapacity) // 如果空间不够了，则使用Inner小区
			{			
				bSDCard = false;
				realfile = innerCacheDir + md5url;

				if (data.length + innerUsage > innerCapacity)
					return null;
			}
		} else {
			if (data.length + innerUsage > innerCapacity) {
				return null;
			}
			realfile = innerCacheDir + md5url;
		}
		(new File(realfile)).getParentFile().mkdirs();

		boolean bret = false;
		// The bytes go to a .tmp sibling and are renamed into place afterwards, so a partial write
		// never sits at the final path.
		String realfileTemp = realfile + ".tmp";

		File file = new File(realfileTemp);
		// A leftover .tmp from an earlier write is deleted, and its size comes off the counter of
		// the storage chosen now.
		if (file.exists()) {
			long oldsize = 0;
			try {
				oldsize = FileUtil.getFileSize(file);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bSDCard)
				sdcardUsage -= oldsize;
			else
				innerUsage -= oldsize;

			file.delete();
		}

		boolean bSuccess = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			bSuccess = true;
			// The counter grows only after write and flush both succeed.
			if (bSDCard)
				sdcardUsage += data.length;
			else
				innerUsage += data.length;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The result is null when the write or the rename fails; on write failure the partial .tmp
		// is removed.
		if (bSuccess) {
			bret = FileUtil.renameFile(realfileTemp, realfile);
			if (!bret) {
				realfile = null;
			}
		} else {
			file.delete();
			realfile = null;
		}

		return realfile;
	}

	/**
	 * 获取url对应的本地文件路径
	 */
	public static String getCacheFilePathByUrl(String url) {
		// Inputs that are empty or do not start with "http" come back unchanged; for an http URL
		// the result is the cache path if the file exists, else "".
		if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
			url = getCacheFilePath(url);
			File file = new File(url);
			if (!file.exists()) {
				url = "";
			}
		}
		return url;
	}

	public static String getCacheFilePath(String url) {
		String realfile = url;
		if (url.startsWith("http")) {
			String md5url = Md5Util.md5(url);
			// Gives the same bucket as genCacheFilePath: for hash -17, -17 % 16 is -1, whose abs
			// is 1, and abs(-17) % 16 is also 1.
			md5url = String.valueOf(Math.abs(md5url.hashCode() % subDirCount)) + File.separator + md5url;
			if (isSDCardAvailable()) {
				realfile = sdcardCacheDir + md5url;
				File file = new File(realfile);
				// When the file is missing on external storage, the inner path is returned without
				// checking that it exists.
				if (!file.exists()) // 如果sdcard里不存在，尝试找找Inner里面有木有
				{
					realfile = innerCacheDir + md5url;
				}
			} else {
				realfile = innerCacheDir + md5url;
			}

			(new File(realfile)).getParentFile().mkdirs();
		}

		return realfile;
	}

	/**
	 * Uses genCacheFilePath, which picks storage by free space, so the .tmp path can differ in
	 * storage from what getCacheFilePath later finds.
	 */
	public static String getCacheFileTempPath(String url) {
		String realFile = genCacheFilePath(url);
		realFile = realFile + ".tmp";
		(new File(realFile)).getParentFile().mkdirs();
		return realFile;
	}

	public static String getCacheFileMetaPath(String url) {
		String realFile = genCacheFilePath(url);
		realFile = realFile + ".meta";
		(new File(realFile)).getParentFile().mkdirs();
		return realFile;
	}

	public static FileInputStream openCacheFile(String url) throws Exception {
		String realFile = getCacheFilePath(url);
		if (realFile == null) {
			return null;
		}
		return FileUtil.openFile(realFile);
	}

	/**
	 * 获取url内容，一般用于文本，贴图等小文件，如果是大文件会OOM
	 */
	public static byte[] getCacheFileData(String url) throws Exception {
		FileInputStream fis = openCacheFile(url);
		if (fis == null)
			throw new FileNotFoundException();
		// The whole file is read into one array, sized from available().
		int len = fis.available();
		byte[] retBytes = new byte[len];
		fis.read(retBytes);
		fis.close();
		return retBytes;
	}

	public static void deleteCacheFile(String url) {
		String md5url = Md5Util.md5(url);
		md5url = String.valueOf(Math.abs(md5url.hashCode() % subDirCount)) + File.separator + md5url;

		// With external storage mounted, copies on both storages are deleted; each counter drops
		// by the length that FileUtil.deleteFile reports.
		if (isSDCardAvailable()) {
			long flen = FileUtil.deleteFile(sdcardCacheDir + md5url);
			sdcardUsage -= flen;
			flen = FileUtil.deleteFile(innerCacheDir + md5url);
			innerUsage -= flen;
		} else {
			long flen = FileUtil.deleteFile(innerCacheDir + md5url);
			innerUsage -= flen;
		}
	}

	public static void cleanCache() {
		cleanTempDir();
		if (isSDCardAvailable()) {
			// After the directory is removed, a 0 is written to .usagemeta; the next watcher run
			// treats 0 as a signal to rescan the directory.
			FileUtil.removeDir(FileCacheManager.sdcardCacheDir);
			String usageMetaFile = FileCacheManager.sdcardCacheDir + "/.usagemeta";
			(new File(usageMetaFile)).getParentFile().mkdirs();
			FileCacheManager.sdcardUsage = 0;
			FileUtil.writeFile(usageMetaFile, String.valueOf(sdcardUsage));
		}

		FileUtil.removeDir(FileCacheManager.innerCacheDir);
		String usageMetaFile = FileCacheManager.innerCacheDir + "/.usagemeta";
		(new File(usageMetaFile)).getParentFile().mkdirs();
		FileCacheManager.innerUsage = 0;
		FileUtil.writeFile(usageMetaFile, String.valueOf(innerUsage));
	}

	public static void cleanTempDir() {
		if (isSDCardAvailable()) {
			cleanDir(FileCacheManager.sdcardTempDir);
		}
		cleanDir(FileCacheManager.innerTempDir);
	}

	/**
	 * Runs on cleanerThread. It loads the usage counts once, then every 30 seconds persists any
	 * changes and trims a cache that has reached its capacity.
	 */
	static public class CacheUsageWatcher implements Runnable {
		long lastSdcardUsage = 0;
		long lastInnerUsage = 0;

		@Override
		public void run() {
			cleanTempDir();

			// 读取或同步SD卡遍历结果
			if (isSDCardAvailable()) {
				String usageMetaFile = FileCacheManager.sdcardCacheDir + "/.usagemeta";
				// A missing, empty or unparsable meta file reads as 0, which makes this branch
				// rescan the directory instead.
				long tmpUsage = readUsage(usageMetaFile);
				if (0 == tmpUsage) {
					// The scan already holds the bytes saved since init, so it replaces the running
					// total.
					FileCacheManager.sdcardUsage = FileUtil.getFileSize(FileCacheManager.sdcardCacheDir);
					FileUtil.writeFile(usageMetaFile, String.valueOf(sdcardUsage));
				} else {
					// A stored value is added to the running count, which already includes bytes
					// saved since init.
					FileCacheManager.sdcardUsage += tmpUsage;
				}
			}

			// 读取或同步 Inner缓存结果
			String usageMetaFile = FileCacheManager.innerCacheDir + "/.usagemeta";
			long tmpUsage = readUsage(usageMetaFile);
			if (0 == tmpUsage) {
				FileCacheManager.innerUsage = FileUtil.getFileSize(FileCacheManager.innerCacheDir);
				FileUtil.writeFile(usageMetaFile, String.valueOf(innerUsage));
			} else {
				FileCacheManager.innerUsage += tmpUsage;
			}
			// These snapshots let syncUsage write the meta files only when a count has changed.
			lastSdcardUsage = FileCacheManager.sdcardUsage;
			lastInnerUsage = FileCacheManager.innerUsage;

			// Polls every 30 seconds until unInit clears initialized.
			while (initialized) {
				try {
					// 定期同步一次
					Thread.sleep(30000);
					syncUsage();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		/**
		 * Returns 0 when the file has no content or the text is not a long.
		 */
		long readUsage(String metaFilePath) {
			long usage = 0;
			String data = FileUtil.readFileContent(metaFilePath);
			if (!TextUtils.isEmpty(data)) {
				try {
					usage = Long.valueOf(data);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			return usage;
		}

		void syncUsage() {
			if (lastSdcardUsage != FileCacheManager.sdcardUsage) {
				String usageMetaFile = FileCacheManager.sdcardCacheDir + "/.usagemeta";
				FileUtil.writeFile(usageMetaFile, String.valueOf(FileCacheManager.sdcardUsage));
				lastSdcardUsage = FileCacheManager.sdcardUsage;
			}

			if (lastInnerUsage != FileCacheManager.innerUsage) {
				String usageMetaFile = FileCacheManager.innerCacheDir + "/.usagemeta";
				FileUtil.writeFile(usageMetaFile, String.valueOf(FileCacheManager.innerUsage));
				lastInnerUsage = FileCacheManager.innerUsage;
			}

			// 巨流量过期清理
			if (FileCacheManager.getDataStorageUsage() >= FileCacheManager.innerCapacity) {
				try {
					trimInnerCache();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (FileCacheManager.getSdcardUsage() >= FileCacheManager.sdcardCapacity) {
				try {
					trimSdcardCache();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		}

		/**
		 * delete cache files older than 3600s, at most about 4MB per sub directory
		 * @param dirPath
		 * @return File Size which has been deleted
		 */
		private int deleteExpiredFiles(String dirPath) {
			long nowSeconds = System.currentTimeMillis() / 1000;
			int totalDeletedSize = 0;
			File rootDir = new File(dirPath);
			File[] subDirs = rootDir.listFiles();
			if (subDirs != null) {
				for (int i = 0; i < subDirs.length; i++) {
					File subdir = subDirs[i];
					if (subdir.isDirectory()) {
						File[] subfiles = FileUtil.listFilesSortByModify(subdir.getAbsolutePath());
						if (subfiles != null) {
							int deletedFileSize = 0;
							int delMaxSize = 4 * 1024 * 1024;
							for (int j = 0; j < subfiles.length; j++) {
								long fileSeconds = subfiles[j].lastModified() / 1000;
								if (nowSeconds - fileSeconds >= 3600) {
									deletedFileSize += subfiles[j].length();
									subfiles[j].delete();
									if (deletedFileSize > delMaxSize) {
										break;
									}
								}
							}
							totalDeletedSize += deletedFileSize;
						}
					}
				}
				return totalDeletedSize;
			}
			return totalDeletedSize;
		}

		private void trimInnerCache() {
			int deletedFileSize = deleteExpiredFiles(innerCacheDir);
			innerUsage -= deletedFileSize;
		}

		private void trimSdcardCache() {
			if (isSDCardAvailable()) {
				int deletedFileSize = deleteExpiredFiles(sdcardCacheDir);
				sdcardUsage -= deletedFileSize;
			}
		}
	}

	/**
	 * Deletes direct entries of rootDir modified 30 seconds ago or earlier; File.delete removes a
	 * directory entry only if it is empty.
	 */
	static void cleanDir(String rootDir) {
		File dir = new File(rootDir);
		File[] flist = dir.listFiles();
		if (flist == null)
			return;

		long nowt = System.currentTimeMillis();
		for (int i = 0; i < flist.length; i++) {
			File tf = flist[i];

			if ((nowt - tf.lastModified()) >= 30000) // 30 seconds
			{
				tf.delete();
			}
		}
	}
}
