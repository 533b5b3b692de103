/*
 * Keeps one shared list of pending payloads, in the order they are added, each paired with a
 * target tag MAC and a not-yet-sent flag. String payloads are UTF-8 encoded first. Callers read
 * tasks by index and remove them, and removeTask keeps the cursor _indexOfTask aligned.
 */
package cn.dalbenor.lib.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Manages the queue of data sending tasks.
 *
 */
class BTSendingTaskMgr {

	static BTSendingTaskMgr _instance;
	
	//all pending sending tasks, in the order they were added
	public volatile ArrayList<BTSendingTask> _tasks = 
			new ArrayList<>();
	int _indexOfTask = 0;
	
	public static BTSendingTaskMgr sharedInstance(){
		if(_instance == null){
			_instance = new BTSendingTaskMgr();
		}
		return _instance;
	}
	
	public void addTask(String tagMac, byte[] data){
		BTSendingTask task = new BTSendingTask();
		task._tagMac = tagMac;
		task._data = data;
		task._isSentSuccessfully = false;
		_tasks.add(task);
	}
	
	public void addTask(String tagMac, String strData){
		byte[] data = new byte[0];
		try {
			// If encoding fails, an empty array is queued instead.
			data = strData.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		addTask(tagMac, data);
	}
	
	public int getTaskCount(){
		return _tasks.size();
	}
	
	public BTSendingTask getTask(int index){
		if(index >= 0 && index < _tasks.size()){
			return _tasks.get(index);
		}
		// Also returned for any index on an empty list.
		return null;
	}
	
	public void removeTask(int index){
		if(index >= 0 && index < _tasks.size()){
			_tasks.remove(index);
			// Removing a task before the cursor shifts the later tasks down, so the cursor steps
			// back to stay on the same task; cursor 3 becomes 2 when index 1 is removed.
			if(index < _indexOfTask){
				_indexOfTask --;
			}
		}
	}
	
	public void clearAllTasks(){
		_tasks.clear();
	}
}
