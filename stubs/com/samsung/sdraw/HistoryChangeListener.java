/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** Undo and redo availability after each change of the history. */
public interface HistoryChangeListener {
    void a(boolean undoable, boolean redoable);
}
