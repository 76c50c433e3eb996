/*
 * Label provider for a material price column that sets colour, bold type and background on top of
 * the default rendering. The price-specific rules apply only when needReSetLabProvider is true:
 * the column is aTMarketPrice in a project for which is17JYJSCostQuota is true, or bTMarketPrice
 * in a project that uses before-tax prices. Locked rows and "J" rows with children are greyed in
 * any column. canEdit is set from outside and only affects the price-rule background.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class MateBAPriceColLabelProvider extends DefaultColumnLabelProvider {
	private boolean canEdit = true;

	public MateBAPriceColLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof Material) {
			Material material = (Material) element;
			// 配合比材料
			if ("CB".equals(material.getRCJType())) {
				return super.getForeground(element);
			} else if (needReSetLabProvider(material)) {
				return getPriceForeground(element, material);
			} else
				return super.getForeground(element);
		} else {
			return super.getForeground(element);
		}
	}

	/*
	 * 
	 * 判断是否需要重设置标签提供器
	 */
	private boolean needReSetLabProvider(Material material) {
		// 工程是否启用按税前价录入、招标之前的标底或控制价是否启用了新的定额造价
		IBaseItem root = material.getRoot();
		if (!(root instanceof Project)) {
			return false;
		}
		Project project = (Project) root;
		// Example: a project using before-tax prices gives true for the bTMarketPrice column; the
		// aTMarketPrice column is true only when is17JYJSCostQuota holds.
		if ((project.is17JYJSCostQuota() && StringUtil.sameStr("aTMarketPrice", getFieldName()))
				|| (project.isUseBeforeTaxPrice() && StringUtil.sameStr("bTMarketPrice", getFieldName()))) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * 没有采价且价格未修改时显示蓝色，调整后价格低于按材料类型的调整率时显示红色
	 */
	private Color getPriceForeground(Object element, Material material) {
		String monCode = material.getMonCode();
		// Blue when the material has no monCode and its price is unmodified; a zero fix rate keeps
		// the default colour. Otherwise a type rate of 0.10 against a fix rate of 0.05 gives 0.05
		// > 0, so the cell is red; an equal or higher fix rate keeps the default.
		if (monCode == null && !"POLICY".equals(monCode) && !material.isPriceModified()) {
			return ColorUtils.COLOR_BLUE;
		} else if (NumberUtil.doubleIsZero(material.getFixRate())) {
			return super.getForeground(element);
		} else {
			double reduceRate = material.getPriceFixByMateType() - material.getFixRate();
			if (reduceRate > 0) {
				return ResourceManager.getColor(255, 0, 0);
			} else {
				return super.getForeground(element);
			}
		}
	}

	@Override
	public Font getFont(Object element) {
		Font font = super.getFont(element);
		if (!(element instanceof Material)) {
			return font;
		}
		// The first FontData is the base for the bold variant built in getPriceFont.
		FontData fontData = font.getFontData()[0];
		Material material = (Material) element;
		if (needReSetLabProvider(material)) {
			return getPriceFont(font, fontData, material);
		}
		return font;
	}

	/**
	 * 询价预估价与市场价不同时加粗显示
	 * 
	 * @param font
	 * @param fontData
	 * @param material
	 * @return
	 */
	private Font getPriceFont(Font font, FontData fontData, Material material) {
		// Bold only for materials with no content or of type "CS" or "CZ", and only when monPrice
		// is non-zero and not exactly equal to the market price; for example, 12.5 against 12.0 is
		// bold, and 0 is regular.
		if (!material.hasContent() || "CS".equals(material.getRCJType()) || "CZ".equals(material.getRCJType())) {
			// 判断市场价和询价的预估价是否相等
			if (material.getMonPrice() == 0.0d || material.getMarketPrice() == material.getMonPrice()) {
				return font;
			} else {
				return ResourceManager.getFont(new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
			}
		} else {
			return font;
		}
	}

	@Override
	public Color getBackground(Object element) {
		if (element instanceof Material) {
			Material material = (Material) element;
			// 业主锁价的材料要变颜色
			if (material.isLocked()) {
				ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				if (csp != null) {
					RGB rgb = csp.getBackgroundRGB();
					if (rgb != null) {
						return ResourceManager.getColor(rgb);
					}
				}
			}
			if ("J".equals(material.getRCJType()) && material.hasChildren()) {
				ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				if (csp != null) {
					RGB rgb = csp.getBackgroundRGB();
					if (rgb != null) {
						return ResourceManager.getColor(rgb);
					}
				}
			}
			if (needReSetLabProvider(material)) {
				return getPriceBackgroud(element, material);
			}
			return super.getBackground(element);
		} else {
			return super.getBackground(element);
		}
	}

	private Color getPriceBackgroud(Object element, Material material) {
		// Yellow for a low control price takes precedence over the uneditable grey.
		if (material.isLowCtrlPrice()) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		}
		// 权限不能编辑
		if (!canEdit) {
			ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
			if (csp != null) {
				RGB rgb = csp.getBackgroundRGB();
				if (rgb != null) {
					return ResourceManager.getColor(rgb);
				}
			}
		}

		return super.getBackground(element);

	}

	/**
	 * Defaults to true and is read only in getPriceBackgroud.
	 */
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

}
