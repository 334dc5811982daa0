/*
 * Starts PhotoListActivity twice on a fresh database and checks the first-run sample photo: the
 * title bar, the sample's id, its computed width and the guide view in its row. It draws the decor
 * view into a PNG under target/ using native graphics mode. It then destroys the first activity
 * and builds a second to check that the sample is listed from the database and not stored again.
 * The database is closed afterwards so later tests start clean.
 */
package com.elnotia.favoriteplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import unnamed.DbManager;

/** Starts the app as Android does and leaves a screenshot of the first screen in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void firstStartShowsAndStoresTheSamplePhoto() throws Exception {
		ActivityController<PhotoListActivity> controller = Robolectric.buildActivity(PhotoListActivity.class).setup();
		PhotoListActivity activity = controller.get();
		assertEquals("好地方", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		Photograph sample = (Photograph) list.getAdapter().getItem(0);
		assertEquals(AppConfig.bearIdKey, sample.getPhotoId());
		float density = activity.getResources().getDisplayMetrics().density;
		// The sample's width is the screen width minus 26 dp; at density 1.0 on a 320 px wide
		// screen that is (int) (320 - 26) = 294.
		assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels - 26 * density), sample.getWidth());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pabel_guide).getVisibility());

		View root = activity.getWindow().getDecorView();
		// Drawn only after the wait for rows, so the screenshot shows the sample and not an empty
		// list.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		// mkdirs leaves an existing folder alone, so repeated runs overwrite the same PNG.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// A second start lists the stored sample from the database, without storing another.
		controller.pause().stop().destroy();
		// The first activity went through pause, stop and destroy, so this build is a full fresh
		// start on the same database.
		PhotoListActivity second = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
		assertEquals(AppConfig.bearIdKey, ((Photograph) ((ListView) second.findViewById(R.id.listview)).getAdapter().getItem(0)).getPhotoId());
		// select with every argument null reads all Photograph rows; a size of one proves the
		// second start inserted nothing.
		List<Photograph> stored = DbManager.getInstance().select(Photograph.class, null, null, null, null, null, null, null);
		assertNotNull(stored);
		assertEquals(1, stored.size());
	}

	@After
	public void closeDatabase() {
		TestSupport.closeAppDatabase();
	}
}
