/*
 * Creates an OfflineTask by reflection from a class name through its no-argument constructor, then
 * fills it with parseFromData; any failure returns null.
 */
package unnamed;

public class ReflectiveTaskFactory implements TaskFactory {
	
	

	@Override
	public OfflineTask makeTask(String classname, String taskId,String taskData) {
		
		OfflineTask task = null;
		try {
			task = (OfflineTask)Class.forName(classname).newInstance();
			task.parseFromData(taskId,taskData);
		} catch (Exception e) {
			
			e.printStackTrace();
			task = null;
		}
		return task;
	}

}
