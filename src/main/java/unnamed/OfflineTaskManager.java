/*
 * Entry point for offline tasks shared across the process. getInstance returns one manager, and
 * init must run before addOffTask, updateOffTask or delOffTask, because those hand straight to an
 * OfflineTaskSyncHandler running on its own HandlerThread. With POLICY_DATABASE, init opens a
 * database holding OfflineTaskData rows and reloads pending tasks from it; any other policy keeps
 * tasks only in memory. recycle stops the handler and its thread and clears the singleton, so the
 * next getInstance builds a fresh manager that needs init again.
 */
package unnamed;

import android.content.Context;
import android.os.HandlerThread;

import com.obrilia.android.core.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加任务
 */
public class OfflineTaskManager {

    public static final int POLICY_MEMORY = 0;
    public static final int POLICY_DATABASE = 1;
    
	//////////////////// 单例部分 ///////////////////////////
    private static OfflineTaskManager instance = null;
    private static Object instanceLock = new Object();
  
    public static OfflineTaskManager getInstance(){
        
    	if(instance!=null)
        {
            return instance;
        }
        
        // The second check under the lock keeps two first callers from both building an instance.
        synchronized (instanceLock) {
        	if(instance!=null)
            {
                return instance;
            }
            
        	instance = new OfflineTaskManager();
            return instance;
		}
        
    }
    ///////////////////////////////////////////////////
    
    private int             storePolicy;
    
    public boolean init(int storePolicy, String dbName){
    	// Without an explicit factory, stored tasks are rebuilt through ReflectiveTaskFactory.
    	return init(storePolicy, dbName, new ReflectiveTaskFactory());
    }
        
    public boolean init(int storePolicy, String dbName, TaskFactory factory){
        this.storePolicy = storePolicy;
        HandlerThread ht = new HandlerThread("OfflineSyncThread"); 
        ht.start();
        taskHandler = new OfflineTaskSyncHandler(ht.getLooper(), factory);
        if (this.storePolicy == POLICY_DATABASE) {
        	DbManager dbManager = DbManager.newInstance();
        	Context context = AppEnvironment.getContext();
        	List<Class<?>> models = new ArrayList<Class<?>>();
        	models.add(OfflineTaskData.class);
        	// The app's version code serves as the database version.
        	int version = AppEnvironment.getVersionCode();
        	dbManager.initDataBase(context, dbName, version, models);
        	taskHandler.loadFromDB(dbManager);
        }
        return true;
	}
    
    public String addOffTask(OfflineTask task){
       return taskHandler.addNewTask(task);
    }
    
    public void updateOffTask(OfflineTask task){
    	taskHandler.updateTask(task);
    }
    
    public void delOffTask(String taskId){
        taskHandler.delTask(taskId);
    }

    public void recycle(){
    	if(taskHandler!=null){
        	try {
        		// Task runs stop and the database closes before the looper quits.
        		taskHandler.recycle();
    			taskHandler.getLooper().quit();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		catch(Throwable t)
    		{
    			t.printStackTrace();
    		}
        	
        	
    		taskHandler = null;
        }
    	
        instance = null;
    }

   

    private OfflineTaskSyncHandler taskHandler = null;

}
