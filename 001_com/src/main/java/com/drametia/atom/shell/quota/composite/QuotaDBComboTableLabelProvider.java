/*
 * Supplies row colors for a table of quota specialties. An AvailableQuotaSpecialty whose isCanUse
 * is false gets red (255,0,0), and every other element gets black. Column text comes from
 * DefaultTableLabelProvider, configured with the given column properties.
 */
package com.drametia.atom.shell.quota.composite;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.table.DefaultTableLabelProvider;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.swt.graphics.Color;

public class QuotaDBComboTableLabelProvider extends DefaultTableLabelProvider {

    public QuotaDBComboTableLabelProvider(List<ColumnProperty> cProps) {
        super(cProps);
    }

    /**
     * 根据QuotaDB的属性标记Text显示颜色，目前先写死
     */
    public Color getForeground(Object element, int columnIndex) {

        // The column index is ignored, so every cell of a row gets the same color.
        if (element instanceof AvailableQuotaSpecialty) {
            AvailableQuotaSpecialty quotaSpecialty = (AvailableQuotaSpecialty) element;

            // 不可用的专业显示为红色
            if (!quotaSpecialty.isCanUse()) {
                return ResourceManager.getColor(255, 0, 0);
            }
        }

        return ResourceManager.getColor(0, 0, 0);
    }
}
