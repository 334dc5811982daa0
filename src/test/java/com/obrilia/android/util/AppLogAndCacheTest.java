/*
 * Robolectric tests for two start-up services, run against the application that Robolectric
 * starts. One test throws a crash through the app's default uncaught exception handler, which
 * writes a file under "applog". The next initLog then sends that file to a local server and
 * removes it. The other test checks the cache usage watcher, which writes the measured usage to
 * .usagemeta and deletes a stale entry once usage is set very high.
 */
package com.obrilia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.elnotia.favoriteplace.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLogAndCacheTest {

	@Test
	public void crashLogReachesTheUploadUrlAtTheNextStart() throws Exception {
		// The upload URL below uses port 18080 on localhost. This server is started with its log
		// folder set to target/crash-logs, and the test looks for the received log there.
		HttpServer server = TestSupport.startServer("--log-dir", "target/crash-logs");
		try {
			File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "applog");
			// The handler is called directly, so no thread dies. It must leave exactly one saved
			// log in applog.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom at the photo list"));
			File[] saved = logs.listFiles();
			assertEquals(1, saved.length);

			// The next start of the app: a new application object.
			Context nextStart = new ContextWrapper(RuntimeEnvironment.getApplication()) {
				@Override
				public Context getApplicationContext() {
					// Returning the wrapper itself means the code under test gets this wrapper,
					// not the running application, as its application context.
					return this;
				}
			};
			// The window starts 1000 ms early because file timestamps can be rounded to whole
			// seconds. Files older than the window, left by earlier runs, are ignored.
			long before = System.currentTimeMillis();
			AppLog.initLog(nextStart, "http://localhost:18080/api/log/upload", true);
			// The saved crash file disappearing is the sign that the upload has finished.
			TestSupport.waitFor(() -> !saved[0].exists());
			File[] received = new File("target/crash-logs").listFiles(f -> f.lastModified() >= before - 1000);
			boolean found = false;
			for (File f : received) {
				// Every file in the window is searched, since more than one may have arrived.
				found |= new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("boom at the photo list");
			}
			assertTrue(found);
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void usageWatcherSavesAndTrimsUsage() throws Exception {
		// The cache directory of the app that first started in this process.
		String cacheDir = new File(FileCacheManager.getCacheFilePath("http://nothing/")).getParentFile().getParent() + "/";
		File usageMeta = new File(cacheDir + "/.usagemeta");
		// Started with the app, the watcher measures the cache and saves the figure.
		TestSupport.waitFor(usageMeta::exists);

		File old = new File(cacheDir + "3/old-entry");
		Files.write(old.toPath(), new byte[1000]);
		// The entry is dated two hours back so that the trim treats it as stale.
		old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		FileCacheManager.CacheUsageWatcher watcher = new FileCacheManager.CacheUsageWatcher();
		// Setting usage far above any real size makes syncUsage trim. The saved figure is the
		// value before the trim, Long.MAX_VALUE / 2. Usage then drops by exactly the 1000 bytes of
		// the deleted entry.
		FileCacheManager.setDataStorageUsage(Long.MAX_VALUE / 2);
		watcher.syncUsage();
		assertFalse(old.exists());
		assertEquals(String.valueOf(Long.MAX_VALUE / 2), FileUtil.readFileContent(usageMeta));
		assertEquals(Long.MAX_VALUE / 2 - 1000, FileCacheManager.getDataStorageUsage());

		// No url maps to no cache file.
		assertNull(FileCacheManager.getCacheFilePathByUrl(null));
	}
}
