/*
 * Tree grid whose nodes wrap Project and SubProject objects; its "type" column picks a JJZB
 * template for each row from a read-only combo. The template names come from the JJZBModel list
 * returned by IJJZBService, plus one extra entry at the end that clears the setting. Choosing a
 * template on a sub-project row rebuilds that sub-project's features and area from a JJZBTemplate.
 * On a Project row, the choice is applied to every sub-project in subPrjs. Selecting a row drives
 * the linked JJZBFeatureGridCmp: sub-project rows load their features into it, and Project rows
 * empty it. setFeatureGridCmp and setSubPrjs supply the linked grid and the list these paths use.
 */
package com.drametia.atom.shell.frame.CTabItem.jjzb;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.jjzb.JJZBInfo;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.transfer.jjzb.model.JJZBModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.celleditor.ComboBoxTextCellEditor;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeContentProvider;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JJZBSubPrcGridCmp extends BaseGridComposite {

    private List<SubProject> subPrjs;
    private List<JJZBModel> jjzbModels;
    /**
     * Template names in the same order as jjzbModels, plus CLEAR_TYPE at index jjzbModels.size();
     * setValue relies on this alignment to map a name back to its model.
     */
    private List<String> templates;

    private JJZBFeatureGridCmp featureGridCmp;
    private String CLEAR_TYPE = "清空设置";
    public JJZBSubPrcGridCmp(Composite parent, int style, String schemeName) {
	super(parent, schemeName, style);

	IJJZBService jjzbService = ServiceFactory.createService(IJJZBService.class);
	this.jjzbModels = jjzbService.getJJZBModels();
	this.templates = CollectionUtil.getFieldList(this.jjzbModels, "name", String.class);
	// Appended last so that its index equals jjzbModels.size(); for example, three models give
	// names at 0 to 2 and the clear entry at 3.
	this.templates.add(this.templates.size(), CLEAR_TYPE);

	this.grid.setRowHeaderVisible(false);
	this.columnGenerator.setEditingSupport("type", getEditorSupport());
	this.addGridEvent();
    }

    private void addGridEvent() {

	this.grid.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Only the first selected item is inspected.
		Object data = grid.getSelection()[0].getData();
		if(!(data instanceof TreeNode) || featureGridCmp == null) {
		    return;
		}
		TreeNode node = (TreeNode) data;
		Object obj = node.getData();
		if(obj instanceof Project) {
		    featureGridCmp.setInput(new Object[] {});//置空
		    featureGridCmp.setSubPrj(null);//置空
		}
		if(obj instanceof SubProject) {
		    SubProject sbPrj = (SubProject) obj;
		    featureGridCmp.setSubPrj(sbPrj);
		    refreashFeatureGridCmp(sbPrj);
		}
	    }
	});

    }
    private DefaultEditingSupport getEditorSupport() {

	return new DefaultEditingSupport(this.gridTreeViewer, "type",this.columnGenerator.getDataViewers()) {
	    private ComboBoxTextCellEditor cellEditor;
	    @Override
	    public CellEditor getCellEditor(Object element) {
		// The combo is built once, from the template names as they stand at first use, and is
		// registered with the viewer.
		if(this.cellEditor == null) {
		    this.cellEditor = new ComboBoxTextCellEditor
			    (grid,templates.toArray(new String[0]), SWT.READ_ONLY);
		    gridTreeViewer.addNewCellEditor(this.cellEditor);
		}
		if(!(element instanceof TreeNode)) {
		    return this.cellEditor;
		}
		TreeNode node = (TreeNode) element;
		Object obj = node.getData();
		if(obj instanceof SubProject) {
		    // Sub-project rows preselect the name of their current model.
		    this.cellEditor.setValue(((SubProject) obj).getModelJJZB().getName());
		}
		return this.cellEditor;
	    }
	    @Override
	    public void setValue(Object element, Object value) {
		if(!(element instanceof TreeNode) || !(value instanceof String)) {
		    return;
		}
		if(StringUtil.isStringEmptyOrNull((String) value)) {
		    return;
		}
		// The chosen name is mapped back to its model by its position in templates; a name that is
		// not found gives -1 and is ignored.
		int index = templates.indexOf(value);
		if(index < 0 || index > jjzbModels.size()) {
		    return;
		}

		JJZBModel model = null;
		if(index == jjzbModels.size()) {//清空设置
		    // The clear entry is a fresh JJZBModel with an empty id and name; setSubPrjParam
		    // stores it and then stops before reading any features.
		    model = new JJZBModel();
		    model.id = "";
		    model.name = "";
		}else {
		    model = jjzbModels.get(index);
		}
		if(model == null) {
		    return;
		}
		TreeNode node = (TreeNode) element;
		Object obj = node.getData();
		// A Project row applies the model to every sub-project in subPrjs without reloading the
		// feature grid.
		if(obj instanceof Project) {
		    for(SubProject sbPrj : subPrjs) {
			setSubPrjParam(model, sbPrj);
		    }
		}
		if(obj instanceof SubProject) {
		    SubProject sbPrj = (SubProject) obj;
		    setSubPrjParam(model, sbPrj);
		    refreashFeatureGridCmp(sbPrj);
		}
		super.setValue(element, value);
	    }

	};
    }
    /**
     * Loads the sub-project's features into the feature grid and redraws it, then hands over the
     * sub-project so the area field follows it.
     */
    private void refreashFeatureGridCmp(SubProject sbPrj) {
	featureGridCmp.setInput(sbPrj.getModelJJZB().getFeatures());
	featureGridCmp.refresh();
	featureGridCmp.setSubPrj(sbPrj);
    }
    /**
     * Does nothing when the sub-project already uses a model with the same id (per
     * StringUtil.sameStr), so reselecting the current template keeps the existing features.
     */
    private void setSubPrjParam(JJZBModel model,SubProject sbPrj) {
	JJZBInfo modelJJZB = sbPrj.getModelJJZB();

	if(StringUtil.sameStr(modelJJZB.getId(), model.id)) {
	    return;
	}
	modelJJZB.setModel(model);
	// An empty id, as from the clear entry, stops after storing the model; a real template then
	// reads its features for this one sub-project and sets both the features and the calculated
	// area.
	if(StringUtil.isStringEmptyOrNull(model.id)) {
	    return;
	}
	List<CostItem> costItems = new ArrayList<CostItem>();
	costItems.add(sbPrj);

	JJZBTemplate template = new JJZBTemplate(costItems);
	template.setTemplateInfo(model.id, model.name);
	template.readFeatureInfo();

	modelJJZB.setFeatures(template.getFeatures());
	modelJJZB.setArea(template.getCalcArea());
    }

    @Override
    public Control createTopPart(Composite parent) {
	return null;
    }

    public void setDataViewer() {
	// Tree rows are read through JJZBTreeNodeDataViewer, which supplies the type column.
	this.columnGenerator.registDataViewer(TreeNode.class, new JJZBTreeNodeDataViewer());
    }

    public void setContentProvider() {
	this.gridTreeViewer.setContentProvider(new TreeNodeContentProvider());
    }

    @Override
    public Composite createBottomPart(Composite parent) {
	return null;
    }

    public void setFeatureGridCmp(JJZBFeatureGridCmp featureGridCmp) {
	this.featureGridCmp = featureGridCmp;
    }
    public void setSubPrjs(List<SubProject> subPrjs) {
	this.subPrjs = subPrjs;
    }
}
