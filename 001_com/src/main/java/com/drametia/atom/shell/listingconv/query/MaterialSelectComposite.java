/*
 * Builds a tabbed material picker: a CTabFolder with system, supplementary, project, brand-price
 * and tender-equipment tabs, plus an extension tab and a cloud tab that appear only when their
 * plugins supply them. The constructor builds every tab. setSelectionDialogReceiver then hands one
 * receiver to all of them so picks reach the caller, and getSelection reads the selected elements
 * from the tab being shown. Double-click handlers on the tabs call close(), an empty protected
 * hook. Tab switches refresh the project materials and reload the extension, cloud or brand data
 * when that tab is chosen.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.material.ExpandPluginUtil;
import com.drametia.atom.shell.extensionpoint.BaseTabExpandUtil;
import com.drametia.atom.shell.extensionpoint.IViewTabExtend;
import com.drametia.atom.shell.listingconv.query.select.SelectBCMaterialComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectBrandMateComposite;
import com.drametia.atom.shell.listingconv.query.select.SelectMaterialComposite;
import com.drametia.atom.shell.project.equipment.UserEquipment16Composite;
import com.drametia.atom.shell.project.material.ProjectMaterialComposite;
import com.drametia.atom.shell.util.inf.IExpandExtend;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.util.OperationType;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 
 * @ClassName: MaterialSelectComposite
 * @Description: 选择材料器具
 */
public class MaterialSelectComposite {
	
	/**
	 * Tab indexes follow the build order in buildMaterialTabFolder; getSelection relies on indexes
	 * 0 to 4.
	 */
	private CTabFolder materialTabFolder;//选择材料 tab页
	
	private CTabItem sysMaterialTabItem;
	private CTabItem addMaterialTabItem;
	private CTabItem proMaterialTabItem;
	private CTabItem zbEquipTabItem;//招标设备
	private CTabItem expandMaterialTabItem;
	/**
	 * Compared by identity in the second selection listener to decide when to load the brand tab's
	 * project data.
	 */
	private CTabItem brandMaterialTablItem;
	
	private SelectMaterialComposite sysMaterialComposite;//系统材料
	private SelectBCMaterialComposite addMaterialComposite;//补充材料
	private ProjectMaterialComposite proMaterialComposite;//工程材料
	private UserEquipment16Composite zbEquipmentComposite;//招标设备
	private SelectBrandMateComposite brandMaterialComposite;//品牌价
	
	private static final String SYS_MATERIAL = "系统材料";
	private static final String PROJECT_MATERIAL = "工程材料";
	private static final String ZB_EQUIP = "招标设备";
	private static final String USER_MATERIAL = "补充材料";
	private static final String EXPAND_MATERIAL = "示例造价业务系统材料";
	private static final String BRAND_MATERIAL = "品牌价";
	
	/**
	 * Null when no extension plugin is present; every use below checks it first.
	 */
	private IExpandExtend expand = ExpandPluginUtil.getExpandInf();
	/**
	 * Set by buildCloudMaterialTabItem and left null when no cloud tab is built; the listeners and
	 * setSelectionDialogReceiver check it.
	 */
	private IViewTabExtend tabExtend;
	
	/**
	 * Builds all tabs at once; the folder is given GridData, so the parent is expected to use a
	 * GridLayout.
	 */
	public MaterialSelectComposite(Composite parent, int style) {
		buildMaterialTabFolder(parent);
	}
	
	/**
	 * Every composite field is already set by the constructor. The extension and cloud tabs
	 * receive the receiver only when they exist.
	 */
	public void setSelectionDialogReceiver(ISelectionDialogReceiver composite) {
		sysMaterialComposite.setSelectionReceiver(composite);
		addMaterialComposite.setSelectionReceiver(composite);
		brandMaterialComposite.setSelectionReceiver(composite);
		proMaterialComposite.setSelectionDialogReceiver(composite);
		zbEquipmentComposite.setSelectionDialogReceiver(composite);
		
		if (expand != null) {
			expand.setSelectionDialogReceiver(composite);
		}
		if(tabExtend != null){
			tabExtend.setProperty(composite);
		}
	}
	
	/**
	 * 
	 * @Description: 构建材料选择Tab页
	 * @param parent void
	 */
	private void buildMaterialTabFolder(Composite parent) {
		materialTabFolder = new CTabFolder(parent, SWT.FLAT | SWT.BORDER);
		
		materialTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		materialTabFolder.setSimple(false);
		materialTabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		//切换Tab页时刷新工程材料及扩展材料
		materialTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Project materials are refreshed on every tab switch, whichever tab is chosen.
				proMaterialComposite.refreshTable();
				if (expandMaterialTabItem != null && expandMaterialTabItem == materialTabFolder.getSelection()) {
					if (expand != null) {
						expand.refreshComposite(expand.getExpandMateComposite());
					}
				} else if (tabExtend != null && materialTabFolder.getSelection().getText().equals("云材料")) {
					tabExtend.refreshControl();
				}
			}
		});
		
		// Build order fixes the indexes: system 0, supplementary 1, project 2, brand 3, tender
		// equipment 4, then the extension and cloud tabs when present.
		buildSysMaterialTabItem(materialTabFolder);
		buildAddMaterialTabItem(materialTabFolder);
		buildProMaterialTabItem(materialTabFolder);
		buildBrandMaterialTabItem(materialTabFolder);
		buildZBQuipmentTabItem(materialTabFolder);
		buildEXPANDMaterialTabItem(materialTabFolder);
		buildCloudMaterialTabItem(materialTabFolder);
		
		
		// The system and supplementary tabs get separate destinations, taken from
		// MateDestUtil.current with the codes 'S' and 'C'.
		MateDest mateDest = MateDestUtil.current('S');
		sysMaterialComposite.setMateDes(mateDest);
		
		MateDest userMateDest = MateDestUtil.current('C');
		addMaterialComposite.setMateDes(userMateDest);
		materialTabFolder.setSelection(0);
		// Added after the tabs exist; the brand tab's project data is loaded only when that tab
		// becomes selected.
		materialTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (materialTabFolder.getSelection() == brandMaterialTablItem ) {
					brandMaterialComposite.loadProjectPPJ();
				}
			};
		});
	}
	
	/**
	 * Asks the extension utility to add a tab in ADD mode, keyed by this class name. If it returns
	 * no extension or no grid, the method stops without attaching a double-click handler.
	 */
	private void buildCloudMaterialTabItem(CTabFolder tabFolder){
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("OPERATION_KEY", OperationType.ADD);
		tabExtend = BaseTabExpandUtil.buildTabFolder(data, tabFolder, MaterialSelectComposite.class.getName());
		if(tabExtend == null) return;
		Grid controlGrid = tabExtend.getControlGrid();
		if(controlGrid == null) return;
		controlGrid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Performs the ADD action for the double-clicked row, then calls the close hook.
				tabExtend.doDoubleClickAction(OperationType.ADD);
				close();
			}
		});
	}
	
	/**
	 * No double-click handler is attached here; the tab's data is loaded by the selection listener
	 * in buildMaterialTabFolder.
	 */
	private void buildBrandMaterialTabItem(CTabFolder tabFolder){
		OptionParams optionParams = new OptionParams(false, false, false);
		brandMaterialComposite = new SelectBrandMateComposite(tabFolder, optionParams);
		brandMaterialTablItem = new CTabItem(tabFolder, SWT.NONE);
		brandMaterialTablItem.setText(BRAND_MATERIAL);
		brandMaterialTablItem.setControl(brandMaterialComposite);
	}
	
	/**
	 * With no extension plugin, expandMaterialTabItem stays null, and the first selection listener
	 * checks for that.
	 */
	private void buildEXPANDMaterialTabItem(CTabFolder tabFolder) {
		if (expand == null) {
			return;
		}
		OptionParams optionParams = new OptionParams(false, false, false);
		expand.createMainArea(tabFolder, SWT.NONE, optionParams, OperationType.ADD);
		expand.getExpandMateGrid().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Applies the extension grid's pick in ADD mode, then calls the close hook.
				expand.doGridDoubleClickAction(expand.getExpandMateComposite(), OperationType.ADD);
				close();
			}
		});
		expandMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
		expandMaterialTabItem.setText(MaterialSelectComposite.EXPAND_MATERIAL);
		expandMaterialTabItem.setControl(expand.getExpandMateComposite());
	}
	
	/**
	 * 
	 * @Description: 构建系统材料Tab页
	 * @param tabFolder void
	 */
	private void buildSysMaterialTabItem(CTabFolder tabFolder) {
		
		OptionParams optionParams = new OptionParams(false, false, false);
		sysMaterialComposite = new SelectMaterialComposite(tabFolder, optionParams);
		// Only close() is attached to the content table's double-click; whatever else the
		// double-click does is handled inside the composite.
		sysMaterialComposite.addContentTableListiner(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
		
		// Uses whichever project is active at build time; a project activated later is not picked
		// up by this call.
		MaterialCompositeAssemble.setSelSysMateInfoProvider(sysMaterialComposite);
		
		sysMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
		sysMaterialTabItem.setText(SYS_MATERIAL);
		sysMaterialTabItem.setControl(sysMaterialComposite);
	}
	
	/**
	 * Does nothing here; because it is protected, a subclass can override it to end the
	 * surrounding dialog after a pick.
	 */
	protected void close() {
		
	}

	/**
	 * 
	 * @Description: 构建补充材料Tab页
	 * @param tabFolder void
	 */
	private void buildAddMaterialTabItem(CTabFolder tabFolder) {
		
		OptionParams optionParams = new OptionParams(false, false, false);
		addMaterialComposite = new SelectBCMaterialComposite(tabFolder, optionParams);
		// The listener is registered on the composite itself, not on a content table as for the
		// system tab.
		addMaterialComposite.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
		
		addMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
		addMaterialTabItem.setText(USER_MATERIAL);
		addMaterialTabItem.setControl(addMaterialComposite);
	}
	
	/**
	 * 
	 * @Description: 构建工程材料Tab页
	 * @param tabFolder void
	 */
	private void buildProMaterialTabItem(CTabFolder tabFolder) {
		OptionParams optionParams = new OptionParams(false, false, false);
		// super runs first, so the pick is handled before close() is called.
		proMaterialComposite = new ProjectMaterialComposite(tabFolder, SWT.NONE, optionParams) {
			@Override
			protected void doGridDoubleClickAction() {
				super.doGridDoubleClickAction();
				//选择后关闭对话框
				close();
			}
		};
		proMaterialTabItem = new CTabItem(tabFolder, SWT.NONE);
		proMaterialTabItem.setText(PROJECT_MATERIAL);
		proMaterialTabItem.setControl(proMaterialComposite);
		
	}
	
	/**
	 * 
	 * @Description: 构建招标设备Tab控件
	 * @param tabFolder void
	 */
	private void buildZBQuipmentTabItem(CTabFolder tabFolder) {
		
        // Same pattern as the project tab: the base double-click action runs, then the close hook.
        zbEquipmentComposite = new UserEquipment16Composite(tabFolder, SWT.NONE) {
            @Override
            protected void doGridDoubleClickAction() {
                super.doGridDoubleClickAction();
                //选择后关闭对话框
                close();
            }
        };
            
		zbEquipTabItem = new CTabItem(tabFolder, SWT.NONE);
		zbEquipTabItem.setText(ZB_EQUIP);
		zbEquipTabItem.setControl(zbEquipmentComposite);
	}

	/**
	 * 定位材料
	 * @param material
	 */
	public void locateMaterial(Material material) {
		// Only the system tab supports locating; this does not switch the folder to that tab.
		sysMaterialComposite.locateMaterial(material);
	}
	
	public List<Object> getSelection(){
		// Maps the selected index to its composite. It returns null when nothing is selected
		// (index -1) or when the extension or cloud tab (index 5 or above) is shown, so callers
		// must handle null.
		int index = materialTabFolder.getSelectionIndex();
		
		if (index == 0) {//系统材料
			return sysMaterialComposite.getSelectedElements();
		} else if (index == 1) {//补充材料
			return addMaterialComposite.getSelectedElements();
		} else if (index == 2) {//工程材料
			return proMaterialComposite.getSelectedElements();
		}else if (index == 3) {//品牌价
			return brandMaterialComposite.getSelectedElements();
		}else if (index == 4) {//招标设备
			return zbEquipmentComposite.getSelectedElements();
		} 
		
		return null;
	}
}
