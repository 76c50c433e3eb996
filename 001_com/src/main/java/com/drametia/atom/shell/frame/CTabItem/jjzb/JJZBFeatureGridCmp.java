/*
 * Grid composite that edits the "value" column of JJZBFeature rows and shows an area text field
 * and a button below the grid. Cell edits are checked by each feature's value class: Integer
 * features get an editor that filters keys to integer digits and refuses negative or unparseable
 * input, and Double or Float features get a decimal-digit editor. The area field writes into the
 * JJZBInfo held in modelJJZB as its text changes. The button fills the field with the calculated
 * area from a JJZBTemplate built for the current SubProject. Until createBottomPart has built
 * txtArea, setSubPrj only stores the sub-project.
 */
package com.drametia.atom.shell.frame.CTabItem.jjzb;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.jjzb.JJZBFeature;
import com.drametia.atom.cost.business.jjzb.JJZBInfo;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.celleditor.TextCellEditorEx;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.EventUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class JJZBFeatureGridCmp extends BaseGridComposite {
    private Text txtArea;
    /**
     * The JJZBInfo whose area the text field edits; it is null when no sub-project with features
     * is set, and the modify listener then does nothing.
     */
    private JJZBInfo modelJJZB;
    private Button btnSum;
    /**
     * Current sub-project; the listeners check it and its features list to decide whether typing
     * into the area field is allowed.
     */
    private SubProject subPrj;


    public JJZBFeatureGridCmp(Composite parent, int style, String schemeName) {
	super(parent, schemeName, style);

	// Replaces the editing support of the value column with one that picks the editor and the
	// validation from each feature's value class.
	columnGenerator.getColumnViewers().get("value").setEditingSupport(getEditingSupport());
    }

    private DefaultEditingSupport getEditingSupport() {
	return new DefaultEditingSupport(gridTreeViewer, "value",this.columnGenerator.getDataViewers()) {

	    // Both editors are created lazily and then reused for every row of the same value class.
	    private TextCellEditorEx numTextEditor;
	    private TextCellEditorEx intTextEditor;

	    @Override
	    public CellEditor getCellEditor(Object element) {
		if(!(element instanceof JJZBFeature)) {
		    return super.getCellEditor(element);
		}
		JJZBFeature feature = (JJZBFeature) element;
		// Integer features get the integer-only editor, which is registered with the viewer once,
		// when it is first created.
		if(Integer.class == feature.getValueCls()) {
		    if(this.intTextEditor == null) {
			this.intTextEditor = new TextCellEditorEx(grid) {

			    @Override
			    protected Control createControl(Composite parent) {
				super.createControl(parent);

				text.addKeyListener(new KeyAdapter() {
				    @Override
				    public void keyPressed(KeyEvent e) {
					if(e.character != SWT.CR){//仅对非换行时进行控制
					    EventUtil.inputIntDigit(e);
					}
				    }
				});
				return this.text;
			    }
			};
			gridTreeViewer.addNewCellEditor(this.intTextEditor);
		    }
		    return this.intTextEditor;
		}
		// Double and Float features share one editor that allows decimal digits; other value
		// classes and non-feature rows fall through to the default editor.
		if(Double.class == feature.getValueCls() || Float.class == feature.getValueCls()) {
		    if(this.numTextEditor == null) {
			this.numTextEditor = new TextCellEditorEx(grid) {
			    @Override
			    protected Control createControl(Composite parent) {
				super.createControl(parent);

				text.addKeyListener(new KeyAdapter() {
				    @Override
				    public void keyPressed(KeyEvent e) {
					if(e.character != SWT.CR){//仅对非换行时进行控制
					    EventUtil.inputDigit(e);
					}
				    }
				});
				return this.text;
			    }
			};
		    }
		    return this.numTextEditor;
		}

		return super.getCellEditor(element);
	    }
	    @Override
	    public void setValue(Object element, Object value) {
		if(!(element instanceof JJZBFeature)) {
		    return;
		}
		JJZBFeature feature = (JJZBFeature) element;
		// Empty or null text goes straight to the default setter, so a value can be cleared
		// whatever its class.
		if(StringUtil.isStringEmptyOrNull((String) value)) {
		    super.setValue(element, value);
		    return;
		}
		if(Double.class == feature.getValueCls() ||
			Float.class == feature.getValueCls() || Integer.class == feature.getValueCls()) {
		    // Numeric features silently drop text that NumberUtil.isDouble rejects, which leaves
		    // the old value in place.
		    if(!NumberUtil.isDouble((String) value)) {
			return;
		    }
		    if(Integer.class == feature.getValueCls()) {
			// For Integer features the text must also parse as an int: a negative number shows a
			// dialog and is dropped, and any text that Integer.parseInt rejects, such as a decimal
			// or a value past int range, shows the other dialog and is dropped.
			try {
			    int param = Integer.parseInt((String) value);
			    if(param < 0) {
				DialogAssistant.openInfomation("请输入正整数");
				return;
			    }
			}catch (Exception e) {
			    DialogAssistant.openInfomation("数值越界，请重新输入");
			    return;
			}
		    }
		    super.setValue(element, value);
		}else {
		    super.setValue(element, value);
		}
	    }

	};
    }

    @Override
    public Control createTopPart(Composite parent) {

	return null;
    }
    public void setDataViewer() {

	// Registers EasyDataViewer for JJZBFeature rows, so their columns are read through the generic
	// viewer.
	this.columnGenerator.registDataViewer(JJZBFeature.class, new EasyDataViewer());
    }

    public void setContentProvider() {
	this.gridTreeViewer.setContentProvider(new CommonContentProvider());
    }
    @Override
    public Composite createBottomPart(Composite parent) {
	Composite composite = new Composite(parent,SWT.NONE);
	GridLayout gridLayout = new GridLayout();
	gridLayout.marginWidth = 0;
	gridLayout.marginHeight = 0;
	// Three columns place the label, the area field and the button on one row.
	gridLayout.numColumns = 3;
	composite.setLayout(gridLayout);
	composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	Label lblArea = new Label(composite,SWT.NONE);
	lblArea.setText("指标面积");

	this.txtArea = new Text(composite,SWT.BORDER);
	GridData gridData = new GridData(120, SWT.DEFAULT);
	txtArea.setLayoutData(gridData);

	btnSum = new Button(composite,SWT.NONE);
	btnSum.setText("恢复为概况面积");
	btnSum.setToolTipText("使用单项工程概况建筑面积作为指标面积");

	// Listeners are attached only after txtArea and btnSum exist, because addListener dereferences
	// both.
	addListener();
	return null;
    }
    private void addListener() {
	//建筑面积只能输入数值
	txtArea.addVerifyListener(new VerifyListener() {

	    // Checks run in order: null text is refused, an empty insert (a deletion) is allowed even
	    // without a sub-project, and only then do the missing sub-project and the blank-text
	    // checks apply.
	    public void verifyText(VerifyEvent e) {

		String text = e.text;
		if(text == null) {
		    e.doit = false;
		    return;
		}
		if(text.isEmpty()){//直接删除所有数字的情况
		    e.doit = true;//删除所有文本是ok的
		    return;
		}
		// Without a sub-project whose model has features, every insertion is refused, although
		// deletions still pass the check above.
		if(subPrj == null || CollectionUtil.isEmpty(subPrj.getModelJJZB().getFeatures())) {
		    e.doit = false;
		    return;
		}

		if(text.trim().isEmpty()){//直接输入空格的情况
		    e.doit = false;
		    return;
		}
		if(text.contains(".")) {//有小数点的情况，判断组装完的数据是否合法
		    // For the check, the insert is appended to the whole current text; for example, "12"
		    // plus ".5" is checked as "12.5".
		    e.doit = NumberUtil.isDouble(txtArea.getText() + text);
		    e.text = e.text.trim();
		    return;
		}else {
		    // An insert without a decimal point is checked on its own, not joined to the existing
		    // text.
		    if(!NumberUtil.isDouble(text)) {
			e.doit = false;
			return;
		    }
		}
		// Spaces around an accepted insert are removed, in both branches.
		e.text = e.text.trim();
	    }
	});
	// Pushes each change into modelJJZB. Empty text sets the area to 0.0. Non-numeric text shows a
	// dialog and clears the field, which re-enters this listener with empty text, so the area ends
	// as 0.0. An area equal to the stored one, per NumberUtil.sameDouble, is not written again.
	txtArea.addModifyListener(new ModifyListener() {

	    public void modifyText(ModifyEvent e) {
		if(modelJJZB == null) {
		    return;
		}
		String strArea = txtArea.getText();
		if(StringUtil.isStringEmptyOrNull(strArea)) {
		    modelJJZB.setArea(0.0);
		    return;
		}
		if(!NumberUtil.isDouble(strArea)) {
		    DialogAssistant.openInfomation("请输入数字");
		    txtArea.setText("");
		    return;
		}
		Double area = Double.valueOf(strArea);
		if(NumberUtil.sameDouble(modelJJZB.getArea(), area)) {
		    return;
		}
		modelJJZB.setArea(area);
	    }
	});

	// While no sub-project with features is set, key presses are cancelled entirely; otherwise
	// EventUtil.inputDigit filters them.
	txtArea.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		if(subPrj == null || CollectionUtil.isEmpty(subPrj.getModelJJZB().getFeatures())) {
		    e.doit = false;
		    return;
		}
		EventUtil.inputDigit(e);
	    }
	});

	//恢复成概况面积
	//目前只有单项工程可以恢复
	btnSum.addSelectionListener(new SelectionAdapter() {
	    // Builds a JJZBTemplate over a list that holds only this sub-project and points it at the
	    // current model's id and name. Its calculated area is written into the field, and the
	    // modify listener then stores it in modelJJZB.
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if(subPrj == null || modelJJZB == null) {
		    return;
		}
		List<CostItem> costItems = new ArrayList<CostItem>();
		costItems.add(subPrj);

		JJZBTemplate template = new JJZBTemplate(costItems);
		template.setTemplateInfo(modelJJZB.getId(), modelJJZB.getName());

		txtArea.setText(StringUtil.formatDoubleValue(template.getCalcArea()));
	    }
	});
    }


    public void refresh() {
	GridUtil.refreshGrid(this.gridTreeViewer);
    }

    /**
     * Syncs the bottom part with a sub-project. With no sub-project or no features, modelJJZB is
     * cleared before the field is emptied, so the modify listener returns early and writes
     * nothing, and the button is disabled.
     */
    public void setSubPrj(SubProject subPrj) {
	this.subPrj = subPrj;
	if(this.txtArea == null) {
	    return;
	}
	if(subPrj == null || CollectionUtil.isEmpty(subPrj.getModelJJZB().getFeatures())) {
	    this.modelJJZB = null;
	    this.txtArea.setText("");

	    this.btnSum.setEnabled(false);

	    return;
	}

	this.modelJJZB = this.subPrj.getModelJJZB();
	String strArea = StringUtil.formatDoubleValue(this.modelJJZB.getArea());
	// strArea is read before the field is emptied, because emptying fires the modify listener,
	// which sets the new model's area to 0.0; the next setText writes the formatted value back.
	this.txtArea.setText("");
	this.txtArea.setText(strArea);

	this.btnSum.setEnabled(true);
    }

}
