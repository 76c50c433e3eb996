// Stand-in for Nebula's GridColumnLabelProvider, written here from the callers.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/** A column label provider for grid columns (text, image, colours, font per element). */
public class GridColumnLabelProvider extends ColumnLabelProvider {
}
