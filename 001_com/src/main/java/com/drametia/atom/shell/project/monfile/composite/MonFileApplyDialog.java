/*
 * Confirmation dialog for applying price-file settings to the child items of a cost item, with two
 * check boxes that choose whether materials with edited prices and minimum-price materials are
 * updated. When the item has children, a checkbox tree shows them. Nodes whose data reports an
 * independent price-file setting start unchecked and blue. The other nodes start checked and
 * cannot be unchecked, and checking any node also checks all of its ancestors. On OK, the checked
 * independent nodes are collected into a map, and a confirmation prompt may follow; callers read
 * that map and the two flags after the dialog closes.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 应用预算书信息价对话框.
 */
public class MonFileApplyDialog extends CommonDialog {

    /**
     * 选择的集合.
     */
    private List<BaseItem> baseItems;

    /**
     * 独立填写信息价报告期数据的节点（子节点）且勾选应用时，允许应用本设置. 
     */
    private Map<CostItem, Boolean> independentCostItems =
        new HashMap<CostItem, Boolean>();

    /**
     * Created only when there are child items; stays null otherwise, and okPressed uses a null
     * tree to skip collecting selections.
     */
    private CheckboxTreeViewer treeViewer;
    
    private Tree tree;

    /**
     * 消息.
     */
    private String message;
    
    /**
     * 是否更新已修改过价格的材料.
     */
    private boolean updateModifiedMatePrice = false;
    /**
     * 是否更新最低限价的材料.
     */
    private boolean updateFixMate = true;
    
    /**
     * Built after the first check box, so that check box's listener must allow this to still be
     * null.
     */
    private Button btnUpdateFix;

    public MonFileApplyDialog(Shell parentShell,CostItem item,
        String message) {
        // A null item leaves baseItems null, which makes hasTreeControl false, so no tree is built
        // and the title and size switch to the plain prompt variant.
        super(parentShell);
        this.baseItems = (item == null ? null : item.getChildren());
        this.message = message;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        composite.setLayout(new GridLayout());

        // 创建界面控件
        createUIControls(composite);
        return composite;
    }

    /**
     * 创建界面控件.
     */
    private void createUIControls(Composite parent) {
        // 消息label
        Label lblTopMessage = new Label(parent, SWT.WRAP);
        lblTopMessage.setText(this.message);
       
        // The hint label and the tree are only added when baseItems is non-empty.
        if (hasTreeControl()) {
        	// 创建标签
        	final Label lbl = new Label(parent, SWT.WRAP);
        	lbl.setText("勾选独立设置报告期的节点将取消报告期独立设置。");
        	lbl.setForeground(ResourceManager.getColor(0, 0, 255)); // 蓝色
        	// 树，直接勾选数据
        	createTreeViewer(parent);
		}
		
        final Button btnUpdate = WidgetFactory.createCheckButton(parent, "更新已修改过价格的材料", updateModifiedMatePrice, new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking this box disables the minimum-price box and forces updateFixMate to
				// false. Unchecking it re-reads that box's current selection, so the earlier
				// choice comes back. Example: the fix box is checked and the user ticks this one,
				// so updateFixMate becomes false; the user unticks it, and updateFixMate becomes
				// true again.
				updateModifiedMatePrice = ((Button)e.widget).getSelection();	
				if (btnUpdateFix !=null) {
					btnUpdateFix.setEnabled(!updateModifiedMatePrice);
					if (updateModifiedMatePrice) {
						updateFixMate = !updateModifiedMatePrice;
					} else {
						updateFixMate = btnUpdateFix.getSelection();
					}
				}
				
			}
		});
		btnUpdate.setFont(ResourceManager.getFont("宋体", 11, SWT.BOLD));
		if (!hasTreeControl()) {
			GridData gdBtnUpdate =new GridData();
			btnUpdate.setLayoutData(gdBtnUpdate);
		}
		
		createFixButton(parent);
    }
    

	private void createFixButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// A three-column fill grid holds the minimum-price check box so that it lays out apart
		// from the parent's single column.
		composite.setLayout(LayOutUtil.createFillGridLayout(3));
        GridData gdButtonApply = new GridData();
        composite.setLayoutData(gdButtonApply);
        
        btnUpdateFix = WidgetFactory.createCheckButton(composite, "更新最低限价的材料", updateFixMate, new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFixMate = ((Button)e.widget).getSelection();
			}
		});
		if (!hasTreeControl()) {
			GridData gdBtnUpdate =new GridData();
			btnUpdateFix.setLayoutData(gdBtnUpdate);
		}
		btnUpdateFix.setFont(ResourceManager.getFont("宋体", 11, SWT.BOLD));

	}

    /**
     * 创建界面上的树.
     */
    private void createTreeViewer(Composite parent) {
        treeViewer = new CheckboxTreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
            | SWT.BORDER);
        // Hash lookup maps elements to items through equals/hashCode, so tree elements need
        // consistent implementations.
        treeViewer.setUseHashlookup(true);
        treeViewer.setLabelProvider(new ProjectLabelProvider());
        treeViewer.setContentProvider(new ProjectContentProvider());
        treeViewer.setInput(baseItems);
        // Expanding to level 2 makes the first two levels of TreeItems exist before the initial
        // check pass walks them.
        treeViewer.expandToLevel(2);

        tree = treeViewer.getTree();

        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
        // 默认勾选
        setCheckStatusOfTreeItems(tree.getItems());
        // 添加事件
        addListener2TreeViewer();
    }

    /**
     * 设置树中Item的勾选状态.
     * 
     * @param treeItems
     *            树节点集合
     */
    private void setCheckStatusOfTreeItems(TreeItem[] treeItems) {
        // A null or empty array ends the recursion at leaf items.
        if (treeItems == null || treeItems.length == 0) {
            return;
        }
        for (TreeItem treeItem : treeItems) {
            setCheckStatusOfTreeItem(treeItem);
            setCheckStatusOfTreeItems(treeItem.getItems());
        }
    }

    /**
     * 设置树节点的勾选状态.
     * 
     * @param treeItem
     *            树节点
     */
    private void setCheckStatusOfTreeItem(TreeItem treeItem) {
        Object itemData = treeItem.getData();
        Color clrBlue = ResourceManager.getColor(0, 0, 255); // 蓝色
        // Items whose data does not implement IPriceFileSettingSupport are left at the SWT default
        // state, which is unchecked.
        if (itemData instanceof IPriceFileSettingSupport) {
            if (isDifferentPriceFileSetting(itemData)) {
                treeItem.setChecked(false);
                // The suffix is appended to whatever text the label provider set, so calling this
                // twice on one item would append it twice; it runs once, at tree creation.
                treeItem.setText(treeItem.getText() + "(独立设置信息价)");
                treeItem.setForeground(clrBlue);
                treeItem.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
            } else {
               treeItem.setChecked(true);
            }
        }
    }

    private boolean isDifferentPriceFileSetting(Object itemData) {
        // The result is the item's own isDifferentPriceFileSetting flag; data that does not
        // implement the interface gives false.
        boolean isDiffer = false;
        if (!(itemData instanceof IPriceFileSettingSupport)) {
            return false;
        }
        IPriceFileSettingSupport curItem =
            (IPriceFileSettingSupport) itemData;
        IPriceFileSettingSupport parent = null;
        if (itemData instanceof CostItem
            && ((CostItem) itemData).getOwner() instanceof IPriceFileSettingSupport) {
            parent =
                (IPriceFileSettingSupport) ((CostItem) itemData).getOwner();
        }
        isDiffer = curItem.isDifferentPriceFileSetting();
        return isDiffer;
    }

    /**
     * 给树控件添加事件.
     */
    private void addListener2TreeViewer() {
        // 给树添加事件
        treeViewer.addCheckStateListener(new ICheckStateListener() {
            // Only elements implementing IPriceFileSettingSupport are handled; checks on other
            // elements pass through unchanged.
            public void checkStateChanged(CheckStateChangedEvent event) {
                Object element = event.getElement();

                if (element instanceof IPriceFileSettingSupport) {
                    // The viewer event carries only the data element, so the matching TreeItem is
                    // found by a recursive search from the roots.
                    TreeItem item =
                        getTreeItemByBindObject(tree.getItems(), element);
                    if (event.getChecked()) {
                        // 勾选，则应用，父级也勾选
                        TreeItem parentItem = item.getParentItem();
                        // Checking a node walks up and checks every ancestor, up to and including
                        // the root-level item.
                        while (parentItem != null) {
                            parentItem.setChecked(true);
                            parentItem = parentItem.getParentItem();
                        }
                    } else {
                        // 去掉勾选
                        if (!(isDifferentPriceFileSetting(element))) {
                            // 未独立设置报告期,执行勾选操作,不可取消勾选
                            if (item != null) {
                                // A node without an independent setting is re-checked at once, so
                                // the user cannot uncheck it.
                                item.setChecked(true);
                            }
                        } else {
                            // An independent node stays checked while any descendant is a checked
                            // independent node. Example: unchecking A while its child B is checked
                            // and independent leaves A checked.
                            item.setChecked(hasChildrenChecked(item.getItems()));
                        }
                    }
                }
            }
        });

        // 回车自动确定
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Pressing Enter in the tree runs the same OK path as the button, including the
                // confirmation prompt.
                if (e.character == SWT.CR) {
                    okPressed();
                }
            }
        });

    }

    /**
     * 子节点是否有部分勾选.
     * 
     * @param treeItems
     *            树节点集合
     * @return 是否勾选
     */
    private boolean hasChildrenChecked(TreeItem[] treeItems) {
        // Returns true if any descendant at any depth is both checked and independent. It recurses
        // into unchecked items as well, because a checked independent node can sit under an
        // unchecked one.
        boolean isCheck = false;

        if (CollectionUtil.isEmpty(treeItems)) {
            return isCheck;
        }

        for (TreeItem treeItem : treeItems) {
            if (treeItem.getChecked()) {
                Object treeData = treeItem.getData();
                // 判断是否独立设置报告期
                if (isDifferentPriceFileSetting(treeData)) {
                    isCheck = true;
                    break;
                }
            }
            // 递归判断
            if (hasChildrenChecked(treeItem.getItems())) {
                isCheck = true;
                break;
            }
        }
        return isCheck;
    }

    /**
     * 根据某个节点绑定的数据对象获取所在树的节点.
     * 
     * @param treeItems
     *            树的节点
     * @param element
     *            数据对象
     * @return 查询到的树节点
     */
    private TreeItem getTreeItemByBindObject(TreeItem[] treeItems,
        Object element) {
        TreeItem returnItem = null;
        // The search is depth-first and the first match wins; once a recursive call returns a
        // non-null item, the null check stops further siblings from overwriting it.
        if (treeItems == null || treeItems.length <= 0) {
            return returnItem;
        }
        for (TreeItem item : treeItems) {
            if (null == returnItem) {
                if (element.equals(item.getData())) {
                    returnItem = item;
                    break;
                } else {
                    returnItem =
                        getTreeItemByBindObject(item.getItems(), element);
                }
            }
        }
        return returnItem;
    }

    /**
     * 创建确认和取消按钮.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Casts the button bar's layout to GridLayout, which the superclass is expected to supply.
        GridLayout glParent = (GridLayout) parent.getLayout();
        glParent.horizontalSpacing = 10;
        glParent.marginWidth = 4;
        glParent.marginHeight = 0;
        glParent.marginTop = 5;
        glParent.marginBottom = 10;

        // 创建确认按钮
        createButton(parent, IDialogConstants.OK_ID, "确定(&O)", false);
        // 创建取消按钮
        createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);

    }

    /**
     * 确定按钮事件. <br/>
     */
    @Override
    protected void okPressed() {
        if (tree != null) {
            // 添加勾选的选择
            independentCostItems.clear();
            addIndependentCostItemset2Map(null, tree.getItems());
        }
        
        // 弹出提示界面
		if ((this.isUpdateModifiedMatePrice() || this.isUpdateFixMate())
				&& !DialogAssistant
						.openConfirm("将已修改过价格的材料更新为信息价价格操作不可恢复！确定继续？")) {
			// Declining the prompt discards the collected map and returns without closing, so the
			// dialog stays open for another try.
			independentCostItems.clear();
			return;
		} else {
			super.okPressed();
		}
    }

    /**
     * 添加独立报告期的选择的项目到集合中.
     * 
     * @param parentItem
     *            选择项目的父节点
     * @param treeItems
     *            独立报告期的项目集合
     */
    private void addIndependentCostItemset2Map(TreeItem parentItem,
        TreeItem[] treeItems) {
        // An empty child array ends the recursion.
        if (treeItems != null && treeItems.length == 0) {
            return;
        }
        for (TreeItem treeItem : treeItems) {
            // Assumes every tree item's data is a CostItem, and uses it as the map key.
            CostItem element = (CostItem) treeItem.getData();

            if (element instanceof IPriceFileSettingSupport) {
                IPriceFileSettingSupport fileSetSupport =
                    (IPriceFileSettingSupport) element;
                if (treeItem.getChecked()
                    && fileSetSupport.isDifferentPriceFileSetting()) {
                    // 添加到对应的集合
                    if (parentItem == null) {
                        // Checked independent nodes at the root level map to true. Nested ones map
                        // to their parent's check state. Example: B checked under unchecked A
                        // gives B→false; with A checked, B→true.
                        independentCostItems.put(element, true);
                    } else {
                        if (parentItem.getChecked()) {
                            independentCostItems.put(element, true);
                        } else {
                            independentCostItems.put(element, false);
                        }
                    }
                }
            }
            // 递归添加
            addIndependentCostItemset2Map(treeItem, treeItem.getItems());
        }
    }

    /**
     * 设置窗口参数.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (hasTreeControl()) {
        	newShell.setText("应用信息价设置");	
		} else {
			newShell.setText("确认提示");
		}
    }

    /**
     * 设置窗口大小.
     */
    @Override
    protected Point getInitialSize() {
    	if (hasTreeControl()) {
    		// The tree variant gets a tall window (380×550); the plain prompt gets a wide, short
    		// one (500×200).
    		return new Point(380, 550);
		} else {
			return new Point(500, 200);
		}
    }

    public Map<CostItem, Boolean> getMapIndependentCostItem() {
        // Returns the live map. It is empty unless OK was pressed with a tree and at least one
        // checked independent node.
        return independentCostItems;
    }

	/**
	 * 是否有树.
	 */
	private boolean hasTreeControl() {
		return !(baseItems == null || baseItems.isEmpty());
	}

	/**
	 * @return the updateModifiedMatePrice
	 */
	public boolean isUpdateModifiedMatePrice() {
		return updateModifiedMatePrice;
	}

	/**
	 * @return the isUpdateFixMate
	 */
	public boolean isUpdateFixMate() {
		return updateFixMate;
	}


}
