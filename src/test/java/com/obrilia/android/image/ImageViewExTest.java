/*
 * Checks how ImageViewEx loads pictures from a file path and over HTTP, and when its shared
 * ImageCache gives bitmaps back. Each picture is a 40 by 30 PNG filled with one colour, so the
 * colour of one pixel shows which picture a view holds. Loads finish off the test thread, so tests
 * wait until the view's drawable is a BitmapDrawable. freeUnused then sweeps the cache, and
 * isRecycled shows whether a bitmap was still held by a view.
 */
package com.obrilia.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.elnotia.favoriteplace.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes compress and getPixel work on real pixel data, which the colour
 * checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewExTest {

	/**
	 * PNG keeps every pixel, so pixel (5, 5) decodes back to exactly the colour it was filled
	 * with.
	 */
	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Returns null while a ColorDrawable placeholder, or nothing at all, is shown.
	 */
	private static Bitmap shown(ImageViewEx view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void loadsALocalFileIntoTheMemoryCache() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(Color.RED));
		}
		ImageViewEx view = new ImageViewEx(RuntimeEnvironment.getApplication());
		view.loadImage(file.getPath());
		TestSupport.waitFor(() -> shown(view) != null);
		assertEquals(Color.RED, shown(view).getPixel(5, 5));
		// The cache key is the file path exactly as it was passed to loadImage.
		assertNotNull(ImageViewEx.ImageCache.getInstance().get(file.getPath()));

		// A second view gets the cached bitmap at once, with no load.
		ImageViewEx again = new ImageViewEx(RuntimeEnvironment.getApplication());
		again.loadImage(file.getPath());
		// Same instance, and shown straight after loadImage with no wait.
		assertTrue(shown(again) == shown(view));
	}

	/**
	 * Rewrites the file on each call, so the same name and colour can be loaded again after a
	 * sweep.
	 */
	private static String file(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(color));
		}
		return file.getPath();
	}

	/** Frees every cached bitmap that no view holds any more. */
	private static void freeUnused() {
		ImageViewEx.ImageCache.getInstance().recycleMemory(Integer.MAX_VALUE);
	}

	@Test
	public void aViewGivesBackItsCachedImageWhenItShowsAnother() throws Exception {
		ImageViewEx view = new ImageViewEx(RuntimeEnvironment.getApplication());
		ColorDrawable placeholder = new ColorDrawable(Color.GRAY);
		view.loadImage(file("a.png", Color.RED));
		TestSupport.waitFor(() -> shown(view) != null);
		Bitmap first = shown(view);
		// An empty path with a placeholder replaces the bitmap, so no view holds the first one any
		// more and the sweep recycles it.
		view.loadImage("", placeholder);
		freeUnused();
		assertTrue(first.isRecycled());

		view.loadImage(file("a.png", Color.RED));
		TestSupport.waitFor(() -> shown(view) != null);
		Bitmap second = shown(view);
		// Switching to another file gives the old bitmap back at once. The sweep runs before the
		// new load has finished.
		view.loadImage(file("b.png", Color.GREEN), placeholder);
		freeUnused();
		assertTrue(second.isRecycled());
		TestSupport.waitFor(() -> shown(view) != null);

		// A load that replaces a running one still gives back the image on show.
		Bitmap third = shown(view);
		// The c.png load is replaced by d.png before it can show. Yellow proves d.png wins, and
		// the earlier b.png bitmap is still given back.
		view.loadImage(file("c.png", Color.BLUE));
		view.loadImage(file("d.png", Color.YELLOW));
		TestSupport.waitFor(() -> shown(view) != third);
		assertEquals(Color.YELLOW, shown(view).getPixel(5, 5));
		freeUnused();
		assertTrue(third.isRecycled());
	}

	@Test
	public void loadsAnHttpImage() throws Exception {
		byte[] body = png(Color.BLUE);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
			// Nothing is cached for this URL yet, so the picture has to come from the server.
			assertNull(ImageViewEx.ImageCache.getInstance().get(url));
			ImageViewEx view = new ImageViewEx(RuntimeEnvironment.getApplication());
			view.loadImage(url);
			TestSupport.waitFor(() -> shown(view) != null);
			assertEquals(Color.BLUE, shown(view).getPixel(5, 5));
			// The view's tag is set to the URL it loaded.
			assertEquals(url, view.getTag());

			// Loaded without the cache, the same picture leaves the cached copy alone on a reset.
			ImageViewEx uncached = new ImageViewEx(RuntimeEnvironment.getApplication());
			// A bitmap loaded without the cache is separate from the cached one. Clearing this
			// view and sweeping must not recycle the bitmap the first view shows.
			uncached.loadImageNoCache(url);
			TestSupport.waitFor(() -> shown(uncached) != null);
			uncached.setImageDrawable(null);
			freeUnused();
			assertFalse(shown(view).isRecycled());

			// A carriage return is taken out of the address that is fetched.
			ImageViewEx cut = new ImageViewEx(RuntimeEnvironment.getApplication());
			// With the carriage return taken out, the path fetched is /img.png, which the server's
			// context serves.
			cut.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/i\rmg.png");
			TestSupport.waitFor(() -> shown(cut) != null);
			assertEquals(Color.BLUE, shown(cut).getPixel(5, 5));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
