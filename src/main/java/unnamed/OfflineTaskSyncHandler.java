/*
 * Runs queued offline tasks one at a time on its looper's thread, and stores them through a
 * DbManager when loadFromDB has supplied one. addNewTask, updateTask and delTask share taskQueue,
 * taskIndex and retryPending with runNextTask under this object's lock. Each MSG_RUN_NEXT_TASK
 * runs the first queued task that is not asking to wait. Success or giving up removes its row and
 * moves on at once; a failure puts the task back in place with an exponential delay. While
 * commType is 0, runs are deferred in 30 s polls, and a comm-type broadcast restarts them.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.obrilia.android.core.AppEnvironment;
import com.obrilia.android.util.BroadcastActions;
import com.obrilia.android.util.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class OfflineTaskSyncHandler extends Handler {

	private boolean recycled = false;

	/**
	 * Tasks in run order. New entries go to the end, and a failed task returns to the position it
	 * was taken from.
	 */
	private LinkedList<OfflineTaskData> taskQueue;
	/**
	 * The same entries, keyed by the string form of their id. Every entry in taskQueue is also
	 * indexed here, which lets updateTask and the retry path find a queued copy to merge into.
	 */
	private HashMap<String, OfflineTaskData> taskIndex;

	private int retryCount = 0;
	/**
	 * True while a delayed run is already scheduled, either a retry or an offline poll. While it
	 * is set, addNewTask and updateTask post no extra immediate run.
	 */
	private boolean retryPending = false;

	private DbManager dbManager;

	/**
	 * Supplies ids when there is no database. It starts at 0, so the first id is 1.
	 */
	private AtomicLong sequence;

	/**
	 * Number of delay-flagged tasks ahead of the task being run; it becomes the task's position if
	 * the task is put back.
	 */
	private int insertIndex = 0;

	private TaskFactory taskFactory;

	private CommTypeReceiver commTypeReceiver;

	public OfflineTaskSyncHandler(Looper looper, TaskFactory factory) {
		super(looper);
		taskQueue = new LinkedList<OfflineTaskData>();
		taskIndex = new HashMap<String, OfflineTaskData>();

		taskFactory = factory;

		sequence = new AtomicLong();

		commTypeReceiver = new CommTypeReceiver();
		IntentFilter filter = new IntentFilter (BroadcastActions.ACTION_COMM_TYPE_CHANGED);
		LocalBroadcastManager.getInstance (AppEnvironment.getContext()).registerReceiver(commTypeReceiver, filter);
		
		// This starting value lets handleMessage decide before the first comm-type broadcast
		// arrives.
		commType = AppEnvironment.getCommType();
	}
	
	public void recycle(){
		// Set first, so any message still waiting in the looper returns at once in handleMessage.
		recycled = true;
		LocalBroadcastManager.getInstance(AppEnvironment.getContext()).unregisterReceiver(commTypeReceiver);
		closeDbManager();
	}
	
	class CommTypeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A run is queued only when leaving commType 0; the new value is read after this
			// check. It takes the place of the waiting 30 s poll, so one chain of runs remains.
			if(commType == 0)
			{
				removeMessages(MSG_RUN_NEXT_TASK);
				sendEmptyMessage(MSG_RUN_NEXT_TASK);
			}
			
			commType = AppEnvironment.getCommType();
		}
	}

	
	void closeDbManager() {
		try {
			dbManager.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		dbManager = null;
	}

	/**
	 * Loaded rows are queued and indexed, and a run starts; if select throws, the queue stays as it
	 * was.
	 */
	public void loadFromDB(DbManager dbManager) {
		this.dbManager = dbManager;

		List<OfflineTaskData> storedTasks = null;

		try {
			storedTasks = dbManager.select(OfflineTaskData.class, null, null, null,
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(storedTasks!=null)
		{
			taskQueue.addAll(storedTasks);
			for (OfflineTaskData taskData: taskQueue) {
				// Each stored task is rebuilt through the factory from its class name, its id as a
				// string and its saved data.
				OfflineTask task = taskFactory.makeTask(taskData.getTaskname(),
						String.valueOf(taskData.getTaskId()),taskData.getData());

				taskData.setTask(task);
				taskIndex.put(String.valueOf(taskData.getTaskId()), taskData);
			}
			if (!storedTasks.isEmpty()) {
				sendEmptyMessage(MSG_RUN_NEXT_TASK);
			}
		}
	}
	
	/**
	 * Stores the task (in the database when there is one), queues it and starts a run unless a
	 * retry is already waiting. Returns its id, or "" when it could not be stored.
	 */
	public String addNewTask(OfflineTask task) {
		if (task == null) {
			return "";
		}
		OfflineTaskData taskData = new OfflineTaskData();
		taskData.setTaskname(task.getClass().getName());
		taskData.setData(task.getOpData() != null ? task.getOpData() : "");
		taskData.setTask(task);
		if (dbManager != null) {
			// With a database, the id comes from the inserted row. A result of 0 or less means
			// nothing was stored, so the task is not queued.
			if (dbManager.insert(OfflineTaskData.class, taskData) <= 0) {
				return "";
			}
		} else {
			taskData.setTaskId(sequence.incrementAndGet());
		}
		String key = String.valueOf(taskData.getTaskId());
		boolean kick;
		synchronized (this) {
			taskQueue.add(taskData);
			taskIndex.put(key, taskData);
			kick = !retryPending;
		}
		if (kick) {
			sendEmptyMessage(MSG_RUN_NEXT_TASK);
		}
		return key;
	}
	
	/**
	 * Merges the task's new data into its queued entry; a task that is running or done is queued
	 * again under its id.
	 */
	public void updateTask(OfflineTask task) {
		String key = task.getTaskId();
		OfflineTaskData taskData;
		boolean kick;
		synchronized (this) {
			taskData = taskIndex.get(key);
			if (taskData != null) {
				// The queued task's mergeOp combines its pending data with the incoming data, and
				// the queued task object is kept.
				taskData.setData(taskData.getTask().mergeOp(task.getOpData()));
			} else {
				taskData = new OfflineTaskData();
				// Long.parseLong throws if the id is not a decimal long, and that happens before
				// anything is queued.
				taskData.setTaskId(Long.parseLong(key));
				taskData.setTaskname(task.getClass().getName());
				taskData.setData(task.getOpData() != null ? task.getOpData() : "");
				taskData.setTask(task);
				taskQueue.add(taskData);
				taskIndex.put(key, taskData);
			}
			kick = !retryPending;
		}
		if (dbManager != null) {
			dbManager.update(OfflineTaskData.class, taskData);
		}
		if (kick) {
			sendEmptyMessage(MSG_RUN_NEXT_TASK);
		}
	}

	/**
	 * Drops a finished or abandoned task's row, or keeps it with the newer entry queued under the
	 * same id.
	 */
	private void removeRow(OfflineTaskData taskData) {
		if (dbManager == null) {
			return;
		}
		String key = String.valueOf(taskData.getTaskId());
		OfflineTaskData newer;
		synchronized (this) {
			// An entry under the same id means updateTask queued newer data while this task ran,
			// so the row is rewritten with that data instead of being deleted.
			newer = taskIndex.get(key);
		}
		if (newer != null) {
			dbManager.update(OfflineTaskData.class, newer);
		} else {
			dbManager.delete(OfflineTaskData.class, "_id = ?", new String[] { key }, null);
		}
	}

	public void delTask(String taskId){
		synchronized(this){
            // taskId is the string id returned by addNewTask; a task that is running at this
            // moment is not in the queue.
            OfflineTaskData taskData = taskIndex.remove(taskId);
            if(taskData != null)
            {
            	taskQueue.remove(taskData);
            }
		}
		if (dbManager != null) {
			dbManager.delete(OfflineTaskData.class, "_id = ?", new String[] { taskId }, null);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		
		if(recycled){
			return;
		}
		
		// The run is deferred, not dropped: the 30 s message repeats this check, and retryPending
		// stops new tasks from posting runs in the meantime.
		if(commType == 0)
		{
			sendEmptyMessageDelayed(MSG_RUN_NEXT_TASK, 30*1000);
			retryPending = true;
			
			return;
		}
		
		try {
			runNextTask(msg);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch(Throwable t){
			t.printStackTrace();
		}
		
		// Reached only when runNextTask threw; the chain resumes after 3 s.
		sendEmptyMessageDelayed(MSG_RUN_NEXT_TASK, 3000);

	}

	void runNextTask(Message msg) {
		OfflineTaskData taskData = null;
		synchronized (this) {
			if (taskQueue == null || taskQueue.isEmpty()) {
				retryPending = false;
				return;
			}
			
			insertIndex = 0;
			// Tasks that ask to wait are skipped. For example, a queue of [waiting, waiting,
			// ready] picks the third task and leaves insertIndex at 2.
			for (OfflineTaskData t : taskQueue) {
				if (!t.getTask().isDelayRunAndContinue()) {
					taskData = t;
					break;
				} else {
					insertIndex++;
				}
			}
			
			// Every queued task asked to wait, so the queue is checked again in 5 s.
			if (taskData == null) {
				retryPending = false;
				insertIndex = 0;
				sendEmptyMessageDelayed(MSG_RUN_NEXT_TASK, 5 * 1000);
				return;
			}
			taskQueue.remove(taskData);
			taskIndex.remove(String.valueOf(taskData.getTaskId()));
			
			retryPending = false;
			
		}

		boolean succeeded = false;
		
		int taskTryCount = taskData.getTask().getRetryCount();
		if(taskTryCount <=0 ){
			// 未指定时默认最多尝试 5 次
			taskTryCount = 5;
		}
		
		// This counter is shared by all tasks; it resets on success or when the limit is hit.
		retryCount++;

		try {
			succeeded = taskData.getTask().run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		// Success and giving up both drop the row, reset the shared counter and post the next run
		// immediately.
		if (succeeded) {
			removeRow(taskData);
			retryCount = 0;
			sendEmptyMessage(MSG_RUN_NEXT_TASK);
		} else {
			// With the default limit of 5, the fifth failed run in a row gives up: syncFailed is
			// called and the task is dropped.
			if (retryCount >= taskTryCount) {
				taskData.getTask().syncFailed();
				removeRow(taskData);
				retryCount = 0;
				sendEmptyMessage(MSG_RUN_NEXT_TASK);
				LogUtil.e("OfflineTaskSync", "taskId=" + taskData.getTaskId() + " ," +
						"tryCount=" + taskTryCount + " is exceed limit, give up now");

				return;
			}
			else {
				synchronized (this) {
					String strKey = String.valueOf(taskData.getTaskId());
					// 队列中已有同一任务时合并数据
					if (!taskIndex.containsKey(strKey)) {
						// Putting the task back at the index it was taken from keeps it ahead of
						// tasks queued after it.
						taskQueue.add(insertIndex, taskData);
						taskIndex.put(strKey, taskData);
					} else {
						// The newer entry is removed and its data merged in through the running
						// task's mergeOp, so only one entry per id remains.
						OfflineTaskData newTaskData = taskIndex.remove(strKey);
						taskQueue.remove(newTaskData);
						String newData = taskData.getTask().mergeOp(newTaskData.getData());
						taskData.setData(newData);

						taskQueue.add(insertIndex, taskData);
						taskIndex.put(strKey, taskData);
					}

					retryPending = true;
				}

				// The delay is 2^(retryCount mod 6) seconds: 2 s after the first failure, 4 s
				// after the second, 16 s after the fourth, and back to 1 s at retryCount 6.
				double delayCount = retryCount%6;
				long delayMillis = (long)(1000*Math.pow(2, delayCount));
				sendEmptyMessageDelayed(MSG_RUN_NEXT_TASK, delayMillis);
			}
		}
	}

	/**
	 * Last comm type read from AppEnvironment; a value of 0 makes handleMessage defer runs.
	 */
	int    commType;
	
	/**
	 * The only message this handler posts; handleMessage ignores msg.what.
	 */
	public static final int MSG_RUN_NEXT_TASK = 1;

}
