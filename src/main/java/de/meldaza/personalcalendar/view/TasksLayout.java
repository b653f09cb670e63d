/*
 * Builds a nested, expandable task list view. A list-level layout reads rows from one of three
 * sources chosen by sourceType: the tasks content provider for 1, the platform calendar's
 * syncTasks table for 2, and the in-memory event store for 3. It inflates and binds one child
 * TasksLayout per row, and source-1 rows load their own subtasks by parent id, recursively. A
 * two-slot array of [total, completed] is passed down through bindTask and summed back up, so the
 * list header can show "completed / total". Static fields hold state shared by every instance: the
 * change listener, drag state and display density.
 */
package de.meldaza.personalcalendar.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTasksProvider;
import de.meldaza.personalcalendar.service.TaskSyncQueue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;

import unnamed.CalendarEvent;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class TasksLayout extends LinearLayout {
	private static final String TAG = TasksLayout.class.getSimpleName();
	
	static final Handler handler = new Handler();
	static Runnable resetRunnable = new TasksCheckRunnable();
	static int dragCounter = 0;
	static Runnable dragRunnable = new TasksTapRunnable();
	static TasksLayout lastLayout;
	
	private LayoutInflater inflater;
	
	/**
	 * Static, so every constructor overwrites it and all instances share the value from the last
	 * one built.
	 */
	static float density;
	
	public String title;
	public String taskId;
	public String listId;
	private String completedDate;
	int sourceType;
	
	static boolean dragInProgress;
	static TasksLayout focusedLayout;
	static View lastDropTarget;
	static float sharedWidth;
	static float sharedHeight;
	private int depth;
	boolean hasChildren;
	Context context;
	
	/**
	 * One listener for all instances; bindTask and setTaskslist create a TaskSyncQueue only while
	 * it is still null and the source is 1.
	 */
	static TasksSyncCallback taskChangedListener;
	
	// resets the drag counter; the argument is not used
	static int resetDragCounter(int value) {
		dragCounter = 0;
		return 0;
	}
	
	/**
	 * Forwards the change to the shared listener and returns the listener's result, or 0 when no
	 * listener is set; the accessibility event is sent either way.
	 */
	static int notifyTaskChanged(TasksLayout layout, TasksLayout task, ContentValues values) {
		layout.sendAccessibilityEvent(4);
		return taskChangedListener != null ? taskChangedListener.updateTask(task, values) : 0;
	}
	
	// adds a subtask and shows the expand toggle once the first one is present
	static void addSubtask(TasksLayout layout, TasksLayout subtask) {
		((LinearLayout)layout.findViewById(ViewIds.subtaskList)).addView(subtask);
		// Checked after the add, so the toggle is made visible only when this add brought the
		// count to exactly one.
		if(layout.getChildTaskCount() == 1) {
			layout.findViewById(ViewIds.expandToggle).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Without a listener only the accessibility event is sent; the move itself is left entirely to
	 * the listener.
	 */
	static void notifyTaskMoved(TasksLayout layout, TasksLayout task, TasksLayout source, TasksLayout target) {
		layout.sendAccessibilityEvent(4);
		if(taskChangedListener != null) {
			taskChangedListener.moveTask(task, source, target);
		}
	}
	
	/**
	 * The owning row is found as the list's parent, and its expand toggle is hidden when the list
	 * becomes empty; INVISIBLE keeps the toggle's space in the layout.
	 */
	static void removeFromParent(TasksLayout layout) {
		LinearLayout parentList = (LinearLayout)layout.getParent();
		parentList.removeView(layout);
		if(parentList.getChildCount() == 0 && parentList.getParent() != null) {
			((View)parentList.getParent()).findViewById(ViewIds.expandToggle).setVisibility(View.INVISIBLE);
		}
	}
	
	static View noView() {
		return null;
	}
	
	/**
	 * Each listener receives this instance. The constructor also leaves depth at 0, which marks a
	 * top-level view until bindTask sets a depth.
	 */
	public TasksLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new TasksClickListener(this));
        setOnFocusChangeListener(new TasksFocusListener(this));
        setOnDragListener(new TasksLayoutDragListener(this, (byte) 0));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        
        hasChildren = false;
        depth = 0;
        
        density = getResources().getDisplayMetrics().density;
	}

	public TasksLayout(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	}

	public TasksLayout(Context context) {
	        this(context, null, 0);
	}
	
	/**
	 * List views bound by setTaskslist stay at depth 0; their rows get depth 1 and subtasks one
	 * more per level.
	 */
	public final boolean isTopLevel() {
		return depth == 0;
	}
	
	/**
	 * Counts only direct children of the subtask list, not their nested subtasks.
	 */
	public final int getChildTaskCount() {
		LinearLayout taskListLayout = (LinearLayout)findViewById(ViewIds.subtaskList);
		return taskListLayout.getChildCount();
	}
	
	/**
	 * Fills this row from one task record and, for source 1, loads its subtasks. Their [total,
	 * completed] counts are added into the caller's completedCount array. A negative or
	 * out-of-range priority leaves the priority text empty.
	 */
	private void bindTask(int sourceType, String taskId, String taskTitle, String taskNote, String taskListId, String taskDue, int taskPriority, String taskStatus, String taskCompletedDate, int depth, int[] completedCount) {
		this.depth = depth;
		this.sourceType = sourceType;
		this.taskId = taskId;
		title = taskTitle;
		listId = taskListId;
		completedDate = taskCompletedDate;
		    
		((TextView)findViewById(ViewIds.titleText)).setText(title);
		// A null or empty note hides the note view with GONE, so it takes no space.
		if(taskNote != null && taskNote.length() > 0) {
			((TextView)findViewById(ViewIds.noteText)).setText(taskNote);
		} else {
			findViewById(ViewIds.noteText).setVisibility(View.GONE);
		}
		
		if(taskDue != null && taskDue.length() > 0) {
			// For source 1 the due value is cut to local midnight, so a task due today shows red
			// as soon as that midnight has passed. Sources 2 and 3 compare the raw millisecond
			// value.
			if(Calendar.getInstance().getTimeInMillis() > parseDateMillis(taskDue)) {
				((Button)findViewById(ViewIds.dueDateButton)).setTextColor(Color.RED);
			}
			((Button)findViewById(ViewIds.dueDateButton)).setText(SimpleDateFormat.getDateInstance().format(new Date(parseDateMillis(taskDue))));
		}

		String[] taskPrios = context.getResources().getStringArray(ResourceIds.taskPriorities);
		if(taskPriority >= 0 && taskPriority < taskPrios.length) {
			((TextView)findViewById(ViewIds.priorityText)).setText(taskPrios[taskPriority]);
		} else {
			((TextView)findViewById(ViewIds.priorityText)).setText("");
		}
		
		CheckBox taskCompleted = (CheckBox) findViewById(ViewIds.completedCheckBox);		
		// Checked only when a completed date exists and the status reads "completed" in any case.
		// A non-null completed date therefore needs a non-null status here.
		taskCompleted.setChecked(this.completedDate != null && taskStatus.equalsIgnoreCase("completed"));
		taskCompleted.setOnCheckedChangeListener(new TasksCheckedListener(this));
		
		((ToggleButton)findViewById(ViewIds.expandToggle)).setOnClickListener(new TasksToggleClickListener(this));
		
		// Kept separate so the same numbers both feed the parent's totals and decide whether this
		// row shows its expand toggle.
		int[] subCompletedCount = { 0, 0 };
		if(this.sourceType == 1) {
			loadSubtasks(subCompletedCount);
		}
		completedCount[0] += subCompletedCount[0];
		completedCount[1] += subCompletedCount[1];
		if(subCompletedCount[0] > 0) {
			((ToggleButton)findViewById(ViewIds.expandToggle)).setVisibility(View.VISIBLE);
		}

		// Only nested rows (depth above 0) get the long-click listener.
		if(this.depth > 0) setOnLongClickListener(new TasksLongClickListener(this));
		if(taskChangedListener == null && this.sourceType == 1) {
			taskChangedListener = new TaskSyncQueue(context);
		}
	}
	
	/**
	 * Binds this view as a list header: the list id doubles as taskId, rows come from the source
	 * named by sourceType, and the progress text shows completed over total. Each row is counted
	 * after bindTask has added its subtasks, so the totals cover every nesting level.
	 */
	public void setTaskslist(int sourceType, String taskListId, String taskListTitle, String taskListStatus) {
		taskId = taskListId;
		title = taskListTitle;
		listId = taskListId;
		this.sourceType = sourceType;

		((TextView)findViewById(ViewIds.titleText)).setText(title);
		((TextView)findViewById(ViewIds.statusText)).setText(taskListStatus);

		int[] completedCount = { 0, 0 };

		if(this.sourceType == 1) {
			LinearLayout taskListLayout = (LinearLayout)findViewById(ViewIds.subtaskList);
			// Indents child rows by 30 raw pixels, not scaled by density.
			taskListLayout.setPadding(30, 0, 0, 0);
			
			// Only tasks with no parent are fetched here, in stored position order; deeper levels
			// come through each row's loadSubtasks.
			Cursor cursor = getContext().getContentResolver().query(
	                GoogleTasksProvider.CONTENT_URI,
	                new String[] { "_id", "title", "notes", "tasklist", "due", "status", "completed", "sync_id" },
	                "tasklist=? AND parent IS NULL",
	                new String[] { String.valueOf(taskId) }, "position");
			while (cursor.moveToNext()) {
				String taskTitle = cursor.getString(cursor.getColumnIndex("title"));
				String taskNote = cursor.getString(cursor.getColumnIndex("notes"));
				String taskListIdValue = cursor.getString(cursor.getColumnIndex("tasklist"));
				String taskDue = cursor.getString(cursor.getColumnIndex("due"));
				String taskStatus = cursor.getString(cursor.getColumnIndex("status"));
				String taskCompletedDate = cursor.getString(cursor.getColumnIndex("completed"));
				String taskUniqueId = cursor.getString(cursor.getColumnIndex("sync_id"));
				
				TasksLayout taskWidget = (TasksLayout) inflater.inflate(ResourceIds.taskItemLayout, null);
				// A priority of -1 leaves the priority text blank, and depth + 1 marks the row as
				// nested.
				taskWidget.bindTask(this.sourceType, taskUniqueId, taskTitle, taskNote, taskListIdValue, taskDue, -1, taskStatus, taskCompletedDate, depth + 1, completedCount);
				taskListLayout.addView(taskWidget);
				completedCount[0]++;
				if(taskStatus != null && taskStatus.equalsIgnoreCase("completed")) {
					completedCount[1]++;
				}
			}
			findViewById(ViewIds.expandToggle).setEnabled(true);
			cursor.close();
		}
		if(this.sourceType == 2) {
			LinearLayout taskListLayout = (LinearLayout)findViewById(ViewIds.subtaskList);
			taskListLayout.setPadding(30, 0, 0, 0);
	        
			// Rows are filtered by group id and sorted by previousId, and the row's _id serves as
			// the task id.
			Cursor cursor = getContext().getContentResolver().query(
					Uri.parse("content://com.android.calendar/syncTasks"),
	                new String[] { "_id", "subject", "body", "groupId", "utc_due_date", "complete" },
	                "groupId=?",
	                new String[] { taskId }, "previousId");
			while (cursor.moveToNext()) {
				String eventTitle = cursor.getString(cursor.getColumnIndex("subject"));
				String eventNote = cursor.getString(cursor.getColumnIndex("body"));
				String taskListIdValue = cursor.getString(cursor.getColumnIndex("groupId"));
				String taskDue = cursor.getString(cursor.getColumnIndex("utc_due_date"));
				String taskCompleted = cursor.getString(cursor.getColumnIndex("complete"));
				String taskUniqueId = cursor.getString(cursor.getColumnIndex("_id"));
				
				TasksLayout taskWidget = (TasksLayout) inflater.inflate(ResourceIds.taskItemLayout, null);
				// The flag "1" becomes status "completed". The raw flag is also passed as the
				// completed date, so it is non-null whenever the column is, and the checkbox then
				// follows the mapped status.
				taskWidget.bindTask(this.sourceType, taskUniqueId, eventTitle, eventNote, taskListIdValue, taskDue, -1, "1".equals(taskCompleted) ? "completed" : "", taskCompleted, depth + 1, completedCount);
				taskListLayout.addView(taskWidget);
				completedCount[0]++;
				if("1".equals(taskCompleted)) {
					completedCount[1]++;
				}
			}
			findViewById(ViewIds.expandToggle).setEnabled(true);
			cursor.close();
		}
		if(this.sourceType == 3) {
			// Fills rows from the in-memory event store instead of a cursor.
			loadCalendarTasks(completedCount);
		}
		
		((TextView)findViewById(ViewIds.progressText)).setText(completedCount[1] + " / " + completedCount[0]);
		
		if(taskChangedListener == null && this.sourceType == 1) {
			taskChangedListener = new TaskSyncQueue(context);
		}

		((ToggleButton)findViewById(ViewIds.expandToggle)).setOnClickListener(new TasksDetailsClickListener(this));
		// With at least one row, the toggle is shown and checked, and hasChildren makes onMeasure
		// include the subtask list; requestLayout applies the new height.
		if(completedCount[0] > 0) {
			((ToggleButton)findViewById(ViewIds.expandToggle)).setVisibility(View.VISIBLE);
			hasChildren = true;
			((ToggleButton)findViewById(ViewIds.expandToggle)).setChecked(hasChildren);
			requestLayout();
		}
	}
	
	/**
	 * Height is the header's measured height plus, while hasChildren is set, the subtask list's.
	 * Both are measured with a height spec of 0, which is UNSPECIFIED mode, so each takes its
	 * natural height.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int accumulator = 0;
		
		findViewById(ViewIds.headerLayout).measure(widthMeasureSpec, 0);

		accumulator += findViewById(ViewIds.headerLayout).getMeasuredHeight() + 0;
		if(hasChildren) {
			findViewById(ViewIds.subtaskList).measure(widthMeasureSpec, 0);
			accumulator += findViewById(ViewIds.subtaskList).getMeasuredHeight();
		}
		
		this.setMeasuredDimension(widthMeasureSpec, accumulator);
	}
	
	/**
	 * Source 1 parses an RFC 3339 string and truncates it to local midnight. An empty input uses
	 * today's midnight, and a parse failure falls through to 0. Sources 2 and 3 read the string as
	 * a millisecond count, so a non-numeric value throws NumberFormatException. Any other source
	 * returns 0.
	 */
	private long parseDateMillis(String input) {
		if(this.sourceType == 1) {
			try {
				Time time = new Time();
				if(input != null && input.length() > 0) {
					time.parse3339(input);
					// Keeping only day, month and year drops the time of day, so due comparisons
					// work per calendar day.
					time.set(0, 0, 0, time.monthDay, time.month, time.year);
				} else {
					time.setToNow();
					time.set(0, 0, 0, time.monthDay, time.month, time.year);
				}
				return time.toMillis(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(this.sourceType == 2) {
				return Long.valueOf(input);
			} else {
				if(this.sourceType == 3) {
					return Long.valueOf(input);
				}
			}
		}
		
		return 0l;
	}
	
	/**
	 * Replaces the static listener, so the change applies to every TasksLayout, not just this one.
	 */
	public void setOnTaskChangedListener(TasksSyncCallback callback) {
		taskChangedListener = callback;
	}
	
	/**
	 * Loads the direct children of this task, whose parent equals taskId. Each child's bindTask
	 * repeats this for its own children, so the whole tree below this task is built in one pass.
	 */
	private void loadSubtasks(int[] completedCount) {
		LinearLayout taskListLayout = (LinearLayout)findViewById(ViewIds.subtaskList);
		taskListLayout.setPadding(30, 0, 0, 0);

		Cursor cursor = getContext().getContentResolver().query(
                GoogleTasksProvider.CONTENT_URI,
                new String[] { "_id", "title", "notes", "tasklist", "due", "status", "completed", "sync_id" },
                "parent=?",
                new String[] { String.valueOf(taskId) }, "position");
		while (cursor.moveToNext()) {
			String taskTitle = cursor.getString(cursor.getColumnIndex("title"));
			String taskNote = cursor.getString(cursor.getColumnIndex("notes"));
			String taskListId = cursor.getString(cursor.getColumnIndex("tasklist"));
			String taskDue = cursor.getString(cursor.getColumnIndex("due"));
			String taskStatus = cursor.getString(cursor.getColumnIndex("status"));
			String taskCompleted = cursor.getString(cursor.getColumnIndex("completed"));
			String taskUniqueId = cursor.getString(cursor.getColumnIndex("sync_id"));

			TasksLayout taskWidget = (TasksLayout) inflater.inflate(ResourceIds.taskItemLayout, null);
			taskWidget.bindTask(this.sourceType, taskUniqueId, taskTitle, taskNote, taskListId, taskDue, -1, taskStatus, taskCompleted, depth + 1, completedCount);
			taskListLayout.addView(taskWidget);
			completedCount[0]++;
			if(taskStatus != null && taskStatus.equalsIgnoreCase("completed")) {
				completedCount[1]++;
			}
		}
		findViewById(ViewIds.expandToggle).setEnabled(true);
		cursor.close();
	}

	/**
	 * Adds one row per event in the shared store whose repeatKind is 0. The id is the event id
	 * followed by the start millis, and the due value is the end time in millis. Only the total in
	 * completedCount[0] is raised here; the completed slot is left as it was.
	 */
	private void loadCalendarTasks(int[] completedCount) {
		LinearLayout taskListLayout = (LinearLayout)findViewById(ViewIds.subtaskList);
		taskListLayout.setPadding(30, 0, 0, 0);

		Iterator iterator = PersonalCalendarMain.eventStore.eventsByKey.keySet().iterator();

		while (iterator.hasNext()) {
			try {
				String key = (String) iterator.next();
				CalendarEvent event = (CalendarEvent) PersonalCalendarMain.eventStore.eventsByKey.get(key);

				if(event != null && event.repeatKind == 0) {
					TasksLayout taskWidget = (TasksLayout) inflater.inflate(ResourceIds.taskItemLayout, null);
					taskWidget.bindTask(this.sourceType, String.valueOf(event.eventId) + String.valueOf(event.getStartMillis()), event.getDisplayTitle(), event.getDescription(), "tasklist", String.valueOf(event.getEndCalendar().getTimeInMillis()), event.getPriority(), String.valueOf(event.getRepeatBase()), event.matchesRepeatRule() ? "completed" : "", depth + 1, completedCount);
					taskListLayout.addView(taskWidget);
					completedCount[0]++;
				}
			} catch (ConcurrentModificationException cme) {
				// loading stops when the event map is changed concurrently
				break;
			}
		}
		findViewById(ViewIds.expandToggle).setEnabled(true);
	}
}
