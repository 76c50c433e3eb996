/*
 * Edits unit rule names in a grid with one shared text editor, created on first use. setValue
 * cleans the typed name, drops empty or unchanged names, rejects names with invalid characters or
 * an existing name in the grid's rule list, and passes only the cleaned name to the base editing
 * support.
 */
package com.drametia.atom.shell.project.precision.editingsupport;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class UnitRuleNameEditingSupport extends DefaultEditingSupport
{

    public UnitRuleNameEditingSupport(GridTreeViewer gridTreeViewer, String feildName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers)
    {
        super(gridTreeViewer, feildName, mapDataViewers);
    }

    private TextCellEditorEx textCellEditor;

    @Override
    public CellEditor getCellEditor(Object element)
    {
        if (this.textCellEditor == null)
        {
            this.textCellEditor = new TextCellEditorEx(getGrid());
            this.gridTreeViewer.addNewCellEditor(this.textCellEditor);
        }
        return textCellEditor;

    }

    @Override
    public void setValue(Object element, Object value)
    {
        // Non-Rule elements are ignored without a message.
        if (!(element instanceof Rule))
        {
            return;
        }
        String newName = ((String)value).replaceAll("\u3000", " ").trim();
        if (StringUtil.isStringEmptyOrNull(newName))
        { //不能为空
            return;
        }
        Rule rule = (Rule)element;

        // Because an unchanged name returns here, the duplicate check below never finds the edited
        // rule itself.
        if (newName.equals(rule.getName()))
        { //和自身相同时，不修改
            return;
        }
        if (!StringUtil.isWin32Valid(newName))
        { //不能包含非法字符
            DialogAssistant.openInfomation(String.format("单位名称不能包含特殊字符！", newName));
            return;
        }
        // The grid's data is expected to be the unit RuleList; when it is null, the duplicate
        // check is skipped.
        RuleList unitRuleList = (RuleList)this.getGrid().getData();
        if (unitRuleList != null && unitRuleList.findRule(newName) != null)
        { //同名单位已存在
            DialogAssistant.openInfomation(String.format("单位名称【%s】已存在！", newName));
            return;
        }
        // The cleaned name is stored, not the raw typed value.
        super.setValue(element, newName);
    }
}
