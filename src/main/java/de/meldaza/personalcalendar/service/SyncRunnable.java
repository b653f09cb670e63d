/*
 * Runnable posted by TaskSyncQueue that starts the sync service with action syncOp through the
 * queue's context, which TasksAppService dispatches to MODE_PUSH_OPERATIONS.
 */
package de.meldaza.personalcalendar.service;

import android.content.Intent;

final class SyncRunnable implements Runnable {
	private TaskSyncQueue owner;

	SyncRunnable(TaskSyncQueue ouwner) {
		this.owner = ouwner;
	}

	@Override
	public final void run() {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("de.meldaza.personalcalendar.service.SYNC");
		serviceIntent.setPackage("de.meldaza.personalcalendar");
		serviceIntent.putExtra("action", "syncOp");
		owner.context.startService(serviceIntent);
	}
}
