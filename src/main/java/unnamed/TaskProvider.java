package unnamed;

import java.util.HashMap;

/**
 * Common base of the task sources: the names of the task lists read last, by list id.
 */
public class TaskProvider {
	public static HashMap taskListNames = new HashMap();
}
