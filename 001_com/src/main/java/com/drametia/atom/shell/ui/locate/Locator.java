/*
 * Finds a cost item by its ID path in a project and shows it in the active project detail view. It
 * resolves the item and the tree node that owns it, then selects that node in the project tree.
 * Next it switches to the tab that shows the item and selects the item's row there. There are
 * three entry points: list and quota items go to the grouped listing tab, calculation items go to
 * a flat cost tab found by its title, and materials go to the material tab. Each stops early when
 * input, item or view is missing, or when the fee settings tab has unapplied changes. While
 * selecting, it sets a "lock" data key and clears it afterwards.
 */
package com.drametia.atom.shell.ui.locate;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.frame.CTabItem.GridViewerCTabItem;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.MaterialCTabItem;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * @描述 数据定位的实现
 */
public class Locator {

	/** 提示对话框信息 */
	private static final String INFO_MESSAGE = "要定位的数据可能已被删除，请重新执行查找操作以刷新数据。";

	/** 分部分项的树形表上主表下各部第4层 */
	private static final int SPECLISTING_LEVEL = 4;
	/**
	 * Level count passed to expandToLevel for each ancestor of a list or quota in hightLight, so
	 * only one level below each ancestor is opened.
	 */
	private static final int EXPAND_LEVEL = 1;

    /**
     * Text shown in an info dialog by hightLight when the target row is not in the grid; null or
     * empty means no dialog is shown.
     */
    private String message;

	/**
	 * Leaves message null, so hightLight stays silent when the row cannot be found.
	 */
	public Locator() {

	}

	public Locator(String message) {
		super();
		this.message = message;
	}

    /**
     * Locates a list, quota or content item: idPath picks the item, getTargetItem gives the tree
     * node to select, and switchViewAndLocate then opens the listing tab and highlights the item.
     * The tree node is selected before the tab switch, with the Grid's "lock" key set for both
     * steps.
     */
    public void locate(Project project, String idPath) {

	    if(project == null || idPath == null) {
	        return;
	    }

	    BaseItem toFind = (BaseItem)project.getItemByIDPath(idPath);

	    if(toFind == null) {
	        return;
	    }

	    // Null when the item has no owner of the kind getTargetItem looks for, such as no
	    // enclosing SpecListing for a non-unit-cost item; locating stops then.
	    BaseItem parent = this.getTargetItem(toFind);

	    if(parent == null) {
	        return;
	    }

        ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if(view == null) {
			return;
		} else {
		    view.setBusySwitch(false);
		}

		// Unapplied fee settings block locating; the user must apply or cancel them first.
		if(view.isFeeTabItemDirty()) {
			DialogAssistant.openInfomation("费用设置尚未应用，请先决定费用设置应用或取消再定位数据。");
			return;
		}

	    /* 1 树形表 */
        ProjectTreeComposite projectTreeComposite = view.getProjectTreeComposite();
        // 树形表控件
        @SuppressWarnings("restriction")
        Grid grid = projectTreeComposite.getGrid();
        // 树形表的树形
        GridTreeViewer gridTreeViewer = projectTreeComposite.getGridTreeViewer();

        // 加锁
        grid.setData("lock", Boolean.valueOf(true));

        // 树形表那边选中当前要查看的tree node
        this.selectTreeNode(gridTreeViewer, parent);

        /* 2 查看的内容 */
        this.switchViewAndLocate(parent,toFind);

        // 解锁
        grid.setData("lock", null);
	}

	/**
	 * 定位费用表中的计算项
	 *
	 * @param project
	 * @param idPath
	 * @param locItem
	 */
    public void locate(Project project, String idPath, BaseItem locItem) {
	    // Same checks as locate(Project, String), but idPath only picks the tree node, while
	    // locItem is the row to select, inside a flat cost tab rather than the listing tab.
	    if(project == null || idPath == null) {
	        return;
	    }

	    @SuppressWarnings("restriction")
        BaseItem toFind = (BaseItem)project.getItemByIDPath(idPath);

	    if(toFind == null) {
	        return;
	    }

	    BaseItem parent = getTargetItem(toFind);

	    if(parent == null) {
	        return;
	    }

		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return;
		} else {
		    view.setBusySwitch(false);
		}

		// 费用设置尚未决定到‘应用’、‘取消’前不穿透定位
		if (view.isFeeTabItemDirty()) {
			DialogAssistant.openInfomation("费用设置尚未应用，请先决定费用设置应用或取消再定位数据。");
			return;
		}

	    // 加锁
		GridTreeViewer treeViewer = view.getProjectTreeComposite().getGridTreeViewer();
		// Here the "lock" key is set on the viewer itself, not on its Grid as in locate(Project,
		// String).
		treeViewer.setData("lock", true);

		// 树形表那边选中当前要查看的tree node
		selectTreeNode(treeViewer, parent);

		// 查看的内容
		switchCtabViewAndLocate(locItem);

		// 解锁
		treeViewer.setData("lock", null);
	}

	/**
	 * 定位人材机（材料）项
	 *
	 * @param project
	 * @param idPath
	 * @param locItem
	 */
	public void locateRCJ(Project project, String idPath, BaseItem locItem) {
		// Unlike the other overloads, this falls back to the item itself when getTargetItem finds
		// no owner, and it does not call setBusySwitch.
		if (project == null || idPath == null) {
			return;
		}

		@SuppressWarnings("restriction")
		BaseItem toFind = (BaseItem) project.getItemByIDPath(idPath);

		if (toFind == null) {
			return;
		}

		// 找不到父项时以要查找的项本身为准
		BaseItem parent = getTargetItem(toFind);
		if (parent == null) {
		    parent = toFind;
		}

		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return;
		}

		// 费用设置尚未决定到‘应用’、‘取消’前不穿透定位
		if (view.isFeeTabItemDirty()) {
			DialogAssistant.openInfomation("费用设置尚未应用，请先决定费用设置应用或取消再定位数据。");
			return;
		}

	    // 加锁
		GridTreeViewer treeViewer = view.getProjectTreeComposite().getGridTreeViewer();
		treeViewer.setData("lock", true);

		// 树形表那边选中当前要查看的tree node
		selectTreeNode(treeViewer, parent);

		// 查看的内容
		switchRCJCtabAndLocate(locItem);

		// 解锁
		treeViewer.setData("lock", null);
	}

	/**
	 * 定位材料CTabItem当前项
	 *
	 * @param locItem
	 */
	private void switchRCJCtabAndLocate(BaseItem locItem) {
		// A Content row is located through its Material; a Material is used directly; any other
		// type leaves material null and nothing is selected.
		Material material = null;
		if (locItem instanceof Content) {
			Content content = (Content) locItem;
			material = content.getMaterial();
		} else if (locItem instanceof Material) {
			material = (Material) locItem;
		}

		if (material == null) {
			return;
		}

		// Passing true also brings the material tab to the front before the row is refreshed and
		// selected.
		MaterialComposite materialComposite = findRCJComposite(true);
		if(materialComposite == null) return;
		materialComposite.refreshNSel(material);
	}

	/**
	 * 切换到流水CTabItem，并定位相应项
	 *
	 * @param locItem
	 */
	private void switchCtabViewAndLocate(BaseItem locItem) {
		// Only FlatCalcCostItem is handled. The owning tab's code picks the tab title; for
		// example, code "GF" gives "规费". An unknown code leaves the title "", so only a tab with
		// empty text could match. The search then runs over the items from grid.getItems() and
		// compares each TreeNode's data to locItem by identity. The first match becomes the viewer
		// selection. With no match, the selection is left unchanged.
		GridTreeViewer fGridTreeViewer = null;
		if (locItem instanceof FlatCalcCostItem) {
			FlatCalcCostItem cItem = (FlatCalcCostItem) locItem;
			FlatCostTab ct = (FlatCostTab) cItem.getOwner();
			String title = "";
			if (("StepCost").equals(ct.getCode())) {
				title = "措施项目费";
			} else if (("QT").equals(ct.getCode())) {
				title = "其他项目费";
			} else if (("GF").equals(ct.getCode())) {
				title = "规费";
			} else if (("ZJHZ").equals(ct.getCode())) {
				title = "造价汇总";
			}
			fGridTreeViewer = findCTabItemComposite(title, true);
			if (fGridTreeViewer == null) {
				return;
			}
			Grid grid = fGridTreeViewer.getGrid();
			if (grid.getItemCount() == 0) {
				return;
			}
			GridItem[] items = grid.getItems();
			for (GridItem gi : items) {
				Object data = gi.getData();
				if (data instanceof TreeNode) {
					TreeNode tN = (TreeNode) data;
					if (tN.getData() == locItem) {
						fGridTreeViewer.setSelection(new StructuredSelection(tN));
						break;
					}
				}
			}
		}
	}

	/**
	 * 根据标题查找CTabItem
	 *
	 * @param cTabItemTitle
	 * @return
	 */
	private GridTreeViewer findCTabItemComposite(String cTabItemTitle, Boolean needFocus) {
		// Returns the viewer of the first GridViewerCTabItem whose text equals the title exactly,
		// or null when there is no view, no tabs or no match; needFocus selects that tab.
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if(view == null) return null;

		CTabItem[] cTabItems = view.getTabItems();
		if (CollectionUtil.isEmpty(cTabItems)) {
			return null;
		}

		CTabItem tItem = null;
		for (CTabItem cTabItem : cTabItems) {
			if ((cTabItem instanceof GridViewerCTabItem) && cTabItem.getText().equals(cTabItemTitle)) {
				tItem = cTabItem;
				break;
			}
		}

		if (tItem == null) {
			return null;
		}
		if (needFocus) {
			view.selectTabItem(tItem);
		}

		GridViewerCTabItem gCtabItem = (GridViewerCTabItem) tItem;
		return gCtabItem.getGridTreeViewer();
	}

	/**
	 * 在已选择当前详细视图情况下，定位数据
	 * @param project 被定位数据的项目项
	 * @param idPath 被定位数据的路径
	 **/
	public static void locateItem(Project project, String idPath) {
		// Uses INFO_MESSAGE, so a row missing from the grid is reported to the user instead of
		// ignored.
		Locator locator = new Locator(Locator.INFO_MESSAGE);
		locator.locate(project, idPath);
	}

	// 获取要查找项对应的父项
	private BaseItem getTargetItem(BaseItem toFindItem) {
	    BaseItem retItem = null;
	    // Unit-cost items: a Listing maps to its direct owner, a Quota to the owner two levels up,
	    // and anything else to its enclosing UnitProject. All other items map to their enclosing
	    // SpecListing.
	    if(CostItemUtil.isUnitCost(toFindItem)) {
	        if(toFindItem instanceof Listing) {
	            retItem = (BaseItem)((Listing)toFindItem).getOwner();
	        } else if(toFindItem instanceof Quota) {
	            retItem = (BaseItem)toFindItem.getOwner().getOwner();
	        } else {
	            retItem = toFindItem.getOwnerItemByClass(UnitProject.class);
	        }
	    } else {
	        retItem = toFindItem.getOwnerItemByClass(SpecListing.class);
	    }
	    return retItem ;
	}

	// 激活详细视图，并获得Composite，然后定位
	private void switchViewAndLocate(BaseItem parent, BaseItem item) {

	    // The level string picks the listing tab. A Caption parent gives "GrpListing" when isFBFX
	    // is true and "StepCost" otherwise. Any other parent uses the simple class name of the
	    // item's container; for example, a container of class GrpListing gives "GrpListing". No
	    // container gives null, and nothing is shown.
	    String currentLevel = null;
	    if(parent instanceof Caption) {
	        currentLevel = ((Caption)parent).isFBFX()? "GrpListing" : "StepCost";
	    } else {
	        IBaseItem listingContainer = getItemContainer(item);
            currentLevel = listingContainer == null ? null : listingContainer.getClass().getSimpleName();
	    }
	    if(StringUtil.isStringEmptyOrNull(currentLevel)) {
	        return;
	    }

        GrpListingComposite composite = findGrpListingComposite(currentLevel, true);
        if(composite != null) {
            this.hightLight(item, composite);
        }
    }

    /**
     * A tab matches when its current level contains the given string. There is no break, so the
     * last matching tab's composite is returned. With needFocus, each matching tab is selected in
     * turn, and the last one stays selected.
     */
    private GrpListingComposite findGrpListingComposite(String currentLevel, Boolean needFocus) {
		GrpListingComposite composite = null;
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return composite;
		} else {
            CTabItem[] cTabItems = view.getTabItems();
            if (CollectionUtil.isEmpty(cTabItems)) {
                return composite;
            }

            for(CTabItem cTabItem : cTabItems) {
                if (cTabItem instanceof GrpListingCTabItem) {
                    GrpListingCTabItem grpListingCTabItem = (GrpListingCTabItem) cTabItem;
                    if (grpListingCTabItem.getCurrentLevel() != null && grpListingCTabItem.getCurrentLevel()
                            .contains(currentLevel)) {
                        if (needFocus) {
                            view.selectTabItem(cTabItem);
                        }

                        composite = grpListingCTabItem.getGrpListingComposite();
                    }
                }
            }
        }
        return composite;
    }

	/**
	 * Returns the composite of the first MaterialCTabItem, selecting that tab when needFocus is
	 * true; null if the view or the tab is absent.
	 */
	private MaterialComposite findRCJComposite(Boolean needFocus) {
		MaterialComposite composite = null;
		ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
		if (view == null) {
			return composite;
		} else {
			CTabItem[] cTabItems = view.getTabItems();
			if (CollectionUtil.isEmpty(cTabItems)) {
				return composite;
			}

			for (CTabItem cTabItem : cTabItems) {
				if (cTabItem instanceof MaterialCTabItem) {
					MaterialCTabItem materialCTabItem = (MaterialCTabItem) cTabItem;
					if (needFocus) {
						view.selectTabItem(cTabItem);
					}

					composite = materialCTabItem.getMaterialComposite();
					break;
				}
			}
		}
		return composite;
	}

	/**
	 * 高亮显示当前要定位的对象
	 * @param item 要定位的对象（清单或定额）
	 * @param composite 要定位的分部分项视图的控件
	 */
	public static void hightlightItem(BaseItem item, GrpListingComposite composite) {
		// Static entry for callers that already hold a listing composite; uses INFO_MESSAGE so a
		// missing row is reported.
		Locator locator = new Locator(Locator.INFO_MESSAGE);
		locator.hightLight(item, composite);
	}

	// 根据参数定位
	public void hightLight(BaseItem item, GrpListingComposite composite) {
        // A Content is highlighted through its owner row, and afterwards the Content itself is
        // selected in the content table. For a Quota or Listing, its ancestors are expanded from
        // the outermost down so the row exists in the grid before findItem. A found row is
        // selected, observers are updated and the matching detail tab is opened. With no viewer,
        // nothing happens.
        GridTreeViewer gridTreeViewer = composite.getListingGridComposite().getGridTreeViewer();

        BaseItem target = item;
        // Read before the type check but used only when the target is a Content, whose row is its
        // owner.
        IBaseItem owner = target.getOwner();
        if(target instanceof Content) {
            target = (BaseItem)owner;
        }

        if(gridTreeViewer != null) {
            Grid grid = gridTreeViewer.getGrid();

            if(target instanceof Quota || target instanceof Listing) {
                List<BaseItem> owners = getOwners(target);
                for(BaseItem baseItem : owners) {
                    baseItem.expand(false);
                    gridTreeViewer.expandToLevel(baseItem, EXPAND_LEVEL);
                }
            }

            // Null when the row is not in the grid, for example when the item was deleted after
            // the search; then message, if set, is shown.
            GridItem gridItem = GridUtil.findItem(gridTreeViewer.getGrid(), target);
            if(gridItem != null) {
                // 设置高亮
                selectGridItem(grid, gridItem);
                // 刷新当前的状态显示
                composite.getListingGridComposite().updateObservers();

                // The feature tab follows a Listing and the content tab a Quota; the Content row
                // is selected only after that switch.
                if(target instanceof Listing) {
                    composite.switchToFeatureTab((Listing)target);
                } else if(target instanceof Quota) {
                    composite.switchToContentTab((Quota)target);
                }
                if(item instanceof Content) {
                    this.hightLightContent((Content)item,composite);
                }
            } else if(!StringUtil.isStringEmptyOrNull(message)) {
                // 提示信息
                DialogAssistant.openInfomation(message);
            }

        }
    }

    /**
     * Walks logical owners upward and stops at null or at a GrpListing or StepCost, which are left
     * out. Each owner is inserted at index 0, so a chain target→A→B→GrpListing yields [B, A],
     * outermost first.
     */
    private List<BaseItem> getOwners(BaseItem baseItem) {
        List<BaseItem> baseItems = CollectionUtil.createList(new BaseItem[0]);

        while(true) {
            BaseItem ownerItem = CostItemUtil.getLogicOwner(baseItem);

            if(ownerItem == null) {
                break;
            } else if(ownerItem instanceof GrpListing || ownerItem instanceof StepCost) {
                break;
            } else {
                // 依次将上层的owner添加到集合开头，使集合按从上到下的顺序排列
                baseItems.add(0,ownerItem);
                baseItem = ownerItem;
            }
        }
        return baseItems;
    }

    /** 选中grid中待出现的对象 */
    @SuppressWarnings("restriction")
    private static void selectGridItem(Grid grid, GridItem gridItem) {
        // 重绘，为了刷新当前的 状态显示
        rePaint(grid);
        // 每次选中新项前必须将原先选中项置空
        grid.deselectAll();
        // The previous selection is cleared first, then the row is scrolled into view, focused and
        // selected by its index.
        grid.showItem(gridItem);
        grid.setFocusItem(gridItem);
        int index = grid.indexOf(gridItem);
        grid.select(index);
        // For a Quota under a Listing row, the top index is taken from the listing row. For
        // example, with the listing at index 10 and the quota at 12, row 10 becomes the top row,
        // so the listing shows above its quota.
        if(gridItem.getData() instanceof Quota) {
            GridItem parentItem = gridItem.getParentItem();
            if(parentItem != null && parentItem.getData() instanceof Listing) {
                index = grid.indexOf(parentItem);
            }
        }

        grid.setTopIndex(index);
    }

    @SuppressWarnings("restriction")
    private static void rePaint(Grid grid) {
        // Sends a synthetic Paint event to the grid's listeners so the status display redraws now;
        // the GC is disposed in finally because it holds a native graphics resource.
        Event event = new Event();
        event.widget = grid;

        GC gc = new GC(grid);
        event.gc = gc;
        try {
            grid.notifyListeners(SWT.Paint, event);
        } finally {
            gc.dispose();
        }
    }

    private static void hightLightContent(Content content,GrpListingComposite composite) {
        // Selects the Content's row in the content table; does nothing if the table, its grid or
        // the row is missing.
        ContentTableComposite contentTable = composite.getContentComposite();
        if(contentTable != null) {
            Grid grid = contentTable.getGrid();
            if(grid != null) {
                GridItem gridItem = GridUtil.findItem(grid, content);
                if(gridItem != null) {
                    // 选中指定项
                    selectGridItem(grid, gridItem);
                }
            }
        }
    }

    /* 获取item的容器项*/
    private static IBaseItem getItemContainer(BaseItem item) {

        // A GrpListing or StepCost is its own container. Any other item needs an enclosing
        // SpecListing and an owner. The code then climbs owners until it reaches the node whose
        // owner is that SpecListing, that is, the SpecListing's direct child on this path. For
        // item→X→GrpListing→SpecListing it returns the GrpListing. Any other kind of child gives
        // null.
        if(item instanceof GrpListing || item instanceof StepCost) {
            return item;
        }

        IBaseItem specListing = item.getOwnerItemByClass(SpecListing.class);
        IBaseItem listingContainer = item.getOwner();

        if(specListing == null || listingContainer == null){
            return null;
        }

        /*
         * 以分部分项的listing项为根节点
         * 此处容器项即是：listing的父节点，且是owner的根节点的所有子节点中的一项
         */
        while(true){
            if(listingContainer.getOwner() == specListing){
                break;
            }
            listingContainer = listingContainer.getOwner();
        }

        if(! (listingContainer instanceof GrpListing || listingContainer instanceof StepCost)) {
            return null;
        }
        return listingContainer;
    }

    // 选中指定的项，造价树形
    @SuppressWarnings("restriction")
    private void selectTreeNode(GridTreeViewer treeViewer, Object data) {

        // If the tree's first selected element is already this node, nothing is changed: no
        // re-expansion and no new selection.
        ISelection tSelecion = treeViewer.getSelection();
        if((tSelecion instanceof StructuredSelection) ) {
            Object firstElement = ((StructuredSelection)tSelecion).getFirstElement();
            // 如果tree中第一项就是要查找的项，就不用定位了
            if(firstElement == data){
                return;
            }
        }

        // Selection and focus are cleared before expanding, so only the new node ends up selected.
        treeViewer.getGrid().deselectAll();
        treeViewer.getGrid().clearFocus();

        // 展开到工程能触发到分部分项的层次
        treeViewer.expandToLevel(data, SPECLISTING_LEVEL);

        treeViewer.setSelection(new StructuredSelection(data));
    }

    /**
     * Returns null for a null viewId or viewClass. With a secondaryId, the lookup key is
     * secondaryId followed by the active project's ID; for example, "spec" and 42 give "spec42".
     * getPart(false) does not restore a view that has not been created, so such a view yields
     * null. The part is returned only if it is an instance of viewClass.
     */
    public static <T extends ViewPart> T getView(String viewId,String secondaryId, Class<T> viewClass) {
        if(viewId == null) {
            return null;
        }
        if(viewClass == null) {
            return null;
        }
        // 有secondary id时，以secondary id加当前项目ID查找view
        IViewReference viewReference = null;
        if(secondaryId == null) {
        	viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(viewId);
        } else {
            long projectID = ProjectHelperManager.getInstance().getActiveProjectBrfID();
            viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(viewId, secondaryId + projectID);
        }
        if(viewReference != null) {
            @SuppressWarnings("restriction")
			IWorkbenchPart part = viewReference.getPart(false);
            if(viewClass.isInstance(part)) {
                return viewClass.cast(part);
            }
        }
        return null;
    }

	/**
	 * 获取获取信息对话框信息
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

    /**
	 * 设置信息对话框信息
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		// Setting null or empty turns off the not-found dialog in hightLight.
		this.message = message;
	}
}
