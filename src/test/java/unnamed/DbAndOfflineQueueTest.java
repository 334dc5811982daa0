/*
 * Robolectric tests for DbManager and the OfflineTaskManager singleton. For the database, the
 * tests store, list, update and delete Photograph rows, then reopen the file at a higher version.
 * For the queue, they check in-order running, holding tasks while the network type is 0, merging
 * an update into a queued task, retries before a task is given up, and tasks kept in a database
 * across recycle and init. RecordingTask writes what happens into the static lists and counter
 * shared by all tests. @After recycles the queue, clears the lists and sets the network back to 1,
 * so each test starts online with an empty queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.elnotia.favoriteplace.TestSupport;
import com.elnotia.favoriteplace.model.Photograph;
import com.obrilia.android.core.AppEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAndOfflineQueueTest {
	/**
	 * This is a synchronized list because run() may be called off the test thread while the test
	 * reads it.
	 */
	static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	static final AtomicInteger attempts = new AtomicInteger();
	/** The attempt count each time a task is told it was given up. */
	static final List<Integer> failedAfter = Collections.synchronizedList(new ArrayList<Integer>());

	/** A task that logs "id:data" when it runs; data "fail" always fails. */
	public static class RecordingTask implements OfflineTask {
		/**
		 * The id stays empty until parseFromData fills it or a test copies in the id that
		 * addOffTask returned.
		 */
		String id = "";
		String data;

		/**
		 * The constructor is public and takes no arguments. This is so that tasks read back from
		 * tasks.db, as in storedTasksRunAfterARestart, can be built before parseFromData sets
		 * their id and data.
		 */
		public RecordingTask() {
		}

		RecordingTask(String data) {
			this.data = data;
		}

		@Override
		public int getOpType() {
			return 0;
		}

		@Override
		public String getTaskId() {
			return id;
		}

		@Override
		public boolean run() {
			attempts.incrementAndGet();
			if (data.equals("fail")) {
				return false;
			}
			ran.add(data);
			return true;
		}

		@Override
		public String getOpData() {
			return data;
		}

		@Override
		public String mergeOp(String newData) {
			// A queued "x" merged with an update "y" becomes "x+y", which then runs once as a
			// single task.
			data = data + "+" + newData;
			return data;
		}

		@Override
		public void parseFromData(String taskId, String taskData) {
			id = taskId;
			data = taskData;
		}

		@Override
		public int getRetryCount() {
			// The failing-task test expects two run() calls and then syncFailed. So this value
			// counts all tries, not extra ones after the first.
			return 2;
		}

		@Override
		public void syncFailed() {
			// This records the attempt count at the moment the task is given up: 2 for the failing
			// task.
			failedAfter.add(attempts.get());
		}

		@Override
		public boolean isDelayRunAndContinue() {
			return false;
		}
	}

	@After
	public void stopQueue() {
		// Recycling first stops queued work before the recorders are cleared, so a late run cannot
		// leak into the next test.
		OfflineTaskManager.getInstance().recycle();
		ran.clear();
		failedAfter.clear();
		setNetwork(1);
	}

	private static void setNetwork(int type) {
		// In these tests, 0 means no network and the queue holds tasks; 1 means online and queued
		// tasks run.
		AppEnvironment.getInstance().commuTypeChange(type);
	}

	private static Photograph photo(String id, long time) {
		Photograph p = new Photograph();
		p.setPhotoId(id);
		p.setEditTime(time);
		p.setGpsLocation("30.265899,120.160303");
		return p;
	}

	@Test
	public void photosAreStoredListedNewestFirstUpdatedDeletedAndKept() throws Exception {
		DbManager db = DbManager.newInstance();
		List<Class<?>> models = Arrays.<Class<?>>asList(Photograph.class);
		// Opened at version 0 on an empty table, select returns null, not an empty list.
		assertTrue(db.initDataBase(RuntimeEnvironment.getApplication(), "photos.db", 0, models));
		assertNull(db.select(Photograph.class, null, null, null, null, null, "_id desc", null));

		Photograph first = photo("p1", 1000);
		Photograph second = photo("p2", 2000);
		// The address list must come back equal, non-ASCII text included.
		second.setPhotoAddressArray(Arrays.asList("北山街", "杭州市，中国"));
		assertTrue(db.insert(Photograph.class, first) > 0);
		assertTrue(db.insert(Photograph.class, second) > 0);

		// p2 was inserted after p1, so it has the larger _id and "_id desc" lists it first.
		List<Photograph> listed = db.select(Photograph.class, null, null, null, null, null, "_id desc", null);
		assertEquals("p2", listed.get(0).getPhotoId());
		assertEquals(Arrays.asList("北山街", "杭州市，中国"), listed.get(0).getPhotoAddressArray());
		assertEquals(1000, listed.get(1).getEditTime());

		first.setPhotoTitle("西湖");
		AtomicReference<List<Photograph>> updated = new AtomicReference<>();
		// update and delete report through callbacks rather than return values, so the test waits
		// until both callbacks have fired.
		db.update(Photograph.class, first, new UpdateCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T extends BaseModel> void onPostExecute(OptionType type, Class<T> c, List<T> success, List<T> fail) {
				updated.set((List<Photograph>) success);
			}
		});
		AtomicInteger deleted = new AtomicInteger(-1);
		db.delete(Photograph.class, "photo_id = ?", new String[] { "p2" }, new DeleteCallback() {
			@Override
			public <T extends BaseModel> void onDeleteCallback(Class<T> c, int result) {
				deleted.set(result);
			}
		});
		TestSupport.waitFor(() -> updated.get() != null && deleted.get() >= 0);
		// The callback hands back the very object that was passed to update.
		assertSame(first, updated.get().get(0));
		// The result is the number of rows deleted: one, for p2.
		assertEquals(1, deleted.get());

		db.recycle();
		assertFalse(db.isInited());
		// After reopening at version 2, only p1 is left and it carries the new title. This shows
		// that both the update and the delete reached the file.
		DbManager reopened = DbManager.newInstance();
		assertTrue(reopened.initDataBase(RuntimeEnvironment.getApplication(), "photos.db", 2, models));
		listed = reopened.select(Photograph.class, null, null, null, null, null, "_id desc", null);
		assertEquals(1, listed.size());
		assertEquals("西湖", listed.get(0).getPhotoTitle());
	}

	@Test
	public void queueRunsTasksInOrderWhileOnline() throws Exception {
		// POLICY_MEMORY takes no database name and keeps tasks only in memory.
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_MEMORY, null);
		for (String d : new String[] { "a", "b", "c" }) {
			OfflineTaskManager.getInstance().addOffTask(new RecordingTask(d));
		}
		// The network is online here (type 1), so the tasks run at once, in the order they were
		// added.
		TestSupport.waitFor(() -> ran.size() == 3);
		assertEquals(Arrays.asList("a", "b", "c"), ran);
	}

	@Test
	public void queueWaitsOfflineMergesUpdatesAndRunsWhenTheNetworkReturns() throws Exception {
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_MEMORY, null);
		setNetwork(0);
		TestSupport.waitFor(() -> true);
		RecordingTask task = new RecordingTask("x");
		// addOffTask returns the task's id. Giving the update the same id makes updateOffTask
		// merge "y" into the queued "x" instead of queueing a new task.
		task.id = OfflineTaskManager.getInstance().addOffTask(task);
		RecordingTask update = new RecordingTask("y");
		update.id = task.id;
		OfflineTaskManager.getInstance().updateOffTask(update);
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("z"));
		// The tasks stay unrun for 300 ms of real time because the queue holds them while the
		// network type is 0.
		Thread.sleep(300);
		assertTrue(ran.isEmpty());

		setNetwork(1);
		TestSupport.waitFor(() -> ran.size() == 2);
		assertEquals(Arrays.asList("x+y", "z"), ran);
	}

	@Test
	public void failingTaskIsRetriedWithBackoffThenGivenUpAndTold() throws Exception {
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_MEMORY, null);
		attempts.set(0);
		// SystemClock under Robolectric only moves forward through idleFor. The check that at
		// least 2000 ms passed shows the retry delay runs on the main looper's clock.
		long start = SystemClock.uptimeMillis();
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("fail"));
		TestSupport.waitFor(() -> attempts.get() == 1);
		// Added while the retry waits, it runs only after the failing task is given up.
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("next"));
		// The attempt count is still 1 after 300 ms of real time, because the retry waits on the
		// paused looper. "next" waits behind it, since the queue runs tasks strictly in order.
		Thread.sleep(300);
		assertEquals(1, attempts.get());
		assertTrue("not told while still retried", failedAfter.isEmpty());
		// Each pass moves the fake clock on 100 ms, up to 10 s in all, and runs main-looper work
		// that is due. The short sleep gives the worker thread time to act.
		for (int i = 0; i < 100 && ran.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("next"), ran);
		assertEquals("two tries of the failing task, then the next one", 3, attempts.get());
		// syncFailed is called once, after the second try, so it records 2. "next" then makes the
		// third run() call.
		assertEquals("told once, after its last try", Arrays.asList(2), failedAfter);
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
	}

	@Test
	public void storedTasksRunAfterARestart() throws Exception {
		// POLICY_DATABASE keeps every queued task as a row in tasks.db.
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_DATABASE, "tasks.db");
		setNetwork(0);
		TestSupport.waitFor(() -> true);
		// The network is offline, so none of these runs. The first task's id is kept so it can be
		// deleted after the restart.
		String deleted = OfflineTaskManager.getInstance().addOffTask(new RecordingTask("saved-0"));
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("saved-1"));
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("saved-2"));
		// Recycling stops the queue while its rows stay in tasks.db.
		OfflineTaskManager.getInstance().recycle();

		// A stored task deleted after the restart does not run.
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_DATABASE, "tasks.db");
		// This deletes saved-0 after init has read it back but before the network returns, so only
		// saved-1 and saved-2 run.
		OfflineTaskManager.getInstance().delOffTask(deleted);
		setNetwork(1);
		TestSupport.waitFor(() -> ran.size() == 2);
		assertEquals(Arrays.asList("saved-1", "saved-2"), ran);

		// Stored tasks run at a start that finds the network already up.
		setNetwork(0);
		TestSupport.waitFor(() -> true);
		OfflineTaskManager.getInstance().addOffTask(new RecordingTask("saved-3"));
		OfflineTaskManager.getInstance().recycle();
		setNetwork(1);
		// The network is already up before init, so init itself must start the stored saved-3.
		OfflineTaskManager.getInstance().init(OfflineTaskManager.POLICY_DATABASE, "tasks.db");
		TestSupport.waitFor(() -> ran.size() == 3);
		assertEquals("saved-3", ran.get(2));

		// Finished tasks leave no rows behind.
		OfflineTaskManager.getInstance().recycle();
		DbManager db = DbManager.newInstance();
		// initDataBase is retried until it succeeds on the file the queue used. A select returning
		// null then means no task rows are left.
		TestSupport.waitFor(() -> db.initDataBase(RuntimeEnvironment.getApplication(), "tasks.db", 1,
				Arrays.<Class<?>>asList(OfflineTaskData.class)));
		assertNull(db.select(OfflineTaskData.class, null, null, null, null, null, null, null));
	}
}
