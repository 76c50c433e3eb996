/*
 * Renders equipment grid cells. The check-cell selection is skipped when
 * MateEquipUtil.isNotSBTypeEquipment reports true for the row's data, and painting is left to
 * DefaultCellRenderer.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.cost.business.audit.MateEquipUtil;

import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.GC;

	public class EquipmentCellRender extends DefaultCellRenderer
	{
		@Override
		protected void doSelectCheckCell(GridItem item)
		{
			Object data = item.getData();
			
			if(MateEquipUtil.isNotSBTypeEquipment(data))
				return;
			
			super.doSelectCheckCell(item);
		}

		@Override
		public void paint(GC gc, Object value)
		{
			super.paint(gc, value);
		}
	}
