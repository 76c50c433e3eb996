/*
 * Builds a bordered grid tree viewer in a fill-layout composite that shows a RuleList as a tree of
 * rules. Columns come from an XML column scheme, and a RuleContentProvider supplies the rows. Rule
 * values are kept as fraction strings but shown as percentages: the value column converts when
 * read and when written, the defValue column is read-only, and a value that differs from its
 * default is drawn in red. Callers build the composite, give the content provider a CondSet, and
 * then pass a RuleList as input.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.shell.util.grid.RuleContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.RuleDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.GridTreeViewerCustomEventUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FormatUtil;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class RateDialogComposite extends Composite {
    private GridTreeViewer ruleGridTreeViewer;
    /**
     * Created in initRuleGridTreeView, so getContenProvider and setCondSet only work once a
     * constructor has run.
     */
    private RuleContentProvider contenProvider;

    public RuleContentProvider getContenProvider() {
        return contenProvider;
    }

    public void setCondSet(CondSet condSet) {
        contenProvider.setCondSet(condSet);
    }

    public GridTreeViewer getRuleGridTreeViewer() {
        return ruleGridTreeViewer;
    }
    
	/**
	 * Selection is cleared before the input is swapped, so no cell stays selected against rows
	 * from the previous list.
	 */
	public void setRuleList(RuleList ruleList){
		ruleGridTreeViewer.getGrid().deselectAll();
		ruleGridTreeViewer.setInput(ruleList);
	}


    public RateDialogComposite(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new FillLayout());
        // A null scheme file makes initRuleGridTreeView fall back to rateRuleGridScheme.xml.
        initRuleGridTreeView(this,null);
    }

    public RateDialogComposite(Composite parent, int style,String schemeFile) {
        super(parent, style);
        this.setLayout(new FillLayout());
        initRuleGridTreeView(this,schemeFile);
    }

    /**
     * Columns must be generated before the value and defValue viewers can be looked up by property
     * name. Both lookups are used without a null check, so the scheme must define both columns.
     */
    private void initRuleGridTreeView(Composite container,String schemeFile) {
        ruleGridTreeViewer = new GridTreeViewer(container, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        GridTreeViewerCustomEventUtil.gridTreeViewerEventRegist(ruleGridTreeViewer);
        Grid grid = ruleGridTreeViewer.getGrid();
        grid.setBounds(9, 10, 420, 493);
        //获取列定义
        ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
        GridProperty gridProperty = columnPersist.readScheme(
        		schemeFile!=null?schemeFile:"rateRuleGridScheme.xml");
              //动态创建列
        ColumnGenerator generator = new ColumnGenerator(ruleGridTreeViewer, gridProperty);
        //设置单个对象的数据显示
        generator.registDataViewer(Rule.class, new RuleDataViewer());
        //创建列
        generator.generateColumns();
        // 给规则表增加ContentProvider
        contenProvider=new RuleContentProvider();
        ruleGridTreeViewer.setContentProvider(contenProvider);
        GridViewerColumn valueColumn = generator.getColumnViewers().get("value");
        GridViewerColumn defValueColumn = generator.getColumnViewers().get("defValue");
        valueColumn.setEditingSupport(new DefaultEditingSupport(ruleGridTreeViewer,
		        "value",generator.getDataViewers()){
	           @Override
	           public Object getValue(Object element) {
	        	   Rule rule = (Rule) element;
	        	   // The editor opens with the percent form, so a stored 0.05 is offered for
	        	   // editing as 5, formatted by getPercentStr.
	        	   return getPercentStr(rule.getValue());
	           }
	           @Override
	           public void setValue(Object element, Object value) {
	           	// Typed text is read as a percent and stored as a fraction, so entering 50 stores
	           	// String.valueOf(0.5). A null value or unparsable text leaves the rule unchanged,
	           	// but the viewer is still refreshed.
	           	if (value != null) {
	           		Rule rule = (Rule) element;
	           		String rate = (String) value;
	           		try{
	           			double result=Double.valueOf(rate);
	           			rule.setValue(String.valueOf(result*0.01));
	           		}catch(NumberFormatException e){}
	           	}
	           	this.getViewer().refresh();
	           }
	           @Override
	           public boolean canEdit(Object element) {
	           	// 非末级不可编辑
	           	Rule rule = (Rule) element;
	           	if (rule.branchSize() < 1) {
	           		return true;
	           	} else {
	           		return false;
	           	}
	           }
           });
           // The default column gets an editing support whose canEdit is always false, so its
           // cells cannot be edited in place.
           defValueColumn.setEditingSupport(new DefaultEditingSupport(ruleGridTreeViewer,
	        "defValue",generator.getDataViewers()){
	           @Override
	           public boolean canEdit(Object element) {
	           	return false;
	           }
           });
           
        // Default values are shown as percentages, like the value column, and carry the
        // UNEDITABLE_CELL style name.
        defValueColumn.setLabelProvider(new DefaultColumnLabelProvider("defValue",generator
		        .getDataViewers()) {
            public String getStyleName() {
                return "UNEDITABLE_CELL";
            }
	        @Override
	        public Object getCellValue(Object element) {
	        	Rule rule = (Rule) element;
	        	return getPercentStr(rule.getDefValue());
	        }
        });
        valueColumn.setLabelProvider(new DefaultColumnLabelProvider("value",generator.getDataViewers()) {
            @Override
            public Object getCellValue(Object element) {
                Rule rule = (Rule) element;
                return getPercentStr(rule.getValue());
            }

            // The raw strings are compared, with a null default treated as empty. A default of
            // 0.05 and a value of 0.08 turn the cell red, and so do 0.05 and 0.050. Equal strings
            // keep the inherited colour.
            @Override
            public Color getForeground(Object element) {
                Rule rule = (Rule) element;
                String defValue = rule.getDefValue();
                if (defValue == null)
                    defValue = "";
                if (!defValue.equals(rule.getValue())) {
                    return ResourceManager.getColor(new RGB(255, 0, 0));
                }
                return super.getForeground(element);
            }
        });
        grid.setLinesVisible(true);
        grid.setHeaderVisible(true);
        // Cell selection lets single cells, not whole rows, be selected and edited.
        grid.setCellSelectionEnabled(true);

    }

    /**
     * Turns a stored fraction string into a percent string: 0.05 becomes 5, passed to
     * FormatUtil.formatDecimal with precision 3. Null is returned as null. Text that is not a
     * number comes back unchanged, because the parse failure is swallowed before value is
     * reassigned.
     */
    private String getPercentStr(String value) {
		if (value == null) {
			return value;
		}
		try {
			value = FormatUtil.formatDecimal(Double.valueOf(value) * 100, 3);
		} catch (NumberFormatException e) {
		}
		return value;
	}


}
