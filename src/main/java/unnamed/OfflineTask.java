package unnamed;

import java.io.Serializable;

public interface OfflineTask extends Serializable {
	
	/**
	 * 返回任务类型， 类型说明由业务方自定义
	 */
	int getOpType();
	
	String getTaskId();
	
	/**
	 * Return true on success; false or a thrown exception counts as a failed attempt and is
	 * retried.
	 */
	boolean run();
	
	String getOpData();
	
	/**
	 * 合并未处理的新旧数据
	 * @param newData 新数据
	 * @return 返回合并处理后的新数据
	 */
	String mergeOp(String newData);
	
	void parseFromData(String taskId, String data);
	
	/**
	 * 重试次数
	 */
	int getRetryCount();

	void syncFailed();
	
	/**
	 * While true, the sync handler skips this task and leaves it queued.
	 */
	boolean isDelayRunAndContinue();


}
