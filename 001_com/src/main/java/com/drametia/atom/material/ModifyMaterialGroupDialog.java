/*
 * Edits an existing material group in the layout of the add-group dialog. createDialogArea opens
 * the tab that matches the group's type and prefills it, with either the three class conditions or
 * the checked materials of a specified group. The name field sets the mode: keeping the original
 * name modifies the group in place, while a new name enables save-as and creates a new group. Each
 * of the three buttons runs save, which checks the name, picks saveClassGroup or saveSpecifyGroup
 * by the selected tab's title, and closes the dialog on success. Callers then read the outcome
 * through isNeedClose, isSaveAs and getNewName.
 */
package com.drametia.atom.material;

import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroupManager;
import com.drametia.atom.cost.business.materialgroup.SpecifyGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 修改材料自定义分类窗口，类似添加自定义分类窗口
 *
 */
public class ModifyMaterialGroupDialog extends AddMaterialGroupDialog{

	private MaterialGroup materialGroup;
	
	
	private Button btnSaveAs;//另存为
	private Button btnModify;//修改
	private Button btnApply;//应用
	
	private Project project;
	private MaterialGroupManager  manager;
	/**
	 * True while the name equals the group's original name; the name field's modify listener keeps
	 * it in step.
	 */
	private boolean isModify = true;
	private boolean isNeedClose = false;
	private boolean isSaveAs = false;
	/**
	 * Materials in the specified group when the dialog opened; removeGroupID strips the group id
	 * from exactly these. Stays null for a class group or an empty grid.
	 */
	private List<Material> groupMaterial;
	private String newName;
	
	/**
	 * Tab index the dialog opened on; comparing it with the current tab separates a change of
	 * group type from an edit of the same type.
	 */
	private int initTab = 0;
	
	public ModifyMaterialGroupDialog(Shell parentShell,MaterialGroup materialGroup,Project project){
		super(parentShell);
		this.materialGroup= materialGroup;
		this.project = project;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		
		if (materialGroup instanceof ClassGroup){
			tabFolder.setSelection(0);
			initTab = 0;
			fillClassGroupComposite(container);
		}
		if(materialGroup instanceof SpecifyGroup){
			initTab =1;
			tabFolder.setSelection(1);
			fillSpecifyGroupComposite(container);
		}
		
		return container;
	}
	
	//勾选指定分类中已经被分类的材料
	private void fillSpecifyGroupComposite(Composite parent){
		SpecifyGroup specifyGroup = (SpecifyGroup)this.materialGroup; 
		GridItem[] itemList = specifyGroupComposite.getGrid().getItems();
		if (!CollectionUtil.isEmpty(itemList)){
			groupMaterial = new ArrayList<Material>();
			for (GridItem item:itemList){
				// Only rows whose data is a Material already in the group are checked and
				// recorded.
				if (item.getData() instanceof Material){
					Material mate = (Material)item.getData();
					if (specifyGroup.isGroupMaterial(mate)){
						item.setChecked(true);
						groupMaterial.add(mate);
					}				
				}
			}
		}
		
		leftComposite.setVisible(true);
	}
	//填充标准分类的分类条件
	private void fillClassGroupComposite(Composite parent){
		ClassGroup classGroup = (ClassGroup)materialGroup;
		classGroupComposite.setMainType(classGroup.getMainType());
		classGroupComposite.setPartyType(classGroup.getPartyType());
		classGroupComposite.setRCJTypeList(classGroup.getRCJTypeList());
	}
	

	/**
	 * 构建方案名称输入区，名称改变时切换另存为与修改按钮
	 */
	@Override
	protected void buildNameComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout glComposite = new GridLayout(4, false);
		composite.setLayout(glComposite);
		
		Label lblName = new Label(composite, SWT.NONE);
		lblName.setText("方案名称：");
		
		txtName = new Text(composite, SWT.BORDER);
		// The listener is added after this first text, so filling it toggles nothing; the starting
		// state comes from btnSaveAs being created disabled and isModify starting true.
		txtName.setText(this.materialGroup.getName());
		txtName.setTextLimit(10);
		GridData gridData = new GridData(SWT.FILL, SWT.NONE, false, false);
		gridData.widthHint = 150;
		txtName.setLayoutData(gridData);
		txtName.setToolTipText("最多10个字符");
		txtName.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if (getName().equals(materialGroup.getName())){
					btnSaveAs.setEnabled(false);
					btnModify.setEnabled(true);
					isModify = true;
				}else{
					btnSaveAs.setEnabled(true);
					btnModify.setEnabled(false);
					isModify = false;
				}
			}
		});
		
		Label notify = new Label(composite, SWT.NONE);
		notify.setText("(名称修改后，按另存为添加新方案)");
		notify.setForeground(ResourceManager.getColor(0,0,255));

	}
	
	private void modifySpecifyGroup(List<Material> mateList){
		// Membership is rebuilt, not compared: the id is removed from every original member, then
		// added to every checked material. E.g. originally A and B, now B and C checked: A and B
		// lose the id, B and C gain it, so A leaves and C joins.
		int id = removeGroupID(); 
		// A negative id means the group is not a specified group, so no material is touched.
		if (id<0){
			return;
		}
		for(Material material:mateList){
			material.addGroupID(id);			
		}

	}

	/**
	 * 从已分类的材料中移除该分类的ID
	 * @return　返回移除的ID值，非指定分类返回-1
	 */
	public int removeGroupID(){
		if (!(materialGroup instanceof SpecifyGroup)){
			return -1;
		}else{
			SpecifyGroup specifyGroup = (SpecifyGroup)materialGroup; 
			int id = specifyGroup.getId();
			// groupMaterial is null when the grid was empty on opening; then only the id is
			// returned.
			if (this.groupMaterial != null){
				for (Material mate:this.groupMaterial){
					mate.removeGroupID(specifyGroup.getId());
				}
			}
			return id;
		}
	}
	
	private void save(){
		// Assigned here because isNameExist reads manager, so that check only works from this
		// point.
		this.manager = this.project.getMaterialGroupManager();
		if (!this.isNameAvail()){
			return;
		}
		// Only a new name is checked for clashes: in modify mode the name is the group's own and
		// would always be found.
		if (this.isNameExist(this.getName())&&!this.isModify){
			DialogAssistant.openInfomation("该方案已经存在,请重新命名。");
			return;
		}

		// Recorded once the name passes its checks, before the group is saved, so getNewName
		// returns it even when the save below fails.
		this.newName = this.getName();
		boolean isSaveOk = false;

		// The tab is matched by its displayed title; if neither title matches, isSaveOk stays
		// false and the dialog stays open.
		if (this.tabFolder.getSelection().getText().equals("材料分类")){
			isSaveOk = saveClassGroup();
		}
		if (this.tabFolder.getSelection().getText().equals("指定材料")){
			isSaveOk = saveSpecifyGroup();
		}
		
		if (isSaveOk){
			this.close();
		}
	}
	
	/**
	 * 保存指定材料方案
	 * @return
	 */
	private boolean saveSpecifyGroup(){
		Grid grid = specifyGroupComposite.getGrid();
		List<Material> mateList = new ArrayList<Material>();
		GridItem[] itemList = grid.getItems();
		
		if (CollectionUtil.isEmpty(itemList)){
			MessageDialog.openInformation(null, "提示信息", "没有指定材料");
			return false;
		}else{
			// Only checked rows carrying a Material count, so in modify mode an unchecked row
			// drops out of the group.
			for (GridItem item:itemList){
				if (item.getChecked()==true){
					if (item.getData() instanceof Material){
						Material mate = (Material)item.getData();
						mateList.add(mate);
					}
				}
			}
		}
		if (CollectionUtil.isEmpty(mateList)){
			MessageDialog.openInformation(null, "提示信息", "没有指定材料");
			return false;
		}

		// Save-as: a new group gets a new id, and the original group and its members stay
		// unchanged.
		if (!this.isModify){
			this.isSaveAs = true;
			this.addSpecifyGroup(mateList);
			return true;
		}			
		
		// Same tab as on opening: memberships are updated in place. Otherwise the dialog opened on
		// the class tab, so that group is deleted by name, still the original in modify mode, and
		// re-added as a specified group.
		if (this.tabFolder.getSelectionIndex()==this.initTab){
			this.modifySpecifyGroup(mateList);		
		}else{
			this.manager.deleteMaterialGroup(this.getName(),this.project);			
			this.addSpecifyGroup(mateList);
		}
		
		return true;
	}
	/**
	 * 添加指定分类
	 * @param mateList 增加的材料
	 */
	public void addSpecifyGroup(List<Material> mateList){
		int id = this.manager.generateSpecifyGroupID();
		SpecifyGroup specifyGroup = new SpecifyGroup();
		specifyGroup.setId(id);
		specifyGroup.setName(this.getName());
		this.manager.addSMaterialGroup(specifyGroup,mateList);
	}

	/**
	 * 保存标准分类
	 * @return
	 */
	private boolean saveClassGroup(){
		String mainType = this.getMainType();
		MateProvider partyType = this.getPartyType();
		List<String> RCJTypeList = this.getRCJTypeList();
		// Null for all three means no condition, i.e. every material, which the dialog refuses as
		// a group.
		if (mainType==null&&partyType==null&&RCJTypeList==null){
			DialogAssistant.openInfomation("三个选项均为不分类即为全部材料");
			return false;
		}
		
		if (!this.isModify){
			this.isSaveAs = true;
			ClassGroup classGroup = new ClassGroup(this.getName(),mainType,partyType,RCJTypeList);
			this.manager.addSMaterialGroup(classGroup, null);
			return true;
		}else{
			if (this.tabFolder.getSelectionIndex()==this.initTab){
				if (!(this.materialGroup instanceof ClassGroup)){
					DialogAssistant.openInfomation("方案类型保存出错");
					return false;
				}else{
					// Same tab and same type: the existing ClassGroup object is changed in place,
					// without going through the manager.
					ClassGroup classGroup= (ClassGroup)this.materialGroup;
					classGroup.setMainType(mainType);
					classGroup.setPartyType(partyType);
					classGroup.setRCJTypeList(RCJTypeList);	
					return true;
				}		
			}else{//改变了tab页
				// Switching from a specified group: its id is first removed from the original
				// members so no material still carries the deleted group's id, then the group is
				// deleted and re-added as a class group with the same name.
				this.removeGroupID();
				this.manager.deleteMaterialGroup(this.getName(),this.project);
				ClassGroup classGroup = new ClassGroup(this.getName(),mainType,partyType,RCJTypeList);
				this.manager.addSMaterialGroup(classGroup, null);
				return true;
			}
		}
	}
	
	/**
	 * 检验名称是否可用
	 */
	private boolean isNameAvail() {
		String name = getName();
		// Rejects the placeholder label that MaterialToolTipBody.close shows when a project has no
		// groups.
		if (name.equals("没有自定义分类")){
			DialogAssistant.openInfomation("\"没有自定义分类\"是预留分类名称，请选择其他名称");
			txtName.setFocus();
			return false;
		}
		if (name.length() > 10) {
			DialogAssistant.openInfomation("分类名称最多允许10个字符");
			txtName.setFocus();
			return false;
		} else if (name == null  || name.trim().equals("")) {
			DialogAssistant.openInfomation("请输入名称");
			txtName.setFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * 构建右侧的另存为、修改方案、应用方案按钮
	 */
	@Override
	protected void buildRightComposite(Composite parent) {
		rightComposite = new Composite(parent, SWT.NONE);
		GridData rightComGridDate = new GridData(SWT.END, SWT.FILL, true, false);
		rightComposite.setLayoutData(rightComGridDate);
		GridLayout glRightComposite = new GridLayout(3, false);
		glRightComposite.marginWidth = 0;
		glRightComposite.marginHeight = 0;
		rightComposite.setLayout(glRightComposite);
		
		GridData gridData = new GridData();
		gridData.heightHint = 25;
		gridData.widthHint = 65;
		
		btnSaveAs = new Button(rightComposite,SWT.NONE);
		btnSaveAs.setText("另存为");
		btnSaveAs.setLayoutData(gridData);
		// Disabled at first because the name field starts with the original name.
		btnSaveAs.setEnabled(false);
		btnSaveAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		
		btnModify = new Button(rightComposite, SWT.NONE);
		btnModify.setText("修改方案");
		btnModify.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		btnModify.setLayoutData(gridData);

		btnApply = new Button(rightComposite, SWT.NONE);
		btnApply.setText("应用方案");
		btnApply.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
				// Set after save returns, whether or not the save succeeded; callers read it
				// through isNeedClose.
				isNeedClose = true;
			}
		});
		btnApply.setLayoutData(gridData);

	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("修改自定义材料分类方案");
	}
	
	@Override
	public boolean isNameExist(String materialGroupName){
		// Uses manager, which is only assigned in save(); names must match exactly, including case
		// and spaces.
		List<MaterialGroup> materialGroupList = manager.getMaterialGroupList();
		if (materialGroupList==null||materialGroupList.size()==0){
			return false;
		}
		for (MaterialGroup materialGroup:materialGroupList){
			if (materialGroup.getName().equals(materialGroupName)){
				return true;
			}
		}
		return false;
	}
	
	private String getMainType(){
		// With "all" selected there is no main-type condition, so null is returned; otherwise
		// "YES" or "NOT".
		if (this.classGroupComposite.getMainAll().getSelection()){
			return null;
		}else if (this.classGroupComposite.getMainYes().getSelection()){
			return "YES";
		}else{
			return "NOT";
		}
	}
	
	private MateProvider getPartyType(){ 
		MateProvider providerType = classGroupComposite.getProviderType();
		if (providerType == null){
			return null;
		}else{
			return providerType;
		}
	}
	
	private List<String> getRCJTypeList(){
		// "All" maps to null, the same no-condition value that saveClassGroup checks for.
		if (this.classGroupComposite.getRCJTypeAll().getSelection()){
			return null;
		}else{
			return this.classGroupComposite.getMateRCJSelections();
		}
	}
	
	public boolean isNeedClose() {
		return isNeedClose;
	}

	public boolean isSaveAs() {
		return isSaveAs;
	}
	
	public String getNewName() {
		if (this.newName==null){
			return "";
		}else{
			return newName;
		}
	}

	

}
