/*
 * Supplies the listeners and query logic behind the right-hand panel of the price dialog, which
 * lists quotas that could receive a selected quota's price. The selection listeners write a range
 * item, a show-all flag and a same-name flag into the shared ApplyPriceRightComposite.
 * getFilterQuotaByRange reads the range, search property, search text and selected quota back from
 * that composite, searches under the range, then drops the selected quota itself and, when the
 * same-name flag is on, every quota with another name. packageQuotas and getDatas instead wrap
 * each quota under the range in a CheckQuota, whose tick comes from ApplyQuotaPriceManager's
 * static map, and build a tree under a temporary Project.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.Finder;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.project.search.SearchProperty;
import com.drametia.atom.shell.project.search.SearchScheme;
import com.drametia.atom.shell.project.search.SearchSchemePersistent;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * 
 * 应用单价到定额中Swt组件的控制类
 */
public class ApplyPriceToSameQuotaCtrl {
    /**
     * Shared with the panel: it supplies every input read here (range item, scheme, search text,
     * selected quota, flags) at call time, so results always reflect its current state.
     */
    private ApplyPriceRightComposite gridComposite;

    private ApplyAdjToSameQuotasCtrl sameQuotasCtrl;

    public ApplyPriceToSameQuotaCtrl(ApplyPriceRightComposite gridComposite) {
        this.gridComposite = gridComposite;
        // Built with a null argument; only its genTreeModel is called, from getDatas.
        this.sameQuotasCtrl = new ApplyAdjToSameQuotasCtrl(null);
    }

    /**
     * 从SearchSchemePersistent中获取SearchScheme
     * 
     * @return
     */
    public SearchScheme getSearchScheme() {
        SearchSchemePersistent ssp = new SearchSchemePersistent();
        // Each failure path, whether a read exception, an empty list or no scheme of type Quota,
        // yields a new empty SearchScheme, so callers never receive null.
        try {
            List<SearchScheme> schemeList = (List<SearchScheme>) ssp.read();
            if (CollectionUtil.isEmpty(schemeList)) {
                return new SearchScheme();
            }
            //目前用于找到Quota相关的SearchScheme
            return schemeList.stream().filter(scheme -> Quota.class.equals(scheme.getType())).findFirst().orElse(new SearchScheme());
        }
        catch (Exception e1) {
            return new SearchScheme();
        }
    }

    public SelectionListener buildSelectRangeListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The range dialog gets a temporary Project holding what SameListingUitl returns
                // for the panel's project, not the panel's project itself.
                Project virtualPrj = new Project();
                virtualPrj.add(SameListingUitl.getProject(gridComposite.getProject()));

                SelectListingRangeDialog dialog = new SelectListingRangeDialog(ShellUtils.getActiveShell(), virtualPrj);
                // Cancelling leaves the current range item unchanged.
                if (dialog.open() != Window.OK) {
                    return;
                }
                CostItem selectedItem = dialog.getSelectedItem();
                gridComposite.setRangeItem(selectedItem);

            }
        };
    }

    /**
     * 显示所有工程的按钮事件
     * 
     * @return
     */
    public SelectionListener buildShowPrjListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Object source = e.getSource();
                // Events from any source other than a Button are ignored; the button's toggle
                // state becomes the show-all flag.
                if (!(source instanceof Button)) {
                    return;
                }
                Button btn = (Button) source;

                gridComposite.setShowAll(btn.getSelection());

            }
        };
    }

    /**
     * 同名过滤
     * 
     * @return
     */
    public SelectionListener buildSameNameListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Object source = e.getSource();
                // Same pattern as the show-all listener, feeding the same-name flag used by
                // getFilterQuotaByRange.
                if (!(source instanceof Button)) {
                    return;
                }
                Button btn = (Button) source;

                gridComposite.setSameName(btn.getSelection());

            }
        };
    }

    /**
     * Builds a slash-separated path by walking owners upward and prepending each display name, so
     * the root comes first. For example, quota "Q1" owned by listing "L1" owned by project "P"
     * yields "P/L1/Q1"; for a unit-cost item "U" under SpecListing "S" under "P", the SpecListing
     * is skipped and the result is "P/U".
     */
    public String getPosition(CostItem item) {
        if (item == null) {
            return "";
        }

        // Decided once from the starting item; it governs whether every SpecListing ancestor is
        // skipped.
        boolean isUnitCost = CostItemUtil.isUnitCost(item);
        String result = item.getDispName();
        // Each owner is cast to CostItem, so an owner of another type would throw
        // ClassCastException.
        CostItem owner = (CostItem) item.getOwner();
        while (owner != null) {
            // 单价构成的路径中不显示SpecListing层级
            if (owner instanceof SpecListing && isUnitCost) {
                owner = (CostItem) owner.getOwner();
                continue;
            }

            // String.valueOf turns a null display name into the text "null" rather than failing.
            result = new StringBuilder(String.valueOf(owner.getDispName())).append("/").append(result).toString();
            owner = (CostItem) owner.getOwner();
        }
        return result;
    }

    /**
     * 根据具体的查询方案来获取匹配的定额
     * 
     * @return
     */
    public List<Quota> getFilterQuotaByRange() {
        SearchScheme searchScheme = gridComposite.getSearchScheme();
        // The property looked up by the panel's search name must exist, since its getProperty is
        // called next.
        SearchProperty property = searchScheme.getPropertyByName(gridComposite.searchPro());

        //查询属性
        String prop = property.getProperty();
        List<CostItem> listCostItems = new ArrayList<>();
        CostItem rangeItem = gridComposite.getRangeItem();
        // With no range chosen, no search runs and an empty list comes back.
        if (rangeItem == null) {
            return new ArrayList<>();
        }

        String text = gridComposite.searchText();
        /*
         * 计算方式需要转换为内部名称
         */
        if ("calcType".equals(prop)) {
            // The search text holds a display name, while the stored property holds the internal
            // enum name, so it is translated first.
            text = transCalcType(text);
        }

        //判断是否为数值列，如果是数值列需要格式化
        if (property.isNumber()) {
            // The property string handed to Finder changes, e.g. "price" becomes
            // "format-number(price,'0.############')".
            prop = new StringBuilder().append("format-number(").append(prop).append(",'0.############')").toString();
        }
        if (property.isBoolean()) {
            // Only the exact text "是" maps to "true"; any other text, including empty, becomes
            // "false".
            text = "是".equals(text) ? "true" : "false";
        }

        Class<?> targetType = Quota.class;
        /*
         * 定额类别需要特殊处理
         */
        if ("qflb".equals(prop)) {
            listCostItems = searchByQFLB(rangeItem, text);
        }
        else {
            // Searches below the range item for items of type Quota whose property matches the
            // text.
            listCostItems = Finder.findItemPartMatch(rangeItem, targetType, prop, text);
        }
        // Narrows the raw results to Quota instances before filtering.
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(listCostItems, Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return quotas;
        }
        //过滤，按照选择的定额重新过滤一遍
        Quota selQuota = gridComposite.getSelQuota();
        boolean sameName = gridComposite.isSameName();
        // The selected quota is removed by identity; with same-name on, selQuota must be non-null
        // because its name is read for every candidate.
        quotas = quotas.stream().filter(quota -> {
            if (quota == selQuota) {
                //去除自己
                return false;
            }

            if (sameName && !StringUtil.sameStr(selQuota.getName(), quota.getName())) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        return quotas;

    }

    /**
     * 获取虚拟工程，包含已勾选和未勾选的次级目录树模型
     * 
     * @return
     */
    public Object getDatas() {
        // Always returns a new Project, left empty when there are no quotas under the range or no
        // tree models were built.
        Project virPrj = new Project();
        List<CheckQuota> relQuotas = packageQuotas();
        if (CollectionUtil.isEmpty(relQuotas)) {
            return virPrj;
        }
        List<ApplyAdjTreeModel> newApplyQuotaModels = new ArrayList<>();
        for (CheckQuota applyQuota : relQuotas) {
            // Each call appends to the same list, so models from all quotas accumulate in one
            // list.
            sameQuotasCtrl.genTreeModel(applyQuota, newApplyQuotaModels, null);
        }
        if (CollectionUtil.isEmpty(newApplyQuotaModels)) {
            return virPrj;
        }
        //虚拟Project只放置一个“真正”的工程
        for (ApplyAdjTreeModel model : newApplyQuotaModels) {
            // Only the first model whose base item is a Project is added; any later top-level
            // models in the list are left out of the returned tree.
            if (model.getBaseItem() instanceof Project) {
                virPrj.add(model);
                break;
            }
        }
        return virPrj;
    }

    /**
     * Unlike getFilterQuotaByRange, applies no search text or name filter; every quota under the
     * range gets a CheckQuota.
     */
    public List<CheckQuota> packageQuotas() {
        List<Quota> allQuotas = getAllQuotaByRange();
        if (CollectionUtil.isEmpty(allQuotas)) {
            return new ArrayList<>();
        }
        List<CheckQuota> result = new ArrayList<>();
        Quota selQuota = gridComposite.getSelQuota();
        for (Quota quota : allQuotas) {
            CheckQuota checkQuota = new CheckQuota();
            checkQuota.setQuota(quota);
            // The tick is restored from the static map, which compares wrapped quotas by identity,
            // so a freshly built CheckQuota still matches an earlier choice.
            checkQuota.setCheck(ApplyQuotaPriceManager.hasCheckQuota(selQuota, checkQuota));
            result.add(checkQuota);

        }

        return result;
    }

    /**
     * 根据范围条件，获取所有定额
     * 
     * @return
     */
    private List<Quota> getAllQuotaByRange() {
        // The range item must be set here; a null range would fail in the else branch.
        CostItem rangeItem = gridComposite.getRangeItem();
        // A Caption range uses its related quotas, while any other item uses its Quota children.
        if (rangeItem instanceof Caption) {
            Caption cp = (Caption) rangeItem;
            return cp.getRelatedQuotaChildren();
        }
        else {
            return rangeItem.getChildrenByClass(Quota.class);
        }
    }

    /**
     * 将计算方式的中文转为英文，匹配内部具体属性名称
     * 
     * @param text
     * @return
     */
    private String transCalcType(String text) {
        // Accepts a type's display name or the one-character forms 单, 合 and 议, and returns the
        // enum's toString; any other text is returned unchanged.
        if (CalcType.UNIT_PRICE.getName().equals(text) || "单".equals(text)) {
            return CalcType.UNIT_PRICE.toString();
        }
        if (CalcType.TOTAL_PRICE.getName().equals(text) || "合".equals(text)) {
            return CalcType.TOTAL_PRICE.toString();
        }
        if (CalcType.CONSULTED_PRICE.getName().equals(text) || "议".equals(text)) {
            return CalcType.CONSULTED_PRICE.toString();
        }
        return text;
    }

    /**
     * 对定额的“定额类别”的模糊查询
     * 
     * @param rangeItem
     * @param text
     * @return
     */
    private List<CostItem> searchByQFLB(CostItem rangeItem, String text) {
        // Uses getChildrenByClass even when the range is a Caption, unlike getAllQuotaByRange.
        List<Quota> quotas = rangeItem.getChildrenByClass(Quota.class);
        List<CostItem> costItems = new ArrayList<>();
        if (CollectionUtil.isEmpty(quotas)) {
            return costItems;
        }
        costItems.addAll(quotas);
        // Empty search text matches every quota found.
        if (StringUtil.isEmpty(text)) {
            //如果文本为空
            return costItems;
        }
        return quotas.stream().filter(quota -> {
            String qflb = quota.getQFLB();
            if (StringUtil.isEmpty(qflb)) {
                //定额类别为空的不匹配
                return false;
            }
            // Case-insensitive substring match: text "ab" matches a category of "XAB1".
            return qflb.toLowerCase().contains(text.toLowerCase());
        }).collect(Collectors.toList());

    }

    /**
     * 表格双击事件，可以直接定位到工程中对应的定额
     * 
     * @return the i double click listener
     */
    public IDoubleClickListener buildGridDoubleClickListener() {
        return new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Acts only when exactly one row is selected; zero or several rows do nothing.
                GridItem[] items = gridComposite.getGrid().getSelection();

                if (items.length != 1) {
                    return;
                }
                GridItem item = items[0];
                Object object = item.getData();
                // Rows may hold a Quota directly or a CheckQuota wrapping one; both are located
                // the same way.
                if (object instanceof Quota) {
                    CostItem costItem = (CostItem) object;
                    //判断是否已经存在相关工程打开
                    IBaseItem parent = costItem.getRoot();
                    // A root that is not a Project means the quota is no longer in an open
                    // project, so the user is told to search again.
                    if (!(parent instanceof Project)) {
                        DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
                        return;
                    }
                    // Navigates to the quota through its project and ID path.
                    Locator.locateItem((Project) parent, costItem.getIDPath());
                }
                if (object instanceof CheckQuota) {
                    CostItem costItem = ((CheckQuota) object).getQuota();
                    //判断是否已经存在相关工程打开
                    IBaseItem parent = costItem.getRoot();
                    if (!(parent instanceof Project)) {
                        DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
                        return;
                    }
                    Locator.locateItem((Project) parent, costItem.getIDPath());
                }
            }
        };
    }
}
