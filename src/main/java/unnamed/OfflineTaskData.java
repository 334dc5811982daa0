/*
 * Database row for one offline task: _id is the key, taskname holds the task's class name, and
 * data holds its operation data. setRowId and setTaskId write the same _id field. The task field
 * has no DbColumn annotation, and loadFromDB fills it through the task factory.
 */
package unnamed;

public class OfflineTaskData extends BaseModel{
	
	public static final String OFFLINETASK_ID = "_id";
	public static final String OFFLINETASK_TASKNAME = "taskname";
	public static final String OFFLINETASK_DATA = "data";
	
	private static final long serialVersionUID = 7008803502649815075L;
	
	private long _id;
	
	@DbColumn(canBeNull=false, columnName=OFFLINETASK_TASKNAME)
	private String taskname;
	
	@DbColumn(canBeNull=false, columnName=OFFLINETASK_DATA)
	private String data;
	
	/**
	 * This is the live task object that runNextTask calls run, mergeOp and syncFailed on.
	 */
	private OfflineTask task;
	
	public long getTaskId(){
		
		return _id;
	}
	
	public void setTaskId(long id)
	{
		_id = id;
	}
	
	public String getTaskname(){
		return taskname;
	}
	
	public void setTaskname(String name){
		taskname = name;
	}
	
	public String getData(){
		return data;
	}
	
	public void setData(String data){
		this.data = data;
	}

	public OfflineTask getTask() {
		return task;
	}

	public void setTask(OfflineTask task) {
		this.task = task;
	}

	@Override
	public void setRowId(long rowid) {
		_id = rowid;
	}

}
