/*
 * Supplies read-only cell values for Material rows. Several quantities, and the total price
 * derived from one of them, are computed for the id set through setId, which defaults to 0 until
 * set. Display rules blank the month name or zero the month price for some parent materials,
 * depending on their type code. Unknown fields go to the inherited lookup.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.StringUtil;

public class MaterialDataViewer extends EasyDataViewer
{
	/**
	 * Passed to each quantity getter and to the total price calculation.
	 */
	private long	id;

	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public Object getFieldValue(Object model, String field)
	{
		Material material = (Material) model;
		if ("mainMate".equals(field))
		{
			return material.isMainMate();
		}
		else if ("dispCode".equals(field)) //$NON-NLS-1$
		{
			return material.getDispCode();
		}
		else if ("allQty".equals(field)) //$NON-NLS-1$
		{
			return material.getAllQty(id);
		}
		else if ("qty".equals(field)) //$NON-NLS-1$
		{
			return material.getQty(id);
		}
		else if ("bcpQty".equals(field)) //$NON-NLS-1$
		{
			return material.getBcpQty(id);
		}
		else if ("jxQty".equals(field)) //$NON-NLS-1$
		{
			return material.getJXQty(id);
		}
		else if ("sptQty".equals(field)) //$NON-NLS-1$
		{
			return material.getSptQty(id);
		}
		else if ("RCJType".equals(field)) //$NON-NLS-1$
		{
			return StringUtil.getStringWhetherNull(MaterialTypeUtil.getTypeText(material.getRCJType()));
		}
		else if ("monName".equals(field)) //$NON-NLS-1$
		{
			// Parent materials show their month name only for the CS and CZ types; other parent
			// types show an empty string.
			if (material.hasChildren())
			{
				if (("CS".equals(material.getRCJType())) || ("CZ".equals(material.getRCJType())))
				{
					return material.getMonName();
				}

				return ""; //$NON-NLS-1$
			}

			return material.getMonName();
		}
		else if ("mateProvName".equals(field)) //$NON-NLS-1$
		{
			return material.getMateProvName();
		}
		else if ("compareType".equals(field))
		{
			// The name is resolved through the active project's executor, not from the material
			// itself.
			Project project = ProjectHelperManager.getInstance().getActiveProject();
			return project.getExecutor().getRGJCNameByCode(material.getCompareType());
		}
		else if ("marketPrice".equals(field)) //$NON-NLS-1$
		{
			return material.getMarketPrice();
		}
		else if ("totalPrice".equals(field))
		{
			// Multiplies market price by the all-quantity for the current id and rounds the result
			// with roundFloatTo at -2.
			return FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(id), -2);
		}
		else if ("monPrice".equals(field)) //$NON-NLS-1$
		{
			// A parent of type CB shows the integer 0 instead of its month price; every other
			// material shows getMonPrice.
			if (material.hasChildren())
			{
				if ("CB".equals(material.getRCJType()))
				{
					return 0;
				}
			}
			return material.getMonPrice();
		}
		else if ("priceSource".equalsIgnoreCase(field))
		{
			return material.getPriceSource();
		}

		return super.getFieldValue(model, field);
	}
}
