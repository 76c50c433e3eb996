/*
 * Turns a name typed into the blank creator row of a grid into a material entry. setFieldValue
 * checks the input and, when the row's owner belongs to a Project, passes the name to
 * createMateByName. That method either offers existing materials with the same name in a dialog or
 * builds a new project material through createBCMate and addMate. Each created or chosen material
 * is handed to the receiver given at construction, with OperationType.ADD. The same-name dialog is
 * used only when the receiver is a ContentTableCompositeCtrl and CostItemUtil.isAutoPopSameMate is
 * on.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.quotaconv.MaterialWithSameNameDialog;
import com.drametia.atom.shell.quotaconv.content.ContentTableCompositeCtrl;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.window.Window;

/**
 * <p>
 * 	<li>将回车的材料名称，创建一个材料，此材料的编码为其它材料
 * 
 */
public class ContentCreatorDataViewer extends EasyDataViewer {
	
	//实现了选择后的外部对象，可能是项目列表穿过来的
	private ISelectionDialogReceiver receiver;
	
	/**
	 * The receiver is the single place where every created or picked material goes, through
	 * insertSelection.
	 */
	public ContentCreatorDataViewer(ISelectionDialogReceiver selectionReceiver){
		this.receiver = selectionReceiver;
	}
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
	    // Always blank, so the creator row shows an empty cell to type into, whatever its field.
	    return "";
	}
	
	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
	    // Only text input can create a material; values of any other type leave the grid
	    // untouched.
	    if(!(element instanceof String)){
	 	    return RefreshType.NONE;
	    }
	    String value = ((String) element).trim();
	    // The input is trimmed first, so text made only of spaces counts as empty and creates
	    // nothing.
	    if("".equals(value)) return RefreshType.NONE;
	    if(!(obj instanceof GridItemCreator)) return RefreshType.NONE;
	    GridItemCreator creator = (GridItemCreator) obj;
	    BaseItem item = creator.getOwner();
        // The item's root must be a Project, since the code numbering and the material list come
        // from it; otherwise nothing is created.
        if (item != null && item.getRoot() instanceof Project) {
        	Project project = (Project) item.getRoot();
        	if("name".equals(fieldName)){
        		createMateByName(value,project,item);
        	}
        	// Any field of a valid row refreshes the table, though only "name" creates a material.
        	return RefreshType.TABLE;
	    }
        return RefreshType.NONE;
	}
	
	/**
	 *功能描述：根据名称创建一个材料
	 * @param value 材料名称
	 * @param project 项目工程
	 * @param item 当前创建所在的引用节点
	 */
	private void createMateByName(String value,Project project,BaseItem item) {
		// Only a ContentTableCompositeCtrl can look up same-name materials, so any other receiver
		// always gets a new material without a dialog.
		if(!(receiver instanceof ContentTableCompositeCtrl)){
			createBCMate(value,project,item);
			return ;
		}
		boolean isOpenDialog = CostItemUtil.isAutoPopSameMate();
		//先找到重名材料
		ContentTableCompositeCtrl ctrl = (ContentTableCompositeCtrl) receiver;
		List<Material> sameNameMaterials = ctrl.getMaterialsByName(value);
		// The dialog opens only when the setting is on and at least one material shares the name;
		// with the setting off, a duplicate name still yields a second, new material.
		if (isOpenDialog && !CollectionUtil.isEmpty(sameNameMaterials)) {
			openSelectMateDialog(sameNameMaterials, value, project, item);
		} else {
			createBCMate(value,project,item);
		}
	}
	
	/**
	* 功能描述：选择材料的显示窗口
	* @param materials
	* @param mateName
	* @param project
	* @param item
	 */
	private void openSelectMateDialog(List<Material> materials,String mateName,Project project,BaseItem item) {
		MaterialWithSameNameDialog dialog = new MaterialWithSameNameDialog(ShellUtils.getActiveShell(),mateName, materials);
		// Closing or cancelling the dialog adds nothing.
		if (dialog.open() != Window.OK)
			return;
		Object result = dialog.getResult();
		// A Material result reuses that existing material; an ApplyRange result creates a new one
		// under the typed name; any other result adds nothing.
		if (result instanceof Material) {
			Material newMate = (Material) result;
			receiver.insertSelection(newMate, OperationType.ADD);
		} else if (result instanceof ApplyRange) {
			createBCMate(mateName,project,item);
		}
	}
	
	private void createBCMate(String value,Project project,BaseItem item) {
		String mateCode = "";
		// A Quota owner has its code drawn from the Quota-aware overload; any other owner uses the
		// project-wide one.
		if(item instanceof Quota){
			mateCode = MateCodeUtil.getExtraMateCode(project, (Quota)item);			
		}else{
			mateCode =  MateCodeUtil.getExtraMateCode(project);
		}
		// The code is registered with the project before the material is built and added to the
		// list.
		MateCodeUtil.registerExtraNumber(project, mateCode);
		Material m = addMate(project, mateCode,value);
		receiver.insertSelection(m,OperationType.ADD);
	}

	private Material addMate(Project project,String mateCode,String name) {
		MaterialList list = project.getMaterialList();
		Material m = new Material();
		// The stored mateCode is upper-cased, while the code below is derived from mateCode as
		// given; a code "abc" is stored as "ABC", but genCodeByMateCode still receives "abc".
		String upperMateCode = mateCode.toUpperCase();
		m.setMateCode(upperMateCode);
		String code = MateCodeUtil.genCodeByMateCode(mateCode);
		m.setCode(code);
		// The sub code is generated by the project's material list from the derived code, before
		// the material is added to that list.
		m.setSubCode(list.genSubCode(code));
		m.setName(name);
		// Each material made here gets type "C", source ProjectMate and provider PARTY_B.
		m.setRCJType("C");
		m.setMateSrc(MateSource.ProjectMate);
		m.setMateProv(MateProvider.PARTY_B);
		list.addMate(m);
		return m;
	}
	
}
