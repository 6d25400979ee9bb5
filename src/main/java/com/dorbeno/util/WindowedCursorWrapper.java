/*
 * Wraps a cursor so that it can fill a CursorWindow itself as a CrossProcessCursor, copying each
 * column as a string or a null. getWindow returns null, so a window is only filled through
 * fillWindow, and onMove accepts every move.
 */
package com.dorbeno.util;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

public final class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor {
	public WindowedCursorWrapper(Cursor cursor) {
		super(cursor);
	}

	@Override
	public final CursorWindow getWindow() {
		return null;
	}

	@Override
	public final void fillWindow(int position, CursorWindow window) {
		if(position < 0 || position > getCount()) return;

		window.acquireReference();
		try {
			// Moves one row before the start so that the first moveToNext lands on position; rows
			// are then copied until the cursor ends or the window is full.
			moveToPosition(position - 1);
			window.clear();
			window.setStartPosition(position);
			int columnNum = getColumnCount();
			window.setNumColumns(columnNum);

			// allocRow returns false when the window is full, which ends the fill. A field that
			// fails to bind drops only its own row, and the loop moves on to the next row.
			while(moveToNext() && window.allocRow()) {
				for(int i = 0; i < columnNum; i++) {
					// Every value, numbers included, is copied as text through getString.
					String field = getString(i);

					if(field != null) {
						if(!window.putString(field, getPosition(), i)) {
							// Failed to bind the field; drop the row.
							window.freeLastRow();
							break;
						}
					} else {
						if(!window.putNull(getPosition(), i)) {
							// Failed to bind the field; drop the row.
							window.freeLastRow();
							break;
						}
					}
				}
			}
		} catch(IllegalStateException e) {
		} finally {
			window.releaseReference();
		}
	}

	@Override
	public final boolean onMove(int oldPosition, int newPosition) {
		return true;
	}
}
