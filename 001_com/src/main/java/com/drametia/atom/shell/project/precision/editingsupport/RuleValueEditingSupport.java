/*
 * Lets the user edit a value on rule rows in a grid. Only rules with no branches can be edited,
 * and every row shares one spinner editor, created on first use and registered with the viewer.
 */
package com.drametia.atom.shell.project.precision.editingsupport;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.SpinnerCellEditor;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class RuleValueEditingSupport extends DefaultEditingSupport
{

    public RuleValueEditingSupport(GridTreeViewer gridTreeViewer, String feildName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers)
    {
        super(gridTreeViewer, feildName, mapDataViewers);
    }

    @Override
    public boolean canEdit(Object element)
    {
        // The element is assumed to be a Rule; a rule with any branch is read-only, so only leaf
        // rules can be changed.
        Rule rule = (Rule)element;
        if (rule.branchSize() == 0)
        {
            return true;
        }
        return false;
    }

    private SpinnerCellEditor spinnerCellEditor;

    @Override
    public CellEditor getCellEditor(Object element)
    {
        if (spinnerCellEditor == null)
        {
            spinnerCellEditor = new SpinnerCellEditor(getGrid(), 0, 7, 1);
            this.gridTreeViewer.addNewCellEditor(spinnerCellEditor);
        }
        return this.spinnerCellEditor;
    }

}
