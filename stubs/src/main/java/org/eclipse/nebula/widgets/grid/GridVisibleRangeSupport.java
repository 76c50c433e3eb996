// Stand-in for Nebula's GridVisibleRangeSupport, written here from the callers.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;

/**
 * Watches which rows of a {@link Grid} are painted and tells its listeners, after each paint
 * that changed them, which rows came into view.
 */
public class GridVisibleRangeSupport {
	private final Grid grid;
	private final List<IRangeChangeListener> listeners = new ArrayList<>();
	private Set<GridItem> shown = new LinkedHashSet<>();

	/** Told the rows that came into view. */
	public interface IRangeChangeListener {
		void rangeChanged(GridItem[] newlyShown);
	}

	private GridVisibleRangeSupport(Grid grid) {
		this.grid = grid;
		grid.addListener(SWT.Paint, e -> check());
	}

	public static GridVisibleRangeSupport createFor(Grid grid) {
		return new GridVisibleRangeSupport(grid);
	}

	public void addRangeChangeListener(IRangeChangeListener listener) {
		listeners.add(listener);
		grid.redraw();
	}

	private void check() {
		if (grid.isDisposed() || listeners.isEmpty()) {
			return;
		}
		Set<GridItem> now = new LinkedHashSet<>();
		GridItem item = null;
		int top = grid.getTopIndex();
		if (top >= 0 && top < grid.getItemCount()) {
			item = grid.getItem(top);
			if (!item.isVisible()) {
				item = grid.getNextVisibleItem(item, null);
			}
		}
		while (item != null && grid.isPaintItem(item)) {
			now.add(item);
			item = grid.getNextVisibleItem(item, null);
		}
		List<GridItem> added = new ArrayList<>();
		for (GridItem i : now) {
			if (!shown.contains(i)) {
				added.add(i);
			}
		}
		shown = now;
		if (!added.isEmpty()) {
			GridItem[] array = added.toArray(new GridItem[0]);
			for (IRangeChangeListener l : new ArrayList<>(listeners)) {
				l.rangeChanged(array);
			}
		}
	}
}
