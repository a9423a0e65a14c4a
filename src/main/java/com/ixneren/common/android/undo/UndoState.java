package com.ixneren.common.android.undo;

/**
 * One step that an undo stack can go back to.
 */
public interface UndoState {
}
