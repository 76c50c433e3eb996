// Stand-in for Nebula's GridVisibleRangeSupport, written here from the callers.
package org.eclipse.nebula.widgets.grid;

public class GridVisibleRangeSupport {
	private final Grid grid;

	private GridVisibleRangeSupport(Grid grid) {
		this.grid = grid;
	}

	public static GridVisibleRangeSupport createFor(Grid grid) {
		return new GridVisibleRangeSupport(grid);
	}
}
