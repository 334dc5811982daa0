/*
 * Rebuilds an OfflineTask from a stored class name, a string id and its data.
 */
package unnamed;

public interface TaskFactory {
	 OfflineTask makeTask(String taskName, String taskId, String data);
}
