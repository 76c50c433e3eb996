/*
 * Shows the pricing conditions of the current project and of the clipboard project side by side,
 * so the user can choose which set to keep when pasting. The constructor builds desCondSet from
 * the target's cost item. It then builds srcCondSet from the clipboard conditions, keeping only
 * names that also appear in desCondSet. createControl builds two grids and two radio buttons.
 * Choosing a side, by double-click or by radio, draws text lines on the other grid. hasContent
 * tells whether any shared condition differs, and recordSrcCondSet turns the user's choice into a
 * result set.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.extend.clipboard.ClipModel;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class CondSetConflictPage extends WizardPage {
	private ClipModel model;
	private BaseItem target;
	/**
	 * Conditions of the current project with "发包面积" removed; genTargetCondSet always assigns a new
	 * set, so this is non-null after construction.
	 */
	private CondSet desCondSet;
	/**
	 * Clipboard conditions limited to names present in desCondSet and in its order; null when
	 * either side has no conditions.
	 */
	private CondSet srcCondSet;

	private HButton btnDes;
	private HButton btnsrc;
	private ConflictCondSetGridComposite desGridCmp;
	private ConflictCondSetGridComposite srcGridCmp;

	private ConflictCondSetFilter desViewerFilter;
	private ConflictCondSetFilter srcViewerFilter;

	public CondSetConflictPage(BaseItem target, ClipModel model) {
		super("CondSet");
		setTitle("计价条件选项");
		setDescription("剪切板与当前工程使用不同计价条件，用户可以选取剪切板工程的计价条件或者当前工程的计价条件。");
		this.model = model;
		this.target = target;
		srcViewerFilter = new ConflictCondSetFilter();
		desViewerFilter = new ConflictCondSetFilter();
		// Must run before genSrcCondSet, which reads desCondSet to pick and order the clipboard
		// conditions.
		genTargetCondSet(this.target);
		genSrcCondSet(desCondSet, model.getSrcCondSet());
	}

	/**
	 * 生成源工程计价条件
	 */
	private void genSrcCondSet(CondSet desCond, CondSet srcCond) {
		// Reset first so every early return leaves null, which hasContent and updatePage read as
		// nothing to compare or show.
		srcCondSet = null;
		if (srcCond == null || CollectionUtil.isEmpty(srcCond.getCondList())) {
			return;
		}
		if (desCond == null || CollectionUtil.isEmpty(desCond.getCondList())) {
			return;
		}
		// The name is removed from the clipboard set passed in before any condition is copied from
		// it.
		srcCond.deleteCond("发包面积");
		srcCondSet = new CondSet("", "");
		// Walking desCond backwards and inserting at index 0 keeps desCond's order. For example,
		// desCond A,B,C with clipboard A and C gives A,C. Names the clipboard lacks are skipped,
		// and each kept condition is cloned before it is added.
		for (int i = desCond.subSize() - 1; i >= 0; i--) {
			try {
				Cond cond = srcCond.getCond(desCond.getCondNameByIndex(i));
				if (cond != null) {
					srcCondSet.getCondList().add(0, cond.clone());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 生成当前工程计价条件
	 */
	private void genTargetCondSet(BaseItem item) {
		desCondSet = new CondSet("", "");
		if (item instanceof CostItem) {
			CostItem ci = (CostItem) item;
			// When the target is itself of the clipboard's item class, conditions are read from
			// its owner instead.
			if (ci.getClass() == model.getClipClassType()) {
				ci = (CostItem) ci.getOwner();
			}
			desCondSet.clear();
			ci.getAllCondSet(desCondSet);
			desCondSet.deleteCond("发包面积");
		}
	}

	/**
	 * 记录结果计价条件
	 */
	public CondSet recordSrcCondSet() {
		// Null means keep the current project's conditions; btnDes exists only after
		// createControl, so this must be called after the page is built.
		if (btnDes.getSelection()) {
			return null;
		}
		try {
			// The result takes its structure and order from the current project and its values
			// from the clipboard. For example, current X=1, Y=2 and clipboard Y=5 give X=1, Y=5.
			// Names the clipboard lacks keep their current value, and "单位工程类别" always keeps the
			// current value.
			CondSet condSet = desCondSet.clone();
			for (Cond cd : condSet.getCondList()) {
				if ("单位工程类别".equals(cd.getName())) {
					continue;
				}
				Cond fcd = srcCondSet.getCond(cd.getName());
				if (fcd != null) {
					cd.setValue(fcd.getValue());
				}
			}
			return condSet;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void createControl(Composite parent) {
		HComposite cmpContainer = createGridPart(parent);
		createToolBar(cmpContainer);
		setControl(cmpContainer);
	}

	private HComposite createGridPart(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		createLeftDestGridPart(cmpContainer);
		createRightSrcGridPart(cmpContainer);
		return cmpContainer;
	}

	/**
	 * 创建右侧剪切板工程计价条件表格
	 */
	private void createRightSrcGridPart(HComposite cmpContainer) {
		srcGridCmp = new ConflictCondSetGridComposite(cmpContainer, SWT.NONE, "readOnlyCondSetGridScheme.xml") {

			@Override
			public String getTitle() {
				return "剪切板工程计价条件";
			}

			@Override
			public void doGridDoubleClick() {
				doSelectSrcCondSet();
			}

			@Override
			public ViewerFilter getGridFilter() {
				return srcViewerFilter;
			}
		};
		srcGridCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * 创建左侧当前工程计价条件表格
	 */
	private void createLeftDestGridPart(HComposite cmpContainer) {
		// The container's two equal columns are set here because the left grid is created first.
		// The two grids fill the first row, and the buttons created later land under their grids.
		cmpContainer.setLayout(new GridLayout(2, true));
		desGridCmp = new ConflictCondSetGridComposite(cmpContainer, SWT.NONE, "readOnlyCondSetGridScheme.xml") {
			@Override
			public String getTitle() {
				return "当前工程计价条件";
			}

			@Override
			public void doGridDoubleClick() {
				doSelectDesCondSet();
			}

			@Override
			public ViewerFilter getGridFilter() {
				return desViewerFilter;
			}
		};
		desGridCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void createToolBar(HComposite cmpContainer) {
		btnDes = WidgetFactory.createRadioButton(cmpContainer, "取当前工程计价条件", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends a synthetic double-click to the grid, so the grid's mouse listener runs
				// the same selection path as a real double-click.
				desGridCmp.getGrid().notifyListeners(SWT.MouseDoubleClick, new Event());
			}
		});
		btnDes.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		btnsrc = WidgetFactory.createRadioButton(cmpContainer, "取剪切板工程计价条件", new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				srcGridCmp.getGrid().notifyListeners(SWT.MouseDoubleClick, new Event());
			}
		});
		btnsrc.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		// The current project is the default choice; notifying the listener runs the selection
		// path so the clipboard grid is marked from the start.
		btnDes.setSelection(true);
		btnDes.notifyListeners(SWT.Selection, new Event());
	}

	private void doSelectDesCondSet() {
		// Text lines are drawn on the side not chosen, and the refresh repaints the rows.
		srcGridCmp.getGrid().setDrawTextLine(true);
		srcGridCmp.getGridTreeViewer().refresh();

		desGridCmp.getGrid().setDrawTextLine(false);
		desGridCmp.getGridTreeViewer().refresh();

		// Both radios are set explicitly because a double-click on a grid does not change radio
		// state by itself.
		btnDes.setSelection(true);
		btnsrc.setSelection(false);
	}

	private void doSelectSrcCondSet() {
		desGridCmp.getGrid().setDrawTextLine(true);
		desGridCmp.getGridTreeViewer().refresh();

		srcGridCmp.getGrid().setDrawTextLine(false);
		srcGridCmp.getGridTreeViewer().refresh();

		btnsrc.setSelection(true);
		btnDes.setSelection(false);
	}

	/**
	 * 判断剪切板工程计价条件与当前工程计价条件是否存在差异
	 */
	public boolean hasContent() {
		// Returns false when either side is missing. Otherwise it returns true on the first
		// condition shared by name whose values differ by StringUtil.sameStr, skipping "单位工程类别"
		// and names the clipboard lacks.
		if (srcCondSet == null || desCondSet == null)
			return false;
		for (int i = desCondSet.subSize() - 1; i >= 0; i--) {
			Cond desItem = desCondSet.getCond(i);
			if ("单位工程类别".equals(desItem.getName())) {
				continue;
			}
			Cond findCond = srcCondSet.getCond(desItem.getName());
			if (findCond == null) {
				continue;
			}
			if (!StringUtil.sameStr(desItem.getValue(), findCond.getValue())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Inputs are reloaded each time the page is shown.
		if (visible) {
			updatePage();
		}
	}

	private void updatePage() {
		if (desCondSet != null) {
			desGridCmp.setInput(desCondSet.getCondList());
		}
		// With no clipboard set, the right grid keeps no input.
		if (srcCondSet != null) {
			srcGridCmp.setInput(srcCondSet.getCondList());
		}
	}
}
