/*
 * A dialog that lets the user pick a variable and hand it to a receiver. It has two tabs: one
 * lists the project's description variables, and the other lists the items of a fee survey loaded
 * through FeeSurveyManager. Both tabs use grids built by one factory method. Double-clicking a row
 * or pressing the add button sends the selected row to the receiver through insertSelection, and
 * the dialog stays open so that several variables can be inserted in one session. The standard
 * button bar is suppressed and replaced by a custom bar with add and close buttons.
 */
package com.drametia.atom.shell.editor;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.shell.flatsumcostview.FeeSurveyManager;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.IDialog;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class VariableDialog extends CommonDialog {

	/**
	 * Gets every chosen row through insertSelection, either as a SurveyItem or as the GridItem
	 * itself.
	 */
	private IDialog receiver;// 接收者
	private Project project;// 项目
	/**
	 * Optional top-left position for the dialog; when it is null, getInitialLocation falls back to
	 * the default placement.
	 */
	private Point iniPoint;

	private BaseGridComposite surveyParamGridCmp;
	private BaseGridComposite costParamGridCmp;

	private HCTabFolder tabFolderParam;

	/**
	 * Name of the fee survey that buildCostParams asks FeeSurveyManager for; it fills the cost
	 * tab.
	 */
	private static final String FEE_SURVEY_NAME="FeeDetaiSurvey.xml";
	
	public VariableDialog(IDialog receiver, Project project) {
		// Display.getCurrent() returns null off the UI thread, so this constructor must be called
		// on the SWT UI thread.
		super(Display.getCurrent().getActiveShell());
		this.receiver = receiver;
		this.project = project;
	}

	public VariableDialog(Shell shell, IDialog receiver, Project project) {
		super(shell);
		this.receiver = receiver;
		this.project = project;
	}

	public VariableDialog(IDialog receiver, Project project, Point iniPoint) {
		this(receiver, project);
		this.iniPoint = iniPoint;
	}

	/**
	 * Each tab's control must be a BaseGridComposite, because addVariable casts the selected tab's
	 * control to that type.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(LayOutUtil.createFillGridLayout());

		tabFolderParam = WidgetFactory.createTabFolder(container);
		tabFolderParam.setLayoutData(new GridData(GridData.FILL_BOTH));

		CTabItem cTabItem = new CTabItem(tabFolderParam, SWT.NONE);
		cTabItem.setText("概况参数");
		this.surveyParamGridCmp = createSurveyVarPart(tabFolderParam);
		// The grid has data viewers registered only for String and SurveyItem elements, so these
		// lists should hold those types.
		this.surveyParamGridCmp.setInput(project.getDescriptionVariableList());
		cTabItem.setControl(this.surveyParamGridCmp);

		cTabItem = new CTabItem(tabFolderParam, SWT.NONE);
		cTabItem.setText("费用汇总");
		this.costParamGridCmp = createSurveyVarPart(tabFolderParam);
		this.costParamGridCmp.setInput(buildCostParams());
		cTabItem.setControl(this.costParamGridCmp);

		// Selecting the first tab up front means addVariable always finds a selected tab, even
		// before the user clicks one.
		tabFolderParam.setSelection(0);

		// Since createButtonBar returns null, the custom bar is stored in the inherited buttonBar
		// field in its place.
		this.buttonBar = createBottomBar(container);
		this.buttonBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return container;
	}

	/**
	 * When no fee survey is found, a fresh Survey built with a null argument supplies the list, so
	 * setInput is not given the result of a null survey.
	 */
	private List<SurveyItem> buildCostParams() {
		Survey survey=FeeSurveyManager.getManager().getFeeSurvey(project, FEE_SURVEY_NAME);
		if (survey==null){
			survey=new Survey(null);
		}
		return survey.getSurveyItems();
	}

	/**
	 * A preset iniPoint is returned unchanged and initialSize is ignored.
	 */
	protected Point getInitialLocation(Point initialSize) {
		if (iniPoint == null)
			return super.getInitialLocation(initialSize);
		return iniPoint;
	}

	/**
	 * Builds a grid from the shared scheme file. Double-clicking a row in it calls addVariable.
	 * Two viewers, chosen by element class, supply the "name" column, and every other field goes
	 * to the EasyDataViewer default.
	 */
	private BaseGridComposite createSurveyVarPart(Composite container) {
		BaseGridComposite surveyParmCmp = new BaseGridComposite(container, "variableDialogGridScheme.xml", SWT.NONE) {
			public void createGridPart(Composite parent) {
				super.createGridPart(parent);
				// With cell selection off, selection works by whole rows, which matches the row
				// index that addVariable reads.
				grid.setCellSelectionEnabled(false);
				gridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
					@Override
					public void doubleClick(DoubleClickEvent event) {
						addVariable();
					}
				});
			}
		};

		surveyParmCmp.registDataViewer(new EasyDataViewer() {
			public Object getFieldValue(Object obj, String fieldName) {
				if ("name".equals(fieldName)) {
					return ((String) obj).toString();
				}
				return super.getFieldValue(obj, fieldName);
			}
		}, new Class[] { String.class });

		surveyParmCmp.registDataViewer(new EasyDataViewer() {
			public Object getFieldValue(Object obj, String fieldName) {
				if ("name".equals(fieldName)) {
					return ((SurveyItem) obj).getName();
				}
				return super.getFieldValue(obj, fieldName);
			}
		}, new Class[] { SurveyItem.class });

		return surveyParmCmp;
	}

	private Composite createBottomBar(Composite container) {
		Composite cmpBar = new Composite(container, SWT.NONE);
		// In this two-column layout the add button takes the spare width and aligns right, which
		// pushes both buttons to the right edge.
		GridLayout gridlayout = new GridLayout(2, false);
		cmpBar.setLayout(gridlayout);
		WidgetFactory.createButton(cmpBar, " 添 加 ", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addVariable();
			}
		}).setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		WidgetFactory.createButton(cmpBar, " 关 闭 ", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				VariableDialog.this.close();
			}
		});
		return cmpBar;
	}

	protected boolean isResizable() {
		return true;
	}

	protected Point getInitialSize() {
		// Default size is 400 by 500 pixels; because isResizable returns true, the user can change
		// it.
		return new Point(400, 500);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("插入变量");
	}

	protected Control createButtonBar(Composite parent) {
		// Returning null removes the default dialog buttons; createDialogArea adds the bottom bar
		// instead.
		return null;
	}

	/**
	 * Reads the selected row of the grid in the active tab. If nothing is selected the index is
	 * -1, and nothing happens, as with any out-of-range index. SurveyItem data is passed on as the
	 * item itself; anything else is passed as the GridItem wrapper, so the receiver must accept
	 * both.
	 */
	private void addVariable() {
		CTabItem selTabItem = tabFolderParam.getSelection();
		BaseGridComposite gridCmp = (BaseGridComposite) selTabItem.getControl();
		Grid grid = gridCmp.getGrid();
		if (grid != null) {
			int selectionIndex = grid.getSelectionIndex();
			if (selectionIndex >= 0 && selectionIndex < grid.getItemCount()) {
				GridItem item = grid.getItem(selectionIndex);
				if (item.getData() instanceof SurveyItem) {
					receiver.insertSelection(item.getData());
				} else {
					receiver.insertSelection(item);
				}
			}
		}
	}

}
