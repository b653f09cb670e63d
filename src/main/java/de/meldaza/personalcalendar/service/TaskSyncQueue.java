/*
 * Records task moves and silent task updates for the sync side. A move is written as one row to
 * the task operations provider, and a push of the queued operations is posted five seconds later
 * on the Handler created with the queue. Updates go to the tasks provider by sync_id with
 * notifications suppressed.
 */
package de.meldaza.personalcalendar.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import de.meldaza.personalcalendar.view.TasksLayout;
import de.meldaza.personalcalendar.view.TasksSyncCallback;

public final class TaskSyncQueue implements TasksSyncCallback {
	Context context;
	private Handler handler;

	public TaskSyncQueue(Context context) {
		this.context = context;
		// new Handler() binds to the creating thread's Looper, so the queue has to be built on a
		// thread that has one, and the delayed push runs on that thread.
		this.handler = new Handler();
	}

	@Override
	public final void moveTask(TasksLayout task, TasksLayout newParent,
			TasksLayout newPrevious) {
		final ContentValues operation = new ContentValues();
		operation.put("task_syncId", task.taskId);
		operation.put("tasklist", task.listId);
		// A missing or top-level parent is stored as null; new_tasklist is null only when
		// newParent itself is null.
		operation.put("new_parent",
				(newParent != null && !newParent.isTopLevel()) ? newParent.taskId : null);
		operation.put("new_tasklist",
				(newParent != null) ? newParent.listId : null);
		operation.put("new_previous",
				(newPrevious != null) ? newPrevious.taskId : null);

		try {
			context.getContentResolver().insert(
					GoogleTaskOperationsProvider.CONTENT_URI, operation);

		} catch (Exception e) {
			// A failed insert is retried once; if that fails too, the first exception is printed
			// and the push is still scheduled.
			try {
				context.getContentResolver().insert(
						GoogleTaskOperationsProvider.CONTENT_URI, operation);
			} catch (Exception ee) {
				e.printStackTrace();
			}
		}

		// start syncing the queued operations after a short delay
		handler.postDelayed(new SyncRunnable(this), 5000);
	}

	@Override
	public final int updateTask(TasksLayout task, ContentValues values) {
		// The flag keeps GoogleTasksProvider from notifying observers and from starting the sync
		// service for this update.
		values.put("__sql_do_not_notify__", true);
		return context.getContentResolver().update(
				GoogleTasksProvider.CONTENT_URI,
				values,
				"sync_id=?", new String[] { String.valueOf(task.taskId) });
	}
}
