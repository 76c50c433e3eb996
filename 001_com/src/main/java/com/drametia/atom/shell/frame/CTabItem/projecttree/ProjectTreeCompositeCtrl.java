/*
 * Handles adding, inserting and deleting nodes in the project tree, and supplies the menu labels
 * for these operations. The label methods map the node's type to a caption; null tells the caller
 * to hide the menu entry. Add and insert actions find the parent from the selected node and ask
 * the user for a name or for unit-project settings in a dialog. The shared DocumentDirector then
 * builds the node, and the project is recalculated before the viewer is refreshed and selects the
 * new node. Delete runs from the action or the Del key: deleteItem asks for confirmation, then
 * deleteItem4Logic removes captions through a command, lowers usage counts, deletes the nodes and
 * recalculates.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.command.speclisting.DeleteCaptionCommand;
import com.drametia.atom.shell.costtab.action.CalcAQWMFAction;
import com.drametia.atom.shell.frame.projecttree.BaseItemSelectAssistant;
import com.drametia.atom.shell.project.ChangeNameDialog;
import com.drametia.atom.shell.speclisting.MultiSelectCaptionDialog;
import com.drametia.atom.shell.views.projecttree.UnitProjectAddDialog;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * 工程树处理类(节点的新增/插入/删除)
 */
public class ProjectTreeCompositeCtrl {
	/**
	 * Owning composite; supplies the project, the selection, the GridTreeViewer, the shell and
	 * command execution used throughout.
	 */
	private ProjectTreeComposite projectTreeComposite;
	
	/**
	 * Builder shared by every add and insert path; the new sub-project, unit project or spec
	 * listing is created by it, not by this class.
	 */
	private DocumentDirector director = new DocumentDirector();

	public ProjectTreeCompositeCtrl(ProjectTreeComposite projectTreeComposite) {
		this.projectTreeComposite = projectTreeComposite;
	}

	/**
	 * 根据选中节点获取添加子节点名称
	 * @param item
	 * @return 结果为null时,隐藏菜单
	 */
	public String getAddSubMenuName(BaseItem item){
		// The order of checks matters: a UnitProject rejected by the isUnitCost test is not
		// labelled here and falls through to the GrpListing/StepCost check.
		if(item instanceof Project){
			return "新增单项工程";
		}else if(item instanceof SubProject){
			return "新增单位工程";
		}else if(item instanceof UnitProject && !CostItemUtil.isUnitCost(item)){
			return "新增分部工程";
		}else if(isUnitCostSpecNode(item)){//单位汇总计价的按分部/按专业节点
			return "新增分部";
		}
		return null;
	}

	/**
	 * 获取“按分部”,“按专业” (对于费用节点,要在新增或者插入时,新增“分部工程”节点)
	 */
	public boolean isUnitCostSpecNode(BaseItem item) {
		// Nodes of these two types are grouping nodes: deleting one removes only the captions
		// beneath it, and the node itself stays (see deleteItem4Logic).
		return item instanceof GrpListing || item instanceof StepCost;
	}

	/**
	 * 根据选中节点获取添加同级名称
	 * 
	 * @param item
	 * @return 结果为null时,隐藏菜单
	 */
	public String getAddMenuName(BaseItem item){
		// Only node types that can have siblings are labelled; a Project gets null, so it has no
		// add-sibling entry.
		if(item instanceof SubProject){
			return "新增单项工程";
		}else if(item instanceof UnitProject){
			return "新增单位工程";
		}else if(item instanceof SpecListing){
			return "新增分部工程";
		}else if(item instanceof Caption){
			return "新增分部";
		}
		
		return null;
	}
	
	/**
	 * 根据选中节点获取插入子节点名称
	 * 
	 * @param item
	 * @return 结果为null时,隐藏菜单
	 */
	public String getInsertSubMenuName(BaseItem item) {
		if(item instanceof Project){
			return "插入单项工程";
		}else if(item instanceof SubProject){
			return "插入单位工程";
		}else if(item instanceof UnitProject){
			return "插入分部工程";
		}
		return null;
	}
	
	/**
	 * 根据选中节点获取插入同级节点名称
	 * 
	 * @param item
	 * @return 结果为null时,隐藏菜单
	 */
	String getInsertMenuName(BaseItem item){
		// Package-private; buildInsertAction uses a null result to build no insert action at all.
		if(item instanceof SubProject){
			return "插入单项工程";
		}else if(item instanceof UnitProject){
			return "插入单位工程";
		}else if(item instanceof SpecListing){
			return "插入分部工程";
		}else if(item instanceof Caption){
			return "插入分部";
		}
		
		return null;
	}
	public String getDelMenuName(BaseItem item){
		// Grouping nodes are checked first so they get their own label. The Project gets an empty
		// string rather than null, and every other type gets the generic label with the Del
		// shortcut after the tab.
		if(isUnitCostSpecNode(item)){
			return "删除分部\tDel";//单位汇总计价的按分部/按专业节点
		}else if(item instanceof Project){
			return "";
		}else{
		return "删除\tDel";
		}
	}
	/**
	 * 删除工程树选中的节点项
	 */
	private boolean deleteItem(List<CostItem> selectItems) {
		// Nothing is deleted when the selection is empty or includes the root project; the method
		// returns false in both cases.
		if(CollectionUtil.isEmpty(selectItems) || selectItems.contains(projectTreeComposite.getProject()))
			return false;

		// Cancelling the confirmation leaves the tree untouched.
		if(!DialogAssistant.openConfirm(getTreeNodeDelMessage(selectItems.toArray(new CostItem[0])))){
			return false;
		}
		
		GridTreeViewer gridTreeViewer = projectTreeComposite.getGridTreeViewer();
		// The first selected row in display order and its position under its parent are read
		// before the deletion, because the refresh that follows rebuilds the rows.
		GridItem treeItem = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer).get(0);
		GridItem parentItem = treeItem.getParentItem();
		int index = parentItem.indexOf(treeItem);
		
		// Model changes happen first; only afterwards is the grid cleared and refreshed to show
		// them.
		deleteItem4Logic(selectItems);
		
		gridTreeViewer.getGrid().deselectAll();
		gridTreeViewer.refresh();
		
		GridItem selectItem = null;
		// The selection moves to the previous sibling, or to the parent when the first child was
		// removed. Example: index 2 selects the row now at index 1 of the refreshed parent, and
		// index 0 selects the parent itself.
		if(index == 0)
			selectItem = parentItem;
		else {
			if(index  > 0)
				selectItem = parentItem.getItem(index - 1);
		}
		if(selectItem != null)
			gridTreeViewer.setSelection(new StructuredSelection(selectItem.getData()));
		
		return true;
	}
	
	// 删除物资的材料区划
	private void removeMateRange(CostItem costItem) {
		CostItem item = null;
		// Unit and sub projects use themselves as the scope; any other node uses its enclosing
		// UnitProject. When there is neither, nothing happens.
		if (costItem instanceof UnitProject || costItem instanceof SubProject) {
			item = costItem;
		} else {
			item = (CostItem) costItem.getOwnerByClass(UnitProject.class);
		}

		if (item == null)
			return;

		// The material range of every Content child's material is removed against the chosen
		// scope, which the cast below requires to be an IPriceFileSettingSupport.
		List<Content> contents = item.getChildrenByClass(Content.class);
		if (CollectionUtils.isEmpty(contents))
			return;

		for (Content content : contents) {
			Material mate = content.getMaterial();
			if (mate == null)
				continue;
			MaterialUtil.removeMateRangeBySupport(mate, (IPriceFileSettingSupport) item);
		}
	}

	/**
	 * 删除工程树选中项:减少定额的使用次数及材料、设备的审核使用次数后删除节点
	 */ 
	private void deleteItem4Logic(List<CostItem> selectItems) {
		// The steps run in a fixed order: caption command, quota usage, audit usage, node
		// deletion, history disposal, recalculation, then the optional fee prompt.
		Project project = projectTreeComposite.getProject();
		// 去重复，即上下级别节点共存只删除上级节点
		List<CostItem> reOrderByLevItems = BaseItemSelectAssistant.removeDuplicateChildItem(selectItems);
		// 过滤分部节点，进行单独删除，可以回退
		List<Caption> captions = BaseItemSelectAssistant.filterCaptions(reOrderByLevItems);
		
		// 按专业、按分部节点下的分部一并删除
		List<Caption> unitCaptions = addUnitCostSpecNodeCaptions(reOrderByLevItems);
		// The list from filterCaptions must accept addAll; the captions under grouping nodes are
		// merged into it so that one command deletes them all.
		if(!CollectionUtil.isEmpty(unitCaptions)){
			captions.addAll(unitCaptions);
		}
		
		if(!CollectionUtil.isEmpty(captions)){
			// Captions go through a command executed on the composite instead of direct deletion,
			// so that this part stays undoable.
			DeleteCaptionCommand command = new DeleteCaptionCommand(captions, true);
			projectTreeComposite.execute(command);
		}
		
		List<BaseItem> selectQuotas = BaseItemSelectAssistant.getSelectQuotasFrmLevelIems(reOrderByLevItems);
		// A null result means no quotas were selected, and usage counts are left as they are.
		if (selectQuotas != null) {
			project.getQuotaHelper().decUnuseQuotaDBUsage(selectQuotas);
		}
		
		boolean needDisposeCommands = false;
		// Evaluated before any node is deleted, because the check walks each selected SubProject's
		// UnitProject children, which are gone afterwards.
		boolean hasCacheFB = isCacheFB(reOrderByLevItems, project);
		for (CostItem ci : reOrderByLevItems) {
			// 要在删除前(父节点被删除了) 就要减少材料、设备各自的审核已使用次数
			project.decMateAuditUsage(ci);
			project.decEquimentAuditUsage(ci);
			BaseItem owner = (BaseItem) ci.getOwner();
			// 已从树中移除的节点跳过
			if (owner == null)
				continue;
			ci.calcNotify(ci, IMessage.MsgType.UPMSG_TYPE);///更新父级汇总的值

			// 按分部/按专业节点本身不删除,只重置计算状态
			if(isUnitCostSpecNode(ci)){
				ci.setCalced(false);
				continue;
			}
			removeMateRange(ci);
			owner.delete(ci);
			// Set only when a node is really removed. In that case the project's command history
			// is disposed below; if only captions and grouping nodes were affected, the history is
			// kept.
			needDisposeCommands = true;
		}
		
		if (needDisposeCommands)
			CommandHistoryManager.getInstance().disposeHistory(project);

		// One recalculation after all removals, so totals reflect the whole batch.
		project.calc();

		// 删除的节点影响到其他单位工程的缓存安全文明施工费时,提示重新计算
		if (hasCacheFB
				&& DialogAssistant.openQuestion("删除的节点影响到其他单位工程安全文明施工费率，是否重新计算安全文明施工费") == Window.OK) {
			// Runs only if the user confirms the question; otherwise the cached rates stay as they
			// are.
			new CalcAQWMFAction(ShellUtils.getActiveShell(), project).run();
		}
	}
	
	/**
	 * 检查要删除的节点是否影响到缓存的安全文明施工费计算
	 * @param reOrderByLevItems
	 * @param project
	 * @return 是否是可能出现缓存引起的重新计算
	 */
	private boolean isCacheFB(List<CostItem> reOrderByLevItems,final Project project) {
		if (CollectionUtil.isEmpty(reOrderByLevItems)) return false;

		// Each tuple holds a list of unit-project ids. removeCacheUnits removes the deleted ids
		// from the list returned by tuple.right().
		Tuples<String, List<Long>> cachFBUnitProjects = project.getCachFBUnitProjects();
		if(cachFBUnitProjects == null || cachFBUnitProjects.isEmpty()) return false;
		boolean needReCalcAQWMSGF = false;
		for (Tuple<String, List<Long>> tuple : cachFBUnitProjects) {
			List<Long> ids = tuple.right();
			needReCalcAQWMSGF = removeCacheUnits(ids,reOrderByLevItems);
			// Stops at the first list that changed while keeping at least one id; later tuples are
			// not visited, and their lists are not pruned.
			if (needReCalcAQWMSGF) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从缓存的单位工程id中移除要删除的单位工程<br>
	 * @param ids 缓存的单位工程id
	 * @param reOrderByLevItems 
	 * @return 是否需要弹窗提示重新计算安全文明施工费
	 */
	private boolean removeCacheUnits(List<Long> ids, List<CostItem> reOrderByLevItems) {
		// A list with a single id is never pruned, so a deletion that touches only that unit never
		// triggers the prompt.
		if (CollectionUtil.isEmpty(ids) || ids.size()==1) {
			return false;
		}
		int sizeBefore = ids.size();
		// Removal uses the iterator, so the list can be changed while it is walked.
		for (Iterator<Long> iterator = ids.iterator(); iterator.hasNext();) {
			Long id = iterator.next();
			for (CostItem ci : reOrderByLevItems) {
				// A selected UnitProject is matched by its own id. A selected SubProject is
				// matched through its UnitProject children. Other node types are ignored.
				if (ci instanceof UnitProject) {
					UnitProject unitProject = (UnitProject) ci;
					if (unitProject.getId() == id.longValue()) {
						iterator.remove();
					}

				} else if (ci instanceof SubProject) {
					SubProject subProject = (SubProject) ci;
					List<UnitProject> unitProjects = subProject.getChildrenByClass(UnitProject.class);
					if (CollectionUtil.isEmpty(unitProjects)) continue;
					for (UnitProject unitProject : unitProjects) {
						if (unitProject.getId() == id.longValue()) {
							iterator.remove();
						}
					}
				}
			}
		}
		// True when at least one id was removed and at least one survives. Example: [11, 12, 13]
		// with unit 12 deleted leaves [11, 13] and returns true; [11, 12] with both deleted leaves
		// [] and returns false, and so does [11, 13] with neither deleted.
		if (ids.size() >= 1 && ids.size() < sizeBefore) {
			return true;
		}
		return false;
	}

	private String getTreeNodeDelMessage(CostItem... selectItems) {
		// Builds the confirmation text: one message per node type for a single node, or a count
		// for several nodes.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("确认要删除");
		if (selectItems.length == 1) {
			CostItem delItem = selectItems[0];
			// For a grouping node the question is about all captions beneath it, and the text is
			// returned early without a type word.
			if(isUnitCostSpecNode(delItem)){
				sbuf.append(new StringBuilder()
											.append("“").append(delItem.getName())
											.append("”下所有分部？").toString());
				return sbuf.toString();
			}
			// Types outside these four get no type word, only the quoted name.
			if (delItem instanceof SubProject)
				sbuf.append("单项工程");
			else if (delItem instanceof UnitProject)
				sbuf.append("单位工程");
			else if (delItem instanceof SpecListing)
				sbuf.append("分部工程");
			else if (delItem instanceof Caption)
				sbuf.append("分部");
			
			sbuf.append("“").append(delItem.getName()).append("”？");
		} else {
			// Example: three selected nodes give a message with the number 3 inserted by %d.
			sbuf.append(String.format("选择的%d个工程节点？", selectItems.length));
		}
		return sbuf.toString();
	}

	/**
	 * 插入单项工程
	 * 
	 * @param selectItem
	 */
	public SubProject insertSubProject(CostItem selectItem) {
		if (selectItem == null)
			return null;

		BaseItem parent = selectItem;
		// With a SubProject selected, the new node goes into its owner; otherwise the selection
		// itself is cast to Project as the parent.
		if(selectItem instanceof SubProject)
			parent = (BaseItem)selectItem.getOwner();
		
		Project project=(Project)parent;
		// Position of the selection among the project's children. When the Project itself is
		// selected, indexOf gives -1, the same value addSubProject passes.
		int index = project.getChildren().indexOf(selectItem);
		// The parent's insert-child label is preset as the name shown in the dialog.
		CostItem item = getItemForRename(getInsertSubMenuName(parent));
		if (!addDialogProcess(item))
			return null;
		
		// The name the user entered on the temporary item is passed to the director at the
		// computed position.
		return director.addSubProject((Project) parent, item.getName(), index);
	}
	
	/**
	 * 添加单项工程
	 * 
	 * @param selectItem
	 */
	public SubProject addSubProject(CostItem selectItem) {
		if (selectItem == null)
			return null;
		// Same parent rule as insertSubProject, but the director gets -1 instead of a computed
		// position.
		BaseItem parent = selectItem;
		if(selectItem instanceof SubProject)
			parent = (BaseItem)selectItem.getOwner();
		
		CostItem item = getItemForRename(getAddSubMenuName(parent));
		if (!addDialogProcess(item))
			return null;
		return director.addSubProject((Project) parent, item.getName(), -1);
	}
	
	/**
	 * 根据item的名称来构建一个dialog需要的对象
	 * @param name
	 * @return
	 */
	private CostItem getItemForRename(String name){
		// A detached CostItem that only carries the name to and from ChangeNameDialog; it is never
		// added to the tree.
		CostItem costItem = new CostItem();
		costItem.setName(name);
		return costItem;
	}

	/**
	 * 输入信息弹出框的处理
	 * 
	 * @param costItem
	 *            输入信息的载体
	 * @return true--输入信息成功
	 */
	private boolean addDialogProcess(CostItem costItem) {
		ChangeNameDialog dialog = new ChangeNameDialog(projectTreeComposite.getShell(), costItem);
		dialog.setNew(true);
		int state = dialog.open();
		// Only OK counts as success; every other dialog result returns false, and the caller
		// creates nothing.
		if (state == Window.OK)
			return true;
		return false;
	}

	/**
	 * 添加分部
	 * 
	 * @param selectItem
	 */
	public SpecListing addSpecProject(CostItem selectItem) {
		if (selectItem == null)
			return null;

		// With a SpecListing selected, its owner becomes the parent; otherwise the selection must
		// itself be the UnitProject, because of the cast below.
		BaseItem parent = selectItem;
		if (selectItem instanceof SpecListing) {
			parent = (BaseItem) selectItem.getOwner();
		}
		// The parent's add-child label becomes the default name in the dialog.
		CostItem item = getItemForRename(getAddSubMenuName(parent));
		// 输入重命名
		if (!addDialogProcess(item))
			return null;

		return director.addSpecListing((UnitProject) parent, item.getName(), -1);
	}

	/*
	 * 插入分部
	 */
	public SpecListing insertSpecProject(CostItem selectItem) {
		if (selectItem == null)
			return null;
		
		BaseItem parent = selectItem;
		if (selectItem instanceof SpecListing)
			parent = (BaseItem) selectItem.getOwner();
		
		UnitProject unitProject = (UnitProject) parent;
		// Position of the selected spec listing within the unit project; it is -1 when the unit
		// project itself is selected.
		int index = unitProject.getChildren().indexOf(selectItem);
		CostItem item = getItemForRename(getInsertSubMenuName(parent));
		// 输入重命名
		if (!addDialogProcess(item))
			return null;
		
		return director.addSpecListing((UnitProject) parent, item.getName(), index);
	}

	/**
	 * 添加分部节点
	 * 
	 * @param selectItem
	 * @param operateType
	 *            新增或插入
	 */
	public Caption addCaption(CostItem selectItem,OperateType operateType) {
		if (selectItem == null)
			return null;
		// The dialog result is not checked. Whatever getSelectCaption returns after the dialog
		// closes is the outcome, and a null makes the calling action stop.
		MultiSelectCaptionDialog dialog = new MultiSelectCaptionDialog(
				projectTreeComposite.getShell(),operateType,null, selectItem, 0);
		dialog.open();
		return dialog.getSelectCaption();
	}

	/**
	 * 添加单位工程
	 * 
	 * @param selectItem
	 */
	public UnitProject addUnitProject(CostItem selectItem) {
		UnitProject unitProject = null;
		if (selectItem == null)
			return unitProject;
		
		// 获取project
		Project project = (Project)selectItem.getRoot();
		// 对话框
		UnitProjectAddDialog dialog = new UnitProjectAddDialog(projectTreeComposite.getShell(),"add",project);
		int state = dialog.open();
		if (state == Window.OK) {
			BaseItem parent = selectItem;
			if (selectItem instanceof UnitProject) {
				parent = (BaseItem) selectItem.getOwner();
			}
			String name = dialog.getProjectName();
			String type = dialog.getProjectType();
			String scheme = dialog.getCostTabScheme();
			String subType = dialog.getSubType();
			// All settings come from the dialog; -1 is the same position value the other add paths
			// use.
			unitProject = director.addUnitProjectNoDealName(
					(SubProject) parent, name, type, null, null, -1,
					dialog.getSpecProjects(),scheme,subType);
		}
		return unitProject;
	}

	/**
	 * 插入单位工程
	 * 
	 * @param selectItem
	 */
	public UnitProject insertUnitProject(CostItem selectItem) {
		UnitProject unitProject = null;
		if (selectItem == null)
			return unitProject;

		// 获取project
		Project project = (Project)selectItem.getRoot();
		// 对话框
		UnitProjectAddDialog dialog = new UnitProjectAddDialog(projectTreeComposite.getShell(),"insert",project);
		int state = dialog.open();
		if (state == Window.OK) {
			BaseItem parent = selectItem;
			if (selectItem instanceof UnitProject)
				parent = (BaseItem) selectItem.getOwner();

			SubProject subProject=(SubProject)parent;
			// Position of the selected unit project among its sub-project's children; it is -1
			// when the sub-project itself is selected.
			int index = subProject.getChildren().indexOf(selectItem);
			String name = dialog.getProjectName();
			String type = dialog.getProjectType();//清单/预算/...
			String scheme = dialog.getCostTabScheme();//当前清单标准
			String subType = dialog.getSubType();
			unitProject = director.addUnitProjectNoDealName(subProject,
					name, type, null, null, index, dialog.getSpecProjects(),scheme,subType);
		}
		return unitProject;
	}
	
	/**
	 * The selection is read each time the action runs, unlike buildInsertAction, which fixes the
	 * node when the action is built.
	 */
	public Action buildAddAction() {
		Action action = new Action() {
			@Override
			public void run() {
				CostItem selectItem = projectTreeComposite.getFirstSelectItem();

				CostItem newItem = null;
				if (selectItem instanceof SubProject) {// 单项
					newItem = addSubProject(selectItem);
				} else if (selectItem instanceof UnitProject) {// 单位
					newItem = addUnitProject(selectItem);
				} else if (selectItem instanceof SpecListing) {
					// 分部工程
					newItem = addSpecProject(selectItem);
				} else if (selectItem instanceof Caption) {
					newItem = addCaption(selectItem,OperateType.ADD);
				} else {
					// Other node types, including a Project or no selection, do nothing.
					return;
				}
				if (newItem == null)
					return;

				// Audit data is built for the new node before the recalculation, and only when the
				// tree's root is a Project.
				IBaseItem root = selectItem.getRoot();
				if (root instanceof Project) {
					Project prj = (Project) root;
					
					checkNewItemAuditData(newItem, prj);
					prj.calc();
				}

				GridTreeViewer gridTreeViewer = projectTreeComposite.getGridTreeViewer();
				gridTreeViewer.getGrid().deselectAll();
				gridTreeViewer.refresh();
				// New unit projects are expanded before selection, so their children show right
				// away.
				if (newItem instanceof UnitProject)
					gridTreeViewer.setExpandedState(newItem, true);

				// 选中新添加的节点
				gridTreeViewer.setSelection(new StructuredSelection(newItem));
			}
		};

		return action;
	}

	/**
	 * 选中节点插入一个新的节点。
	 * 
	 * @return
	 */
	public Action buildInsertAction(final CostItem selectItem) {
		String name = getInsertMenuName(selectItem);
		// No label means this node type has no insert action; the caller gets null instead of an
		// action.
		if (name == null)
			return null;

		Action action = new Action() {
			@Override
			public void run() {
				CostItem newItem = null;
				if (selectItem instanceof SubProject) // 单项
					newItem = insertSubProject(selectItem);
				else if (selectItem instanceof UnitProject) // 单位
					newItem = insertUnitProject(selectItem);
				else if (selectItem instanceof SpecListing)
					// 分部工程
					newItem = insertSpecProject(selectItem);
				else if(selectItem instanceof Caption){//分部
					newItem = addCaption(selectItem,OperateType.INSERT);
				}else
					return;
				if (newItem == null)
					return;
				
				IBaseItem root = selectItem.getRoot();
				if (root instanceof Project) {
					Project prj = (Project) root;
					checkNewItemAuditData(newItem, prj);
					prj.calc();
				}

				GridTreeViewer gridTreeViewer = projectTreeComposite.getGridTreeViewer();
				gridTreeViewer.getGrid().deselectAll();
				gridTreeViewer.refresh();
				if (newItem instanceof UnitProject)
					gridTreeViewer.setExpandedState(newItem, true);
				if (newItem != null)
					gridTreeViewer.setSelection(new StructuredSelection(newItem));
			}
		};
		action.setText(name);

		return action;
	}

	/**
	 * 如果项目处于审核状态下,在新增数据后,重新构建审核信息
	 * 
	 * @param newItem
	 * @param prj
	 */
	private void checkNewItemAuditData(CostItem newItem, Project prj) {
		// Only needed while the project is in audit mode.
		if (prj.isInAuditing() && newItem != null)
			CostAuditManager.getInstance().buildAuditItem(newItem, true);
	}
	
	public Action buildDeleteAction() {
		Action result = new Action() {
			@Override
			public void run() {
				// The selection is read when the action runs; an empty selection returns before
				// deleteItem is reached.
				List<CostItem> selecItems = projectTreeComposite.getSelectCostItmes();
				if(CollectionUtil.isEmpty(selecItems))
					return;
				
				deleteItem(selecItems);
			}
		};
		
		result.setToolTipText("删除(Del)");
		result.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("delete.gif")));

		return result;
	}
	
	public KeyListener buildDelKeyListener(){
		return new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// Matches on the typed character; each key press builds a fresh delete action and
				// runs it at once.
				if (e.character == SWT.DEL) {
					buildDeleteAction().run();
				}
			}
		};
	}
	
	/**
	 * 收集按分部/按专业节点下的分部节点
	 * @param reOrderByLevItems
	 * @return
	 */
	private List<Caption> addUnitCostSpecNodeCaptions(List<CostItem> reOrderByLevItems) {
		// Returns null on empty input; the caller checks for emptiness before merging the result.
		if(CollectionUtil.isEmpty(reOrderByLevItems)){
			return null;
		}
		List<Caption> captions = new ArrayList<Caption>();
		for (CostItem costItem : reOrderByLevItems) {
			if(!isUnitCostSpecNode(costItem)){
				continue;
			}
			
			// Only direct children of grouping nodes are gathered; each one is cast to Caption for
			// the delete command.
			List<BaseItem> baseItems = costItem.getChildItemByClass(Caption.class);
			if(CollectionUtil.isEmpty(baseItems)){
				continue;
			}
			for (BaseItem baseItem : baseItems) {
				captions.add((Caption)baseItem);
			}
		}
		return captions;
	}

}
