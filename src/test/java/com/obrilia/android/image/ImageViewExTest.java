package com.obrilia.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewExTest {

	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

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
		assertNotNull(ImageViewEx.ImageCache.Instance().get(file.getPath()));

		// A second view gets the cached bitmap at once, with no load.
		ImageViewEx again = new ImageViewEx(RuntimeEnvironment.getApplication());
		again.loadImage(file.getPath());
		assertTrue(shown(again) == shown(view));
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
			assertNull(ImageViewEx.ImageCache.Instance().get(url));
			ImageViewEx view = new ImageViewEx(RuntimeEnvironment.getApplication());
			view.loadImage(url);
			TestSupport.waitFor(() -> shown(view) != null);
			assertEquals(Color.BLUE, shown(view).getPixel(5, 5));
			assertEquals(url, view.getTag());
		} finally {
			server.stop(0);
		}
	}
}
