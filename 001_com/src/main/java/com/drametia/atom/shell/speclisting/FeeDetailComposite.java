/*
 * Grid composite that shows and edits the rows of a quota's flat cost template. setQuota takes the
 * quota's cost tab, gets an expression controller from the Quota tab strategy, and points the
 * variable proposal provider at that tab. It then hands the controller to dataViewer and feeds
 * buildTreeNodeList's nodes to the grid. setDataViewer must run before setQuota is given a
 * non-null quota, because setQuota calls dataViewer. Clicking the base expression column opens a
 * shared BaseExpressionCellEditor, which reports back through applyExpression. applyExpression
 * writes the row back, reloads the grid and runs a modify command. It then recalculates the
 * project and asks the observer dialog to refresh.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.controller.FlatCostTabCtrl;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.command.costtab.ModifyCostItemBaseExpCommand;
import com.drametia.atom.shell.command.costtab.TemplateCostTabCommand;
import com.drametia.atom.shell.costtab.BaseExpressionCellEditor;
import com.drametia.atom.shell.costtab.inf.ITabStrategy;
import com.drametia.atom.shell.costtab.strategy.TabStrategyFactory;
import com.drametia.atom.shell.util.grid.flatgrid.FlatContentProvider;
import com.drametia.atom.shell.util.grid.flatgrid.FlatDataProvider;
import com.drametia.atom.shell.util.inf.IBaseExpressionComp;
import com.drametia.atom.shell.util.inf.IQuotaDetailRelCmp;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.mole.uiutils.fieldassist.VariableContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 费用明细（平面费用模板）
 */
public class FeeDetailComposite extends BaseGridComposite implements IQuotaDetailRelCmp,IBaseExpressionComp {
	/**
	 * 当前的定额，在设置时同时会设置costTab的相关联系，主要是维护Quota和CostTab的关系
	 */
	protected Quota quota;
	/**
	 * 当前费用模板
	 */
	protected CostTab costTab;
	/**
	 * 当前的调价换算关系dialog，如果设置到属性后调用ObserverContainer进行刷新数据
	 */
	private QuotaDetailDialog observerContainer;
	/**
	 * 取费模板/计算基数表达式操作策略
	 */
	protected ITabStrategy tabStrategy;
	/**
	 * 费用明细数据提供商
	 */
	protected FeeDetailDataViewer dataViewer;
	/**
	 * 费用明细表基数表达式变量内容辅助提示
	 */
	protected VariableContentProposalProvider costTabVarProvider;
	/**
	 * @param parent
	 * @param schemeName
	 * @param style
	 */
	public FeeDetailComposite(Composite parent, String schemeName, int style) {
		// The strategy is fixed to the one registered for Quota, so every cost tab this composite
		// shows is handled as a quota's flat tab.
		super(parent, schemeName, style);
		//平面取费模板操作策略
		tabStrategy = TabStrategyFactory.getStrategy(Quota.class);
	}
	/**
	 * @see com.drametia.basic.ui.grid.BaseGridComposite#createTopPart(Composite)
	 */
	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}
	/**
	 * 设置费用明细数据提供商
	 */
	public void setDataViewer() {
		//设置费用明细数据提供商
		dataViewer = new FeeDetailDataViewer(this);
		//为TreeNode节点设置费用明细表的数据提供商
		columnGenerator.registDataViewer(TreeNode.class, dataViewer);

	}
	/**
	 * 设置内容提供商
	 */
	public void setContentProvider() {
		//设置平面的内容提供商
		gridTreeViewer.setContentProvider(new FlatContentProvider());
	}
	/**
	 * @see com.drametia.basic.ui.grid.BaseGridComposite#createBottomPart(Composite)
	 */
	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	/**
	 * 提供给外部调用，将费用明细的取费模板对话框容器当做费用明细的观察者，当表达式修改后调用该对象进行刷新数据
	 * @param observerContainer
	 */
	@Override
	public void setObserverContainer(QuotaDetailDialog observerContainer){
		this.observerContainer = observerContainer;
	}
	/**
	 * 获取取费模板对话框容器
	 * @return
	 */
	public QuotaDetailDialog getObserverContainer() {
		return observerContainer;
	}
	/**
	 * 设置定额并刷新数据
	 * @see com.drametia.atom.shell.util.inf.IQuotaDetailRelCmp#setQuota(com.drametia.atom.cost.business.listing.Quota)
	 */
	@Override
	public void setQuota(Quota quota) {
		//如果给定的定额为空则设置费用明细为空
		if(quota == null){
			// this.quota is cleared here, so refreshData shows an empty cost tab.
			this.quota = null;
			costTab = null;
			setInput(null);
			return;
		}
		//取得当前的定额
		this.quota = quota;
		//取得定额的费用模板，目前为平面费用模板
		costTab = quota.getCostTab();
		//设置费用明细的基数表达式区域的表达式计算器，该计算器可以通过上下文信息计算费用明细每行FlatCalcCostItem的基数表达式
		FlatCostTabCtrl costTabCtrl = tabStrategy.getCostTabCtrl(quota,costTab);

		//负责费用明细表基数表达式变量内容辅助提示
		if(costTabVarProvider == null){
			// The provider is built once and re-targeted on later calls. The shared cell editor
			// captures this instance when it is first built, so re-targeting keeps its proposals
			// in step with the current cost tab.
			costTabVarProvider = new VariableContentProposalProvider(costTab);
		}else{
			costTabVarProvider.setVariableEnv(costTab);
		}
		//将表达式计算器设置到费用明细的数据提供商结局中，可以通过上下文对象和FlatCalcCostItem获取上下文
		dataViewer.setCostTabCtrl(costTabCtrl);
		
		//设置费用明细的输入为组装好模板明细行信息的节点列表
		setInput(buildTreeNodeList());
		//展开所有节点
		gridTreeViewer.expandAll();
	}
	/**
	 * 组装平面费用模板明细行信息的节点列表
	 * @return
	 */
	protected List<TreeNode> buildTreeNodeList(){
		// When the cost tab is null or has no children, list stays null and that null is what
		// getRowList receives.
		List<TreeNode> result = null;
		List<FlatCalcCostItem> list = null;
		//如果费用模板不为空并带有至少一条模板明细则需要获取所有的模板明细信息
		if(costTab != null && costTab.subSize() > 0){
			//初始化存储模板明细的列表
			list = new ArrayList<FlatCalcCostItem>();
			//从费用模板获取费用明细行费用子项
			for(BaseItem item:costTab.getChildren()){
				//将费用子项转换
				FlatCalcCostItem flatItem = (FlatCalcCostItem)item;
				//添加到列表
				list.add(flatItem);
			}
		}
		//FlatDataProvider将模板明细行信息列表转换为节点列表并返回
		result = new FlatDataProvider().getRowList((List)list);
		return result;
	}
	/**
	 * 定额中费用模板发生修改重新刷新费用模板明细
	 */
	@Override
	public void refreshData() {
		//重新设置费用模板
		costTab = quota == null ? null : quota.getCostTab();
		//设置费用明细的输入为组装好模板明细行信息的节点列表
		setInput(buildTreeNodeList());
		//展开所有节点
		gridTreeViewer.expandAll();
	}
	/**
	 * 创建网格区域并设置编辑事件
	 * @see com.drametia.basic.ui.grid.BaseGridComposite#createGridPart(Composite)
	 */
	@Override
	public void createGridPart(Composite parent) {
		// createEditingSupport looks the column up in columnGenerator, so it runs after the base
		// grid part has been created.
		super.createGridPart(parent);
		createEditingSupport();
	}

	/**
	 * 费用明细网格编辑支持
	 */
	protected void createEditingSupport(){
		//当网格用户单击基数表达式的列后弹出基数表达式编辑器
		GridViewerColumn exprColumn = columnGenerator.getColumnViewers().get("baseExpression.expr");
		// If the grid scheme has no "baseExpression.expr" column, the grid gets no expression
		// editing.
		if(exprColumn == null){
			return;
		}
		exprColumn.setEditingSupport(new DefaultEditingSupport(gridTreeViewer,"baseExpression.expr",columnGenerator.getDataViewers()){
			/**
			 * 基数表达式dialog cell editor
			 */
			private BaseExpressionCellEditor baseExpDialogCellEditor;
			//基数表达式cell editor不存在时，新建一个带有当前变量内容辅助提示的cell editor
			@Override
			public CellEditor getCellEditor(Object element) {
				// One editor is created lazily for this column and reused for every row. It is
				// registered with the viewer so it is disposed with the grid.
				if(baseExpDialogCellEditor == null){
					baseExpDialogCellEditor = new BaseExpressionCellEditor(grid,FeeDetailComposite.this.costTabVarProvider,null);
					//写入cell editor到网格视图上指定控件的集合集合，主要销毁时使用
					gridTreeViewer.addNewCellEditor(baseExpDialogCellEditor);
				}
				// Because the editor is shared, the clicked element and this composite are set
				// again on each call before it opens.
				baseExpDialogCellEditor.setElement(element);
				baseExpDialogCellEditor.setCostTabComposite(FeeDetailComposite.this);
				return baseExpDialogCellEditor;
			}
		});
	}
	/**
	 * @see com.drametia.atom.shell.util.inf.IBaseExpressionComp#getCostTabType()
	 */
	@Override
	public String getCostTabType() {
		// Identifies the cost tab handled here as the quota kind.
		return "Quota";
	}
	
	/**
	 * 应用新的基数表达式，该方法会将修改信息转换为命令接着执行命令，触发数据计算并刷新费用明细
	 * @see com.drametia.atom.shell.util.inf.IBaseExpressionComp#applyExpression(com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem, java.lang.String)
	 */
	@Override
	public boolean applyExpression(FlatCalcCostItem costItem, String newExp) {
		// The edited item's own index puts it back into the children list at the same position,
		// replacing the row it came from.
		int index = costItem.getItemIndex();
		//更新当前修改的这一行项目
		costTab.getChildren().set(index, costItem);

		if(costTab != null && costTab.getOwner() instanceof Quota){
			Quota quota = (Quota)costTab.getOwner();
			boolean isTemplateTab = false;
			isTemplateTab = quota.isTemplateTab();
			
			FlatCostTab quotaCostTab = (FlatCostTab)costTab;
			//刷新定额的费用模板
			quota.setCostTab(costTab);
			// Reloads the grid from the quota's cost tab before the command runs, so the rows show
			// the edited item.
			setQuota(quota);
			//新建命令
			ModifyCostItemBaseExpCommand command = new ModifyCostItemBaseExpCommand(costItem, newExp, costItem.getBaseExpression(),quotaCostTab);
			// A template command wraps the modify command only when the quota's tab is a template
			// and the command reports it needs a new cost tab applied; otherwise the modify
			// command runs directly.
			if(isTemplateTab && command.needsApplyNewCostTab()){
				//模板明细修改使用模板命令
				execute(new TemplateCostTabCommand(command,quota,quotaCostTab));
			}else{
				//执行命令以触发数据刷新
				execute(command);
			}
			// The whole project is recalculated after the command; this cast expects the quota's
			// root to be a Project.
			Project project = (Project)quota.getRoot();
			project.calc();
		}
		//数据刷新后需要通知取费模板对话框容器刷新
		if(getObserverContainer() != null){
			// The observer dialog is refreshed even when the tab's owner is not a Quota and no
			// command ran.
			getObserverContainer().refreshComposite();
		}
		// Always reports success; no path here returns false.
		return true;
	}
	/**
	 * @see com.drametia.atom.shell.util.inf.IBaseExpressionComp#checkComposite()
	 */
	@Override
	public boolean checkComposite() {
		//如果当前控件未disposed则返回true
		return !isDisposed();
	}
}
