package com.obrilia.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import com.obrilia.android.util.LogUtil;
import com.obrilia.android.util.StoragePaths;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap decoding and sizing helpers.
 */
public class ImageUtil {

	/**
	 * Decodes the file subsampled by the smallest power of two that fits maxWidth x maxHeight (a
	 * limit of 0 or less is no limit); null for a missing or bad file or when memory runs out.
	 */
	public static Bitmap fileToBitmapThumb(String path, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		while ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Row bytes times height, so it stays the same after the bitmap is recycled.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static void initLayout(Bitmap bitmap, ViewGroup layout, int maxWidth) {
		if (bitmap != null) {
			initLayout(bitmap.getWidth(), bitmap.getHeight(), layout, maxWidth);
		}
	}

	/**
	 * Sizes the layout to the image, at most maxWidth wide, keeping its aspect.
	 */
	public static void initLayout(int width, int height, ViewGroup layout, int maxWidth) {
		sizeLayout(layout, Math.min(width, maxWidth), width, height);
	}

	public static void initLayoutDetail(Bitmap bitmap, ViewGroup layout, int maxWidth) {
		if (bitmap != null) {
			initLayoutDetail(bitmap.getWidth(), bitmap.getHeight(), layout, maxWidth);
		}
	}

	/**
	 * Sizes the layout to maxWidth wide, keeping the image's aspect.
	 */
	public static void initLayoutDetail(int width, int height, ViewGroup layout, int maxWidth) {
		sizeLayout(layout, maxWidth, width, height);
	}

	private static void sizeLayout(ViewGroup layout, int targetWidth, int width, int height) {
		if (layout == null || width <= 0 || height <= 0 || layout.getLayoutParams() == null) {
			return;
		}
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.width = targetWidth;
		params.height = height * targetWidth / width;
		layout.setLayoutParams(params);
	}

	/**
	 * Decodes the whole file, halving the size again each time memory runs out.
	 */
	public static Bitmap decodeFile(String path) throws Exception {
		for (int sample = 1;; sample *= 2) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap == null) {
					throw new Exception("cannot decode " + path);
				}
				return bitmap;
			} catch (OutOfMemoryError e) {
				if (sample >= 64) {
					throw new Exception("out of memory decoding " + path);
				}
			}
		}
	}

	/**
	 * Decodes the bytes; throws when they are no image, never returns null.
	 */
	public static Bitmap decodeBytes(byte[] data) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new Exception("cannot decode image bytes");
		}
		return bitmap;
	}

	public static Bitmap compressFileToBitmapThumb(String path, int maxWidth, int maxHeight) {
		return fileToBitmapThumb(path, maxWidth, maxHeight);
	}

	/**
	 * Reads the image behind uri, subsampled to fit maxWidth x maxHeight, and writes it as a new
	 * JPEG file; returns its path, or null on failure.
	 */
	public static String thumbnailCompress2File(Context context, Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (bitmap == null) {
				return null;
			}
			String path = StoragePaths.genNewFilePath(".jpg");
			FileOutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
			return path;
		} catch (Throwable e) {
			LogUtil.w("ImageUtil", e);
			return null;
		}
	}
}
