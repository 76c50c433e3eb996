/*
 * Proposes new quota names taken from listing feature texts and applies the ticked ones as a
 * single batch command. initData builds one row per listing that has quotas and pairs the i-th
 * quota with the i-th feature; paired quotas start ticked and go into checkedItems. The same list
 * passes through the grid composite to the data viewer, which adds and removes rows as the user
 * ticks, so Apply hands the command the list as it stands. The ignore-quantity checkbox flips
 * ignoreQty, rebuilds names from the stored features and reloads the grid.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.shell.command.quota.BatchReNameQuotaCommand;
import com.drametia.atom.shell.costtab.ProposalPopupTextCellEditor;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.fieldassist.TextContentProposalProvider;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class QuotaRenameAfterCharacterDialog extends CommonDialog {
	//待重命名清单
	private List<Listing> listings;
	//页面初始展开数据源
	private List<QuotaRenameData> initialData;
	//选定数据源
	private List<QuotaRenameData> checkedItems;
	//忽略工程量
	private boolean ignoreQty = true;
	//新名称输入提示
	private TextContentProposalProvider contentProposalProvider;
	//表格展示
	private QuotaRenameGridComposite gridCmp;

	public QuotaRenameAfterCharacterDialog(Shell parentShell, List<Listing> listings) {
		super(parentShell);
		this.listings = listings;
		//屏幕打开初始化已勾选定额项
		if (checkedItems == null){
			checkedItems = new ArrayList<>();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		//默认填充
		composite.setLayout(new FillLayout());
		//生成表格
		gridCmp = new QuotaRenameGridComposite(composite, SWT.NONE,"QuotaRenameAfterCharacterGridScheme.xml",checkedItems);
		//控制器
		ColumnGenerator columnGenerator = gridCmp.getColumnGenerator();
		GridTreeViewer gridTreeViewer = gridCmp.getGridTreeViewer();
		//定额编辑框
		columnGenerator.setEditingSupport("newName", buildDefaultEditingSupport(gridTreeViewer, columnGenerator));
		//初始化输入源 非空
		if (!CollectionUtil.isEmpty(listings)){
			// With no listings, setInput is never called and initialData stays null.
			gridCmp.setInput(initData());
			//展开树形结构
			gridCmp.getGridTreeViewer().expandAll();
		}
		return composite;
	}

	/**
	 * 初始化数据
	 * 按清单生成表格数据源，不含定额的清单不展示
	 *
	 * @return
	 */
	private List<QuotaRenameData> initData() {
		List<QuotaRenameData> input = new ArrayList<>();

		for(Listing listing : listings) {
			//如果不包含定额项无需展示
			List<BaseItem> children = listing.getChildItemByClass(Quota.class);
			if (CollectionUtil.isEmpty(children)){
				continue;
			}
			QuotaRenameData data = new QuotaRenameData(listing);

			//输入源中添加清单格式数据源
			input.add(data);
			List<String> features = ListingUtil.getFeatureNoNumber(listing.getFeatures());
			//勾选规则：有特征且特征数不少于定额数
			if (!CollectionUtil.isEmpty(features) && children.size()<=features.size()){
				data.setChecked(true);
			} else {
				data.setChecked(false);
			}
			//初始化子清单项
			data.setItem(getChildren(children, features));
		}
		initialData = input;
		return input;
	}

	/**
	 * 获取清单表格树子级格式数据源
	 *
	 * @param quotas
	 * @return
	 */
	private List<QuotaRenameData> getChildren(List<BaseItem> quotas, List<String> features) {
		List<QuotaRenameData> children = new ArrayList<>();
		if (CollectionUtil.isEmpty(quotas)){
			return children;
		}
		for (BaseItem baseItem : quotas) {
			// The cast holds because the list comes from getChildItemByClass(Quota.class).
			QuotaRenameData child = new QuotaRenameData((Quota)baseItem);
			children.add(child);
		}

		//若无特征名称则不设置默认定额名称为特征值
		if (CollectionUtil.isEmpty(features)){
			return children;
		}

		// Pairing is by position and stops at the shorter list; quotas past the last feature get
		// no feature and no new name.
		for (int i=0; i<features.size() && i<children.size(); i++){
			QuotaRenameData data = children.get(i);
			//若忽略工程量，只取特征中第一个冒号前部分
			String newName = features.get(i);
			// Example: with ignoreQty on, "Depth:2m" becomes "Depth"; a text with no colon, or one
			// starting with a colon, is used whole.
			if (ignoreQty && newName.indexOf(":")>0 && newName.indexOf(":")>0){
				newName = newName.substring(0, newName.indexOf(":"));
			}
			// The full feature is kept so the name can be rebuilt when ignoreQty changes.
			data.setFeature(features.get(i));
			data.setNewName(newName);
			data.setChecked(true);
			//添加至选中单元格内容
			checkedItems.add(data);
		}
		return children;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("清单特征作为定额名称");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "应用", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

	protected void okPressed() {
		//调用清单特征作为定额名称填充命令
		if (!CollectionUtil.isEmpty(checkedItems)) {
			BatchReNameQuotaCommand command = new BatchReNameQuotaCommand(checkedItems);
			// Running through the command history manager records the batch rename as one command.
			CommandHistoryManager.getInstance().execute(command);
		}
		super.okPressed();
	}

	protected Point getInitialSize() {
		return new Point(750, 460);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}
	@Override
	protected Composite createLeftCustomButtonBar(Composite parent) {
		Composite composite = super.createLeftCustomButtonBar(parent);
		//自定义按钮展示
		GridLayout layout = (GridLayout) composite.getLayout();
		// The two extra columns hold the checkbox and the instruction label.
		layout.numColumns = (layout.numColumns + 2);
		layout.makeColumnsEqualWidth = false;

		final Button ignoreQtyButton = new Button(composite, SWT.CHECK);
		ignoreQtyButton.setText("忽略工程量");
		//默认忽略工程量
		ignoreQtyButton.setSelection(true);
		ignoreQtyButton.addSelectionListener(buildIgnoreQtyListener());

		Label label = new Label(composite, SWT.NONE);
		label.setText("操作说明：点击应用，勾选定额将应用新定额名称");
		label.setForeground(ResourceManager.getColor(0, 0, 255));
		return composite;
	}

	/**
	 * 忽略工程量事件监听
	 *
	 * @return
	 */
	private SelectionListener buildIgnoreQtyListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The editing support is rebuilt first so the next editor offers proposals built
				// under the new setting.
				ignoreQty = !ignoreQty;
				ColumnGenerator columnGenerator = gridCmp.getColumnGenerator();
				GridTreeViewer gridTreeViewer = gridCmp.getGridTreeViewer();
				//定额编辑框
				columnGenerator.setEditingSupport("newName", buildDefaultEditingSupport(gridTreeViewer, columnGenerator));
				//改变已选定项值
				handleQuotaNames(ignoreQty);
				//重新装载数据
				gridCmp.setInput(initialData);
				//展开树形结构
				gridCmp.getGridTreeViewer().expandAll();
			}
		};
	}

	/**
	 * 修改定额新名称
	 *
	 * @param ignoreQty
	 */
	private void handleQuotaNames(boolean ignoreQty) {
		if (!CollectionUtil.isEmpty(checkedItems)) {
			for (QuotaRenameData data : checkedItems) {
				if (data.getCostItem() instanceof Quota) {
					//特征名称处理
					String newName = data.getFeature();
					//忽略工程量时只取最后一个冒号前部分
					if (ignoreQty && newName != null && newName.indexOf(":")>0){
						newName = newName.substring(0, newName.lastIndexOf(":"));
					}
					data.setNewName(newName);
				}
			}
		}

		if (!CollectionUtil.isEmpty(initialData)) {
			// Unticked quotas are covered too, so their names follow the setting if they are
			// ticked later.
			for (QuotaRenameData data : initialData) {
				if (data.getCostItem() instanceof Listing) {
					if (!CollectionUtil.isEmpty(data.getItem())){
						for (QuotaRenameData quotaRenameData : data.getItem()){
							if (quotaRenameData.getCostItem() instanceof Quota){
								//特征名称处理
								String newName = quotaRenameData.getFeature();
								//忽略工程量时只取最后一个冒号前部分
								if (ignoreQty && newName != null && newName.indexOf(":")>0){
									newName = newName.substring(0, newName.lastIndexOf(":"));
								}
								quotaRenameData.setNewName(newName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 按是否忽略工程量处理特征列表
	 *
	 * @param features
	 */
	private List<String> getFeatures(List<String> features) {
		List<String> newNames = new ArrayList<>();

		Iterator<String> fr = features.iterator();
		while(fr.hasNext())	{
			String feature = fr.next();
			//若忽略工程量，只取第一个冒号前部分
			if(ignoreQty && feature.indexOf(":")>0){
				String newName = feature.substring(0, feature.indexOf(":"));
				newNames.add(newName);
			} else {
				newNames.add(feature);
			}
		}
		return newNames;
	}

	/**
	 * 编辑支持类
	 *
	 * @param gridTreeViewer
	 * @param columnGenerator
	 * @return
	 */
	private DefaultEditingSupport buildDefaultEditingSupport(GridTreeViewer gridTreeViewer, ColumnGenerator columnGenerator) {
		return new DefaultEditingSupport(gridTreeViewer, "newName",columnGenerator.getDataViewers()) {
			//带输入提示的单元格编辑器
			private ProposalPopupTextCellEditor cellEditor;
			//单元格编辑器对应的清单
			private Listing cellEditorListing;

			public boolean canEdit(Object element) {
				if (!(element instanceof QuotaRenameData)){
					return false;
				}
				QuotaRenameData data = (QuotaRenameData)element;

				// Only quota rows are editable; listing rows never are.
				if (data.getCostItem() instanceof Quota){
					return true;
				} else if (data.getCostItem() instanceof Listing){
					return false;
				}

				return super.canEdit(element);
			}

			public CellEditor getCellEditor(Object element) {
				if (!(element instanceof QuotaRenameData)) {
					return super.getCellEditor(element);
				}
				QuotaRenameData data = (QuotaRenameData)element;
				if (!(data.getCostItem() instanceof Quota)) {
					return super.getCellEditor(element);
				}
				Quota quota = (Quota)data.getCostItem();
				// The cast requires the quota's owner to be a listing.
				Listing listing = (Listing)quota.getOwner();
				List<String> features = ListingUtil.getFeatureNoNumber(listing.getFeatures());

				//清单无特征时使用默认的编辑control
				if (CollectionUtil.isEmpty(features)){
					return super.getCellEditor(element);
				}
				// Proposals are rebuilt on every call from the current ignoreQty, with filtering
				// turned off.
				contentProposalProvider = new TextContentProposalProvider(getFeatures(features).toArray(new String[]{}));
				contentProposalProvider.setFiltering(false);
				// The cell editor is created again when the row belongs to a different listing, so
				// it offers that listing's features.
				if (cellEditor == null || cellEditorListing != listing) {
					cellEditorListing = listing;
					cellEditor = new ProposalPopupTextCellEditor(grid, contentProposalProvider, null);
					// Each newly created editor is registered with the viewer.
					this.gridTreeViewer.addNewCellEditor(cellEditor);
				}
				return cellEditor;
			}
		};
	}
}
