/*
 * Lets the user pick a material from several sources shown as tabs: system, supplementary,
 * project, an optional tab from the expand plugin, and an optional cloud tab built by a tab
 * extension. Each source composite reports picks to the shared ISelectionDialogReceiver, and the
 * Select button sends the first element of the active tab's selection with that tab's operation
 * type. Closing only hides the shell so the instance can be reopened, while realClose disposes it.
 * createDialogArea must run before setOperateType or getOpType, since those dereference the
 * composites and tab folder it builds.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.material.ExpandPluginUtil;
import com.drametia.atom.shell.extensionpoint.BaseTabExpandUtil;
import com.drametia.atom.shell.extensionpoint.IViewTabExtend;
import com.drametia.atom.shell.listingconv.query.MaterialCompositeAssemble;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.select.SelectBCMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectMaterialComposite;
import com.drametia.atom.shell.project.material.ProjectMaterialComposite;
import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AddBCPSubMaterialDialog extends CommonDialog {
	
	/**
	 * Passed to each source composite and to the cloud extension, and used by the Select button.
	 */
	private ISelectionDialogReceiver dialogReceiver;
	private CTabFolder materialTabFolder;
	private CTabItem sysMaterialTabItem, addMaterialTabItem, proMaterialTabItem,expandMaterialTabItem;
	private Composite cmpMaterial;
	private SelectMaterialComposite sysMaterialComposite;
	private SelectBCMaterialComposite customMaterialComposite;
	private ProjectMaterialComposite proMaterialComposite;
	/**
	 * Null when no expand plugin is available; then the expand tab is never created and
	 * expandMaterialTabItem stays null.
	 */
	private IExpandExtend expand;
	private OperationType operateType;
	private Material selMate;
	/**
	 * Null when no extension builds the cloud tab; each use checks it first.
	 */
	private IViewTabExtend tabExtend;
	
	public AddBCPSubMaterialDialog(ISelectionDialogReceiver dialogReceiver,Shell shell,Material selMate,OperationType operateType) {
		super(shell);
		this.selMate = selMate;
		this.operateType = operateType;
		this.dialogReceiver = dialogReceiver;
		expand = ExpandPluginUtil.getExpandInf();
	}
	
	/**
	 * Needs sysMaterialComposite and customMaterialComposite built by createDialogArea, so calling
	 * it earlier throws NullPointerException. The project, expand and cloud tabs are not updated,
	 * and getOpType falls back to the dialog-level operateType for them.
	 */
	public void setOperateType(OperationType operateType) {
		this.operateType = operateType;
		sysMaterialComposite.setOperationType(operateType);
		customMaterialComposite.setOperationType(operateType);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(LayOutUtil.createFillGridLayout());
		
		cmpMaterial = new Composite(container, SWT.NONE);
		cmpMaterial.setLayoutData(new GridData(GridData.FILL_BOTH));
		cmpMaterial.setLayout(new FillLayout());
		
		materialTabFolder = new CTabFolder(cmpMaterial, SWT.BORDER);
		materialTabFolder.setSimple(false);
		materialTabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		materialTabFolder.addSelectionListener(new SelectionAdapter() {
			// Runs on every tab switch: the project table is refreshed whichever tab is chosen,
			// then the expand or cloud tab is refreshed when it is the one selected. The cloud tab
			// is recognised only by its text.
			@Override
			public void widgetSelected(SelectionEvent e) {
				//更新工程材料
				proMaterialComposite.refreshTable();
				if(expandMaterialTabItem ==materialTabFolder.getSelection()){
					if(expand!=null){
						expand.refreshComposite(expand.getExpandMateComposite());
					}
				}else if(tabExtend !=null && materialTabFolder.getSelection().getText().equals("云材料")){
					tabExtend.refreshControl();
				}
			}
		});
		
		// Creation order fixes tab indices: system material is index 0, so setSelection(0) below
		// opens it, and the optional expand and cloud tabs come last.
		createSysMaterial();
		createAddMaterial();
		createProMaterial();
		createEXPANDMaterial();
		createCloudMaterialTabItem();//云材料
		// The destination from current('S') goes to the system tab and the one from current('C')
		// to the supplementary tab.
		MateDest mateDest = MateDestUtil.current('S');
		sysMaterialComposite.setMateDes(mateDest);
		MateDest userMateDest = MateDestUtil.current('C');
		customMaterialComposite.setMateDes(userMateDest);
		
		materialTabFolder.setSelection(0);
		
		// Stands in for the standard button bar, which createButtonBar suppresses by returning
		// null.
		Composite buttonBar = creatBottomBar(container);
		buttonBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Applied only now, after both composites exist; locating the preselected material
		// likewise needs sysMaterialComposite.
		setOperateType(operateType);
		
		loacate(selMate);
		return container;
	}
	
	private void createCloudMaterialTabItem() {
		Map<String,Object> data = new HashMap<>();
		data.put("RECEIVER_KEY", dialogReceiver);
		// The cloud tab is always given OperationType.ADD here, while its double-click action
		// receives the dialog's current operateType.
		data.put("OPERATION_KEY", OperationType.ADD);
		tabExtend = BaseTabExpandUtil.buildTabFolder(data,materialTabFolder,this.getClass().getName());
		if(tabExtend==null){
			return ;
		}
		
		Grid controlGrid =tabExtend.getControlGrid();
		if(controlGrid==null){
			return ;
		}
		// A double-click runs the extension's action and then hides the dialog through close();
		// the expand tab's double-click leaves it open.
		controlGrid.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e){
				tabExtend.doDoubleClickAction(operateType);
				close();//关闭对话框
			}
		});
	}

	/**
	 * Does nothing for a null material or before the dialog area exists; otherwise it remembers
	 * the material and asks the system tab to locate it.
	 */
	public void loacate(Material mate){
		if(mate!=null && sysMaterialComposite!=null){			
			selMate = mate;
			sysMaterialComposite.locateMaterial(selMate);
		}
	}
	
	@Override
	public int open() {
		return super.open();
	}
	
	/**
	 * 创建海迈造价系统材料
	 */
	private void createEXPANDMaterial() {
		if(expand==null){
			return;
		}
		final OptionParams optionParams = new OptionParams(false, false, false);
		expand.setSelectionDialogReceiver(dialogReceiver);
		expand.createMainArea(materialTabFolder,SWT.NONE,optionParams,operateType);
		// Double-clicks here go to the plugin's own action and do not close the dialog.
		expand.getExpandMateGrid().addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e){
				expand.doGridDoubleClickAction(expand.getExpandMateComposite(),operateType);
			}
		});
		expandMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
		expandMaterialTabItem.setText("海迈造价业务系统材料");
		expandMaterialTabItem.setControl(expand.getExpandMateComposite());
	}

	private void createProMaterial() {
		OptionParams optionParams = new OptionParams(false, false, false);
		proMaterialComposite = new ProjectMaterialComposite(materialTabFolder, SWT.NONE, optionParams);
		proMaterialComposite.setSelectionDialogReceiver(dialogReceiver);
		proMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
		proMaterialTabItem.setText("工程材料");
		proMaterialTabItem.setControl(proMaterialComposite);
		
		// The project composite takes the operation type only at creation; later setOperateType
		// calls do not reach it.
		proMaterialComposite.setOpType(operateType);
	}

	private void createAddMaterial() {
		Composite cmpAddMaterial = new Composite(materialTabFolder, SWT.NONE);
		GridLayout glCmpAddMaterial = new GridLayout(2, false);
		glCmpAddMaterial.marginWidth = 2;
		glCmpAddMaterial.marginHeight = 0;
		glCmpAddMaterial.horizontalSpacing = 2;

		cmpAddMaterial.setLayout(glCmpAddMaterial);
		addMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
		addMaterialTabItem.setText("补充材料");
		addMaterialTabItem.setControl(cmpAddMaterial);

		OptionParams optionParams = new OptionParams(false, false, false);
		customMaterialComposite = new SelectBCMaterialComposite(cmpAddMaterial,optionParams);
		customMaterialComposite.setSelectionReceiver(dialogReceiver);
		customMaterialComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void createSysMaterial() {
		Composite cmpSysMaterial = new Composite(materialTabFolder, SWT.NONE);
		GridLayout glCmpSysMaterial = new GridLayout(2, false);
		glCmpSysMaterial.marginWidth = 2;
		glCmpSysMaterial.marginHeight = 0;
		glCmpSysMaterial.horizontalSpacing = 2;
		cmpSysMaterial.setLayout(glCmpSysMaterial);
		sysMaterialTabItem = new CTabItem(materialTabFolder, SWT.NONE);
		sysMaterialTabItem.setText("系统材料");
		sysMaterialTabItem.setControl(cmpSysMaterial);

		OptionParams optionParams = new OptionParams(false, false, false);
		sysMaterialComposite = new SelectMaterialComposite(cmpSysMaterial,optionParams);
		MaterialCompositeAssemble.setSelSysMateInfoProvider(sysMaterialComposite);
		sysMaterialComposite.setSelectionReceiver(dialogReceiver);
		sysMaterialComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private Composite creatBottomBar(Composite parent) {
		Composite cmpBottomBar = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 3;
		layout.verticalSpacing = 20;
		layout.marginWidth = 10;
		cmpBottomBar.setLayout(layout);
		// Select keeps the dialog open, so several materials can be inserted one after another;
		// each click sends only the first selected element.
		Button select = new Button(cmpBottomBar, SWT.NONE);
		select.setText("选择(&S)");
		select.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		select.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				List<? extends Object> selectedElements = getSelectedElements();
				if(CollectionUtil.isEmpty(selectedElements)){
					return;
				}
				dialogReceiver.insertSelection(selectedElements.get(0), getOpType());
			}
		});
		Button cancel = new Button(cmpBottomBar, SWT.NONE);
		cancel.setText("关闭(&C)");
		cancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// Close only hides the shell, the same as close() and cancelPressed.
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				closeDialog();
			}
		});
		return cmpBottomBar;
	}

	/**
	 * System and supplementary tabs report their own composite's type; every other tab, and no
	 * selection at all, uses the dialog-level operateType.
	 */
	public OperationType getOpType() {
		if (materialTabFolder.getSelection() == sysMaterialTabItem) {
			return sysMaterialComposite.getOperationType();
		} else if (materialTabFolder.getSelection() == addMaterialTabItem) {
			return customMaterialComposite.getOperationType();
		} else {
			return operateType;
		}
	}

	/**
	 * Returns null when the selected tab matches none of the known items. The cloud tab is again
	 * matched by text, so a cloud tab with other text yields null.
	 */
	public List<? extends Object> getSelectedElements() {
		if (materialTabFolder.getSelection() == sysMaterialTabItem) {
			return sysMaterialComposite.getSelectedElements();
		} else if (materialTabFolder.getSelection() == addMaterialTabItem) {
			return customMaterialComposite.getSelectedElements();
		} else if (materialTabFolder.getSelection() == proMaterialTabItem) {
			return proMaterialComposite.getSelectedElements();
		} else if (materialTabFolder.getSelection() == expandMaterialTabItem) {
			return expand.getSelectedElements(expandMaterialTabItem.getControl());
		}else if(tabExtend!=null && materialTabFolder.getSelection().getText().equals("云材料")){
			return tabExtend.getSelectedElements();
		}
		return null;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(750, 450);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择材料");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Hides without disposing, so the widgets and their selection state remain for the next
	 * open().
	 */
	public void closeDialog(){
		getShell().setVisible(false);
	}
	
	/**
	 * Returns true although nothing is disposed; realClose is the call that disposes the shell.
	 */
	@Override
	public boolean close() {
		// 只隐藏对话框，真正关闭使用realClose
		cancelPressed();
		return true;
	}

	/**
	 * The only path to the inherited JFace close, which disposes the shell.
	 */
	public boolean realClose(){
		return super.close();
	}
	
	@Override
	protected void cancelPressed() {
		// Guarded because the shell is null before the dialog is created and after realClose.
		if(getShell()!=null){
			getShell().setVisible(false);
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return null;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Centers the 750x450 initial size through DialogUtil instead of the default placement.
		return DialogUtil.getCenterInitialLocation(initialSize);
	}
}
