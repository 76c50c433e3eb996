/*
 * Specializes the TableCombo composite for AvailableQuotaSpecialty items, each shown by its spec
 * string. Loading skips non-specialty objects. When the active project's is17CostQuota is false,
 * it also skips specs ending in a year after 16. Usable items are drawn black and unusable ones
 * red. refreshTableComboStatus later recolors the existing rows by matching their text against a
 * fresh list and restores the selected text; subclasses supply doSelectionChange.
 */
package com.drametia.atom.shell.quota.composite;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public abstract class QuotaDBComposite extends AbstractTableComboComposite {

    public QuotaDBComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void createTableCombo(Composite parent) {
        super.createTableCombo(parent);

        // Shows seven rows before scrolling, instead of the base class's five.
        tableCombo.setVisibleItemCount(7);
    }

    @Override
    protected void loadTableCombo(Table table, List<?> quotaDBs) {
        // Replaces the base loading entirely, so filters added with addFilter do not affect this
        // list.
        table.removeAll();

        List<AvailableQuotaSpecialty> showDBs = new ArrayList<>();

        Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
        // Without an active project the flag stays true, so no year filtering takes place.
        boolean is17CostQuota = true;
        if (activeProject != null) {
            is17CostQuota = activeProject.is17CostQuota();
        }

        for (Object data : quotaDBs) {
            if (!(data instanceof AvailableQuotaSpecialty)) {
                continue;
            }

            AvailableQuotaSpecialty spc = (AvailableQuotaSpecialty) data;

            if (this.isFilter(spc, is17CostQuota)) {
                continue;
            }

            String spec = spc.getSpec();
            // showDBs grows in step with the rows, so positions in displayInputs still match row
            // indexes.
            showDBs.add(spc);

            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(new String[]{String.valueOf(spec)});

            if (spc.isCanUse()) {
                ti.setForeground(ResourceManager.getColor(0, 0, 0));
            } else {
                ti.setForeground(ResourceManager.getColor(255, 0, 0));
            }
        }

        displayInputs = showDBs;
    }

    /**
     * Reads the last two characters of the spec as a year. It hides the item only when the flag is
     * false, those characters pass NumberUtil.isDouble, and they sort after "16" as strings. For
     * example, a spec ending in "18" with the flag false gives "16".compareTo("18") < 0, so the
     * item is hidden; an ending of "15", or the flag true, keeps it. Assumes the spec has at least
     * two characters.
     */
    public boolean isFilter(AvailableQuotaSpecialty spc, boolean is17CostQuota) {
        String spec = spc.getSpec();
        String year = spec.substring(spec.length() - 2);
        // 非17定额项目时, 不显示16年以后的专业
        if (!is17CostQuota && NumberUtil.isDouble(year) && "16".compareTo(year) < 0) {
            return true;
        }
        return false;
    }

    @Override
    public Color getSpecialColor(Object data) {
        return null;
    }

    public void selectItem(int index) {
        // Delegates to select, so this also fires doSelectionChange.
        select(index);
    }

    @Override
    public boolean isSpecItem(Object data) {
        return false;
    }

    /**
     * 刷新tablecombo的各项颜色
     */
    public void refreshTableComboStatus(List<AvailableQuotaSpecialty> quotaDBs) {
        // Matches rows to quotaDBs by text. A row with no matching spec keeps its current color,
        // and if several specs match, the last one sets the color. The selection index is read
        // before recoloring and passed to refreshText, which rebuilds the combo's shown text for
        // that row.
        TableItem[] items = table.getItems();

        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        int selectionIndex = tableCombo.getSelectionIndex();

        for (TableItem tableItem : items) {
            String text = tableItem.getText();

            for (AvailableQuotaSpecialty spc : quotaDBs) {
                String spec = spc.getSpec();
                if (StringUtil.sameStr(text, spec)) {
                    if (spc.isCanUse()) {
                        tableItem.setForeground(ResourceManager.getColor(0, 0, 0));
                    } else {
                        tableItem.setForeground(ResourceManager.getColor(255, 0, 0));
                    }
                }
            }
        }

        // 设置完集合列表后，重置combox上的选项信息
        tableCombo.refreshText(selectionIndex);
    }

    @Override
    public String getDisplayText(Object data) {
        // Plain strings display as themselves, specialties display by spec, and any other object
        // displays as an empty string.
        if (data instanceof String) {
            return (String) data;
        }
        if (!(data instanceof AvailableQuotaSpecialty)) {
            return "";
        }
        AvailableQuotaSpecialty qDB = (AvailableQuotaSpecialty) data;
        return qDB.getSpec();
    }

    @Override
    public String getSelect() {
        return tableCombo.getText();
    }

    @Override
    public abstract void doSelectionChange();//由于不同场景下有不同的需求
}
