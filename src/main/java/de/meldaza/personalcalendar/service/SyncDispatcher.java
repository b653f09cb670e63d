/*
 * Runs task synchronisation with the Google Tasks service on an AsyncTask background thread, in
 * one of three modes chosen by the first execute argument. startSync uses a static flag so only
 * one dispatcher runs at a time, and onPostExecute clears that flag and broadcasts a completion
 * intent. In dirty-sync mode, rows flagged dirty in the local tasks provider are copied into a
 * Bundle and pushed one by one through pushTaskUpdate. After that, queued operations from the
 * operations provider are replayed by processPendingOperations. Moves across task lists go through
 * moveTask, which rebuilds the task and its subtasks in the target list, stores the results
 * through saveTaskToProvider and removes the old copies.
 */
package de.meldaza.personalcalendar.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.io.IOException;
import java.util.ArrayList;

public class SyncDispatcher extends AsyncTask {	 
	/**
	 * Modes passed as the first execute argument; runSync compares them against the unboxed
	 * argument, so the three values must stay distinct.
	 */
	public static int MODE_SYNC_DIRTY = 0;
	public static int MODE_UPDATE_TASK = 1;
	public static int MODE_PUSH_OPERATIONS = 2;
	
	
	private static String TAG = SyncDispatcher.class.getSimpleName();	
	/**
	 * Shared by all instances: set in startSync before execute and reset only in onPostExecute, so
	 * every started run must finish before another is accepted.
	 */
	private static boolean syncRunning = false;
	private Tasks tasksService;
	private TasksAppService appService;
	/**
	 * Taken from TasksAppService.currentActivity at construction; runSync uses it to start the
	 * auth recovery for a result, and falls back to launching the main activity when it is null.
	 */
	private Activity activity = null;

	@Override
	protected Object doInBackground(Object... args) {
		Object msg = null;
		
		msg = runSync(args);
				
		return msg;
	}
	
	@Override 
	protected void onPostExecute(Object result) {
		
	    // The result is executed on the UI thread and can be used to update the UI
	    Integer outcome = (Integer) result;
	 
	    super.onPostExecute(result);
	   
	    // Clearing the flag here on the UI thread lets the next startSync call begin a new run.
	    syncRunning = false;
	    
	    // Receivers of this action learn that the run ended; rowsChanged carries the Integer that
	    // runSync returned.
	    Intent onSyncCompleted = new Intent("de.meldaza.personaltasksr.SYNC_COMPLETED");
	    onSyncCompleted.putExtra("accountName", "accountName");
	    onSyncCompleted.putExtra("rowsChanged", outcome);
	    appService.context.sendBroadcast(onSyncCompleted);
	}
	
	/**
	 * Private, so instances are made only by startSync, after the running flag is set.
	 */
	private SyncDispatcher(TasksAppService appService){	
		this.tasksService = appService.tasksService;
		this.appService = appService;
		activity = TasksAppService.currentActivity;
	}
	         

	@Override 
	protected void onPreExecute() {
	  super.onPreExecute();
	}
	

	/**
	 * Calls made while a sync runs are dropped, not queued; mode selects the branch in runSync and
	 * extras is the Bundle used by MODE_UPDATE_TASK, both handed over as the execute varargs.
	 */
	public static void startSync(TasksAppService appService, int mode, Bundle extras){
		//Only one sync may run at a time
		if (!syncRunning){
			syncRunning = true;			
			if (appService != null){				 
				new SyncDispatcher(appService).execute(mode, extras);
			}
		}		 
	}
	
		
	/**
	 * args[0] is the boxed mode and args[1] the Bundle. A recoverable auth error starts an
	 * activity so the user can grant access, and other IO errors are printed and swallowed. result
	 * starts at 0 and is not changed in this method.
	 */
	private Integer runSync(Object... args) {
		
		Integer result = 0;
		
		try {
			//Mode push changes was activated
			// *******************************
			if ((Integer)args[0] == SyncDispatcher.MODE_UPDATE_TASK)	{				
				pushTaskUpdate((Bundle)args[1]);						
		    }
			//MODE_SYNC_DIRTY -> look if there are some dirty task - if yes push it to server	
			else if ((Integer)args[0] == SyncDispatcher.MODE_SYNC_DIRTY)	{	
				
				// One Bundle is reused for every dirty row and cleared after each push, so no key
				// from one row carries over into the next.
				Bundle task = new Bundle();
				int id = -1;
				Cursor cur = null;

				try{						
					// Only rows with dirty=1 are read; each column is copied as a string under the
					// Bundle key that pushTaskUpdate reads. Any exception in this loop, including
					// an IOException from pushTaskUpdate, ends it in the catch below and does not
					// reach the outer handlers, so the remaining dirty rows wait for a later run.
					cur = appService.context.getContentResolver().query(Uri.parse("content://de.meldaza.personalcalendar.tasks/tasks"), null, "dirty=1", null, null);
					while (cur != null && cur.moveToNext()){
						id = cur.getInt(cur.getColumnIndex("_id"));
						
						task.putString("_id", String.valueOf(id));
						task.putString("sync_id", cur.getString(cur.getColumnIndex("sync_id")));
						task.putString("tasklist", cur.getString(cur.getColumnIndex("tasklist")));
						task.putString("title", cur.getString(cur.getColumnIndex("title")));
						task.putString("due", cur.getString(cur.getColumnIndex("due")));
						task.putString("status", cur.getString(cur.getColumnIndex("status")));
						task.putString("completed", cur.getString(cur.getColumnIndex("completed")));
						task.putString("notes", cur.getString(cur.getColumnIndex("notes")));
						task.putString("position", cur.getString(cur.getColumnIndex("position")));
						task.putString("parent", cur.getString(cur.getColumnIndex("parent")));
						task.putString("updated", cur.getString(cur.getColumnIndex("updated")));
						
						pushTaskUpdate(task);				
						task.clear();
					}
					cur.close();
				}catch (Exception ex){
					if (cur != null)
						cur.close();
					 
				}
				
				//Push any pending operations at the end
				// *************************************
				processPendingOperations();
			
				//Empty all collections after change Mode
				// *************************************
				@SuppressWarnings("rawtypes")
				ArrayList list = new ArrayList();
				
				String mainAction = appService.pendingAction;					
				
				//Reset our list of tasklists
				// ***************************
				appService.tasksAccountLists = list;
								 			 
			} 
			
			else if ((Integer)args[0] == SyncDispatcher.MODE_PUSH_OPERATIONS){					
					// This mode replays only the operations queue, without scanning for dirty
					// rows.
					processPendingOperations();				 		
		    }
		}
		catch (GooglePlayServicesAvailabilityIOException availabilityException) {					
		}
		catch (UserRecoverableAuthIOException authException) {
			// With an activity captured at construction, the Intent taken from the exception is
			// started for a result with request code 11, so that activity receives the outcome.
			// Otherwise the main activity is started with FLAG_ACTIVITY_NEW_TASK, which is
			// required when starting from a non-activity context.
			if (activity != null){
				Intent intent = authException.getCause().getIntent();
				intent.putExtra("account", appService.pendingAction);
				activity.startActivityForResult(intent, 11);
			}
			else{
				Intent intent = new Intent(appService.getBaseContext(), PersonalCalendarMain.class);
				intent.putExtra("account", appService.pendingAction);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appService.getApplication().startActivity(intent);
			}
						
		} catch (IOException e) {
			 e.printStackTrace();
		} 
				
		return result;
	}
	
	
	/**
	 * Builds ContentValues from a Task and writes them as a sync-adapter change, inserting when
	 * the lookup finds no matching row and otherwise updating. Returns 1 after an insert, the
	 * update count otherwise, and 0 when an exception is swallowed, including a null cursor from
	 * the query.
	 */
	private int saveTaskToProvider(Task result, String taskListId, boolean markAsDirty){
	 	
		int rowsChange = 0;
		
		ContentValues values = new ContentValues();	 
		
	 	values.put("sync_id", result.getId());
	 	values.put("dirty", 0);
	 	values.put("title", result.getTitle());
	 	values.put("notes", result.getNotes());
	 	values.put("kind", result.getKind());
	 	
	 	String dueDate = null;
	 	if (result.getDue() != null)
	 		dueDate = result.getDue().toStringRfc3339();
	 	values.put("due", dueDate);

		values.put("status", result.getStatus());
	 	values.put("completed", result.getCompleted() != null ? result.getCompleted().toStringRfc3339() : null);
	 	values.put("parent", result.getParent());
	 	values.put("position", result.getPosition());
	 	values.put("updated", result.getUpdated().toStringRfc3339());
	 	values.put("deleted", result.getDeleted());
	 	values.put("hidden", result.getHidden());
	 	values.put("tasklist", taskListId);
	 	
	 	values.put("__sql_is_sync_adapter__", true);		
		
		//Suppress the provider's change notification unless requested
		if (!markAsDirty)
			values.put("__sql_do_not_notify__", true);
		
		try{
			Cursor found = appService.context.getContentResolver().query(GoogleTasksProvider.CONTENT_URI, new String [] { "sync_id" }, "sync_id" + "=?", new String[] { values.getAsString("sync_id") }, null);
			
			//Task inserted new 
			if (found.getCount() == 0){
				found.close();
				appService.context.getContentResolver().insert(GoogleTasksProvider.CONTENT_URI, values);			
				rowsChange++;
 			}
			//Task already exists -> update it
			else{
				found.close();
				// Only rows whose stored updated value sorts below the new one are changed, so an
				// equal or newer local row is left alone and 0 is returned; the comparison is
				// textual, so both sides need the same timestamp format.
				rowsChange = appService.context.getContentResolver().update(GoogleTasksProvider.CONTENT_URI, values, "sync_id" + " = '" + values.getAsString("sync_id") + "' AND " + "updated" + " < '" + values.getAsString("updated") + "'", null);								
			}						
		}
		catch (Exception ex){					 
		}				
		
		return rowsChange;
	}
	
	/**
	 * Starts from a new Task when the Bundle lacks a tasklist or sync_id; otherwise it takes the
	 * Task from tasksService. It then applies each Bundle key that is present, leaving absent ones
	 * untouched. Finally it sends the Task and clears the local row's dirty flag. Calls before the
	 * final try can throw IOException to the caller, while failures in the sending step are
	 * swallowed.
	 */
	private void pushTaskUpdate(Bundle task) throws IOException {
		Task newSingleTask = null;
		Task updated = null;
		
		String taskList = task.getString("tasklist");
		String taskId = task.getString("sync_id");
		boolean newTask = false;			
		
		if (taskList == null || taskId == null || taskId.isEmpty()){
			//Task not retrieved from server; create it here
			// ***********************************************
			newSingleTask = new Task();
			newTask = true;

			if (taskList == null || taskList.isEmpty()){
				//Tasklist not set; fetch the default task list
				// *********************************************
				TaskList list = tasksService.new Tasklists().get("@default").execute();
				taskList = list.getId();
			}
		}
		else
		{
			//Task exists, retrieve and apply remaining changes to that object
			// *****************************************************************			
			newSingleTask = tasksService.tasks().get(taskList, taskId).execute();
		}	

		if (task.containsKey("title"))
			newSingleTask.setTitle(task.getString("title"));

		if (task.containsKey("due")){
			String due = task.getString("due");
			
			// A due string that DateTime cannot parse ends in the catch, which passes null
			// instead, so bad input clears the due date rather than stopping the push.
			try{
				newSingleTask.setDue(new com.google.api.client.util.DateTime(due));				
			}
			catch (Exception ex){				
				newSingleTask.setDue((DateTime) null);  
			}
		}
		
		if (task.containsKey("status"))
			newSingleTask.setStatus(task.getString("status"));
		
		
		// The completed time is applied only when the check on the Task equals "completed" after
		// the status step above; in every other case null is passed, so a task not in that state
		// gets no completion time from here.
		if (task.containsKey("completed") && newSingleTask.getStatus().equals("completed")){
			String completed = task.getString("completed");			
			try{
				newSingleTask.setCompleted(new com.google.api.client.util.DateTime(completed));				
			}
			catch (Exception ex){				
				newSingleTask.setCompleted((DateTime) null); 
			}
		} else  
			newSingleTask.setCompleted((DateTime) null);

		
		if (task.containsKey("notes"))
			newSingleTask.setNotes(task.getString("notes"));
		

		try {
			ContentValues values = new ContentValues();
			
			if (newTask){
				//New task -> so create it now on the servers!
				// ********************************************
				updated = tasksService.tasks().insert(taskList, newSingleTask).execute();				
				values.put("sync_id", updated.getId());
				values.put("tasklist", taskList);
				values.put("updated", updated.getUpdated().toStringRfc3339());
			}
			else{
				//Update just an exist task
				// **************************
				tasksService.tasks().update(taskList, taskId, newSingleTask).execute();
			}
			
			// In both branches the local row gets dirty=0 and is written as a sync-adapter change
			// without notification, so observers are not triggered by the sync's own write.
			values.put("dirty", 0);			
			values.put("__sql_is_sync_adapter__", true);
			values.put("__sql_do_not_notify__", true);

			try{					
				Uri updateUri = Uri.parse("content://de.meldaza.personalcalendar.tasks/tasks");
				// The row is matched by the taskId read from the Bundle at the start of this
				// method; a new task has none yet, so its row is matched by its _id.
				if (newTask)
					appService.context.getContentResolver().update(updateUri, values, "_id=?", new String[] { task.getString("_id") });
				else
					appService.context.getContentResolver().update(updateUri, values, "sync_id=?", new String[] { taskId });
			}
			catch (Exception mex){
				new StringBuilder("updateTasarg1k failed ").append(mex.getMessage());
			}
		} catch (Exception ex){
		}
		
	}
	
	/**
	 * Reads every queued operation row, applies it and deletes it by _id. Cross-list moves go
	 * through moveTask, and any other operation stores the server's copy of the task through
	 * saveTaskToProvider without notification. When an exception occurs, only the row being
	 * processed is deleted, so one failing operation is dropped instead of being retried every
	 * run, and the rows after it stay queued.
	 */
	private void processPendingOperations(){
		Bundle operation = new Bundle();
		Cursor cur = null;
		int id = -1;
		
		try {	
			cur = appService.context.getContentResolver().query(GoogleTaskOperationsProvider.CONTENT_URI, null, null, null, null);
			id = -1;
			while (cur != null && cur.moveToNext()){
				id = cur.getInt(cur.getColumnIndex("_id"));
				String taskSyncId = cur.getString(cur.getColumnIndex("task_syncId"));				
				String taskListId = cur.getString(cur.getColumnIndex("tasklist"));
				String newParentId = cur.getString(cur.getColumnIndex("new_parent"));
				String newTasklistId = cur.getString(cur.getColumnIndex("new_tasklist"));
				String newPreviousId = cur.getString(cur.getColumnIndex("new_previous"));
				
				//Moving task to different parent or to different tasklist?
				// ***************
				if (!taskListId.equals(newTasklistId) && newTasklistId != null){					
					// Example: tasklist "A" with new_tasklist "B" moves the task; new_tasklist "A"
					// or null counts as staying in the same list.
					moveTask(taskListId, taskSyncId, newTasklistId, newParentId, newPreviousId);
				} 
				//Just moved within the current tasklist
				// ***************
				else if (newPreviousId == null){				
					saveTaskToProvider(tasksService.tasks().move(taskListId, taskSyncId).setParent(newParentId).execute(), taskListId, false);
				} else {
					saveTaskToProvider(tasksService.tasks().move(taskListId, taskSyncId).setParent(newParentId).setPrevious(newPreviousId).execute(), taskListId, false);
				}

				operation.clear();	
				// Deleting after a successful apply keeps the operation from being replayed on the
				// next run.
				appService.context.getContentResolver().delete(GoogleTaskOperationsProvider.CONTENT_URI, "_id" + "=" + id, null);
			}
			cur.close();			 
		} catch (Exception ex) {
			if (cur != null)
				cur.close();
			// id still names the row that failed, or is -1 when the failure came before any row
			// was read, such as in the query itself.
			if (id >= 0)
				appService.context.getContentResolver().delete(GoogleTaskOperationsProvider.CONTENT_URI, "_id" + "=" + id, null);
		}
	}
	
	/**
	 * Children are found in the local provider, not on the server: rows whose parent is taskSyncId
	 * in taskListId, read in descending position order. The moved task is written to the new list
	 * before the loop. Each child then recurses with null parent and previous, so grandchildren
	 * are handled the same way before their parent is removed from the old list.
	 */
	private void moveTask(String taskListId, String taskSyncId, String newTasklistId, String newParentId, String newPreviousId) throws IOException {
		Cursor cur;
		Task taskMoved = null;
		SQLiteDatabase db;
		
		//First get task from parent tasklist
		// **********************************
		taskMoved = tasksService.tasks().get(taskListId, taskSyncId).execute();
		
		//Add task in new tasklist
		// ************************
		Task newTask = new Task();
		// A fresh Task is filled with selected fields instead of reusing the fetched one, so the
		// fetched task's identifiers are not carried over.
		newTask.setTitle(taskMoved.getTitle());
		newTask.setKind(taskMoved.getKind());
		newTask.setCompleted(taskMoved.getCompleted());
		newTask.setDue(taskMoved.getDue());
		newTask.setNotes(taskMoved.getNotes());

		newTask.setHidden(taskMoved.getHidden());
		newTask.setDeleted(taskMoved.getDeleted());
		newTask.setStatus(taskMoved.getStatus());
		
		
		cur = appService.context.getContentResolver().query(GoogleTasksProvider.CONTENT_URI, 
				new String[] { "sync_id", 
							   "parent", 
							   "tasklist", 
							   "position" }, 
				
				"parent" + "='" + taskSyncId + "' AND " + "tasklist" + "='" + taskListId + "'", 
				null, "position" + " DESC");
		
		// Ids are collected and the cursor is closed before any remote call, so the recursion
		// below does not hold this cursor open.
		ArrayList<String> subTasks = new ArrayList<String>(); 
		
		while (cur.moveToNext()){
			subTasks.add(cur.getString(cur.getColumnIndex("sync_id")));				 
		}	
		
		cur.close();
		
		saveTaskToProvider(tasksService.tasks().insert(newTasklistId, newTask).setParent(newParentId).setPrevious(newPreviousId).execute(), newTasklistId, false);
				
		for (String subTaskId : subTasks){
			moveTask(taskListId, subTaskId, newTasklistId, null, null);
		}
		
		//Then deletes from old tasklist
		// ******************************
		tasksService.tasks().delete(taskListId, taskSyncId).execute();
		
		// The old row is deleted directly through the database helper, matched on both sync_id and
		// the old tasklist, so the copy saved under newTasklistId is kept.
		TasksDatabaseHelper taskOpenHelper = new TasksDatabaseHelper(appService);
		db = taskOpenHelper.getWritableDatabase();
		db.delete("tasks", "sync_id=? AND tasklist=?", new String[] { taskSyncId, taskListId });
		db.close();
		taskOpenHelper.close();
	}
}
