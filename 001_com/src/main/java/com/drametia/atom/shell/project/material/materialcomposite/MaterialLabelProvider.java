/*
 * Chooses cell background colours for material grid columns. While the provider's canEdit flag is
 * off, every cell gets the theme's uneditable colour. Otherwise, per-field lock or source checks
 * on a Material pick that colour, and every other case falls back to the base provider. The flag
 * only affects colours; editing itself is gated by the editing support's separate flag.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 材料标签 提供者
 *
 */
public class MaterialLabelProvider extends DefaultColumnLabelProvider {
    /** 是否可编辑 */
    private boolean canEdit = true;

    /**
     * 构造
     *
     * @param fieldName 字段名
     * @param mapDataViewers 公共表格查看器
     */
    public MaterialLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> mapDataViewers) {
        super(fieldName, mapDataViewers);
    }

    /**
     * 得到背景颜色
     *
     * @param element 数据元素
     * @return 背景颜色
     */
    @Override
    public Color getBackground(Object element) {
        //当其状态为不可编辑时，所有的单元格都显示为不可编辑
        if (!canEdit) {
            return getUneditableColor();
        }
        if (element instanceof Material) {
            Material mate = (Material) element;
            // Display codes of system materials are shown greyed out.
            if (StringUtil.sameStr("dispCode", getFieldName()) && mate.getMateSrc() == MateSource.SYSMate) {
                return getUneditableColor();
            }

            // A locked material greys out its aTMarketPrice column.
            if (StringUtil.sameStr("aTMarketPrice", getFieldName()) && mate.isLocked()) {
                return getUneditableColor();
            }
            //名称、规格、单位能否编辑
            if (StringUtil.sameStr("name", getFieldName()) || StringUtil.sameStr("mspec", getFieldName())
                    || StringUtil.sameStr("calcUnit", getFieldName())) {
                // One main lock covers the name, spec and unit columns together.
                if (mate.isMainLocked()) {
                    return getUneditableColor();
                }
            }

            if (StringUtil.sameStr("RCJType", getFieldName()) && mate.isRcjLocked()) {
                return getUneditableColor();
            }

            if (StringUtil.sameStr("mateProvName", getFieldName()) && mate.isProvLocked()) {
                return getUneditableColor();
            }
        }
        return super.getBackground(element);
    }

    /**
     * 得到不能编辑的颜色
     *
     * @return 不能编辑的颜色
     */
    private Color getUneditableColor() {
        // The colour is read from the theme's UNEDITABLE_CELL style on every call, so a theme
        // change takes effect on the next repaint.
        ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
        RGB rgb = csp.getBackgroundRGB();
        return ResourceManager.getColor(rgb);
    }

    /**
     * @param canEdit the canEdit to set
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
