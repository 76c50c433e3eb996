// Stand-in for Nebula's GridColumnLabelProvider, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class GridColumnLabelProvider extends ColumnLabelProvider {
}
