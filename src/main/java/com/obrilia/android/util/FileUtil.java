package com.obrilia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers for the cache and the downloader.
 */
public class FileUtil {

	/**
	 * Deletes a file and returns its length, or 0 when there was nothing to delete.
	 */
	public static long deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return 0;
		}
		File file = new File(path);
		long size = file.isFile() ? file.length() : 0;
		return file.delete() ? size : 0;
	}

	/**
	 * Moves from to to, replacing to and creating its parents; copies when a rename fails.
	 */
	public static boolean renameFile(String from, String to) {
		File src = new File(from);
		if (!src.exists()) {
			return false;
		}
		File dst = new File(to);
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		dst.delete();
		if (src.renameTo(dst)) {
			return true;
		}
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			src.delete();
			return true;
		} catch (IOException e) {
			LogUtil.w("FileUtil", e);
			return false;
		}
	}

	/**
	 * Replaces the file's content with s in UTF-8; errors are logged and swallowed.
	 */
	public static void writeFile(String path, String s) {
		try {
			FileOutputStream out = openFile4Write(path);
			if (out != null) {
				try {
					out.write(s.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			LogUtil.w("FileUtil", e);
		}
	}

	public static String readFileContent(String path) {
		return readFileContent(new File(path));
	}

	/**
	 * The whole file as UTF-8 text, or null when it can't be read.
	 */
	public static String readFileContent(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static long getFileSize(String path) {
		return getFileSize(new File(path));
	}

	/**
	 * A file's length, or the sum of all files below a directory; 0 when missing.
	 */
	public static long getFileSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * Deletes a directory with everything below it.
	 */
	public static void removeDir(String path) {
		removeAll(new File(path));
	}

	private static void removeAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				removeAll(child);
			}
		}
		file.delete();
	}

	/**
	 * The directory's entries, oldest first, or null when it is not a directory.
	 */
	public static File[] listFilesSortByModify(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
		}
		return files;
	}

	public static FileInputStream openFile(String path) throws IOException {
		File file = new File(path);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public static FileOutputStream openFile4Write(String path) throws IOException {
		return openFile4Write(path, false);
	}

	/**
	 * Opens for writing, creating the parents; null when that fails.
	 */
	public static FileOutputStream openFile4Write(String path, boolean append) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			return new FileOutputStream(file, append);
		} catch (IOException e) {
			LogUtil.w("FileUtil", e);
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
