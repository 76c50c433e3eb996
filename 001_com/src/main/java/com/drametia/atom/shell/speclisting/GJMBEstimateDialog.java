/*
 * Dialog that lets the user pick checked quotas from a tree of listings and quotas, turns their GJ
 * and MB data into GJMBListing objects, and runs a GJMBCommand with them. The left grid shows the
 * tree nodes and is linked to the right GJMBComposite, which holds the estimate choices: which
 * types to run and where each type's listing should go. On OK, genGJMBListings branches on the
 * pricing mode. It groups quotas by an existing target Listing or, when no matching listing
 * exists, by a listing number. It also collects quotas tagged as generated under each target
 * Listing so the user can choose to delete them. Resolving the MB owner can insert new captions
 * into the model; these are recorded in addCaptions and handed to the command.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.constant.TagDef;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.QuotaCalcTypeListingUtil;
import com.drametia.atom.shell.command.speclisting.GJMBCommand;
import com.drametia.atom.shell.gjmb.GJMBData;
import com.drametia.atom.shell.gjmb.GJMBListing;
import com.drametia.atom.shell.gjmb.GJMBQuota;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GJMBEstimateDialog extends CommonDialog
{
    /**
     * Shared by reference with quotaCmp and gjmbCmp; the constructor replaces this empty list with
     * the caller's list, which must hold at least one node because setFirstQuota reads index 0.
     */
    private List<GJMBTreeNode> treeNodes = new ArrayList<GJMBTreeNode>();

    private GJMBQuotaGridCmp quotaCmp;

    private GJMBComposite gjmbCmp;

    /**
     * Chooses the quota pricing path, where only top-level quota nodes are used under one target
     * listing, or the listing pricing path, where top-level nodes are listings with quota
     * children.
     */
    private boolean isQuotaPricingType;

    /**
     * Item the dialog was opened on: owner of every new GJMBListing and the place getListings
     * searches, except for MB when the MB position is "0102".
     */
    private CostItem curCostItem;

    /**
     * 估算过程中新增加的分部
     */
    private List<Caption> addCaptions = new ArrayList<Caption>();

    /**
     * GJMBAssistantUtil.initGJMBModels runs on the node list before any widget exists, so both
     * grids receive nodes that have already been through it.
     */
    public GJMBEstimateDialog(Shell parentShell, List<GJMBTreeNode> treeNodes, boolean isQuotaPricingType, CostItem costItem) {
        super(parentShell);
        this.treeNodes = treeNodes;
        GJMBAssistantUtil.initGJMBModels(this.treeNodes);
        this.isQuotaPricingType = isQuotaPricingType;
        this.curCostItem = costItem;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.LEFT | SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The right area must be built after the left one because createRightArea links gjmbCmp
        // into quotaCmp; setFirstQuota then needs both widgets.
        createLeftArea(sashForm);
        createRightArea(sashForm);

        sashForm.setWeights(new int[] { 55, 45 }); // 设置显示比例

        setFirstQuota();
        return container;
    }

    /**
     * 第一次打开时，选中第一条数据
     */
    private void setFirstQuota()
    {
        // Quota pricing: grid row 0 is the first node itself, and that node goes to the right
        // panel. Both branches throw on an empty treeNodes list.
        if (isQuotaPricingType)
        {
            quotaCmp.getGrid().select(0);
            GJMBTreeNode node = treeNodes.get(0);
            gjmbCmp.setNode(node);
        }
        else
        {
            // Listing pricing: with the tree expanded, row 1 is the first child of the first
            // listing, the same node handed to gjmbCmp; if that listing has no children, the right
            // panel gets no node.
            quotaCmp.getGrid().select(1);
            GJMBTreeNode node = treeNodes.get(0);
            if (node.hasChildren())
            {
                GJMBTreeNode child = node.getChildren().get(0);
                gjmbCmp.setNode(child);
            }
        }
    }

    private void createLeftArea(Composite parent)
    {
        quotaCmp = new GJMBQuotaGridCmp(parent, SWT.NONE, "GJMBQuotaGridScheme.xml");
        quotaCmp.setInput(treeNodes);
        // Expanding every row is what makes the row index used by setFirstQuota line up with the
        // first child node.
        quotaCmp.getGridTreeViewer().expandAll();
    }

    private void createRightArea(Composite parent)
    {
        gjmbCmp = new GJMBComposite(parent, SWT.NONE, isQuotaPricingType);
        quotaCmp.setGjmbCmp(gjmbCmp);
        gjmbCmp.setTreeNodes(treeNodes);
    }

    @Override
    protected Composite createLeftCustomButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        Label lblNotice = new Label(composite, SWT.NONE);
        lblNotice.setText("操作说明：钢筋估算、模板估算的选择，估算应用于所有勾选定额。\n         具体工程量分配请选择所需定额进行设置。");
        lblNotice.setForeground(ResourceManager.getColor(0, 0, 255));
        return composite;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        return super.createCustomButtonBar(parent);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        GridData data = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        // OK carries the estimate label and is the default button, so pressing Enter starts the
        // estimate; Cancel closes without changes.
        Button btnExport = createButton(parent, IDialogConstants.OK_ID, "估算", true);
        btnExport.setImage(ShareIcons.getIcons("编辑.png"));
        btnExport.setLayoutData(data);

        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
        btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
        btnCancel.setLayoutData(data);
    }

    @Override
    protected void okPressed()
    {
        // At least one of the two estimate types must be ticked; otherwise a message is shown and
        // the dialog stays open.
        if (!gjmbCmp.isNeedGJEstimate() && !gjmbCmp.isNeedMBEstimate())
        {
            this.openInformation("请选择需要的估算类型");
            return;
        }
        applayGJMB();
    }

    private void applayGJMB()
    {
        // listingMap groups quotas by an existing target Listing, listingNoMap by a target listing
        // number with no Listing yet; gjmbListings receives the values of both.
        Map<String, GJMBListing> listingNoMap = new HashMap<String, GJMBListing>();
        Map<Listing, GJMBListing> listingMap = new HashMap<Listing, GJMBListing>();
        List<GJMBListing> gjmbListings = new ArrayList<GJMBListing>();

        // Besides filling the maps and the list, this returns the previously generated quotas
        // found under each existing target Listing.
        List<BaseItem> deleteQuotas = genGJMBListings(listingNoMap, listingMap, gjmbListings);
        // Empty when no target was found for any chosen type, for example in quota pricing mode
        // when getListings finds no listing.
        if (CollectionUtil.isEmpty(gjmbListings))
        {
            this.openInformation("数据不合法，请重新选择");
            return;
        }

        // Targets enter the maps before their quotas are filtered, so gjmbListings can be
        // non-empty even when no quota passed; this second check catches that case.
        if (isAllQtyEmpty(gjmbListings))
        {
            this.openInformation("请至少勾选一条工程量不为0的定额才可进行估算");
            return;
        }

        // Asks only when there is something to delete; a No answer passes null to GJMBCommand in
        // place of the list.
        if (!CollectionUtil.isEmpty(deleteQuotas) && !this.openQuestion("是否需要删除目标清单下原有钢筋模板估算生成的定额？"))
        {
            deleteQuotas = null;
        }

        // addCaptions holds the captions that getMBOwner inserted while the listings were built,
        // so the command receives them together with the listings.
        GJMBCommand command = new GJMBCommand(gjmbListings, deleteQuotas, addCaptions);
        this.execute(command);
        // The dialog closes only after the command has run; every earlier return leaves it open
        // for another try.
        super.okPressed();
    }

    private boolean isAllQtyEmpty(List<GJMBListing> gjmbListings)
    {
        // A GJMBListing counts as having quantities as soon as getQuotaMap() is non-null; one such
        // listing is enough to return false, and an empty input returns true.
        for (GJMBListing gjmbListing : gjmbListings)
        {
            if (gjmbListing.getQuotaMap() != null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return 要删除的定额
     */
    private List<BaseItem> genGJMBListings(Map<String, GJMBListing> listingNoMap, Map<Listing, GJMBListing> listingMap, List<GJMBListing> gjmbListings)
    {
        // Replacing a null argument only changes the local reference; applayGJMB always passes its
        // own list, and that list receives the results.
        if (gjmbListings == null)
        {
            gjmbListings = new ArrayList<GJMBListing>();
        }

        // The quota pricing path uses only listingMap, so listingNoMap stays empty there.
        if (this.isQuotaPricingType) // 定额计价模式
        {
            return this.genGJMBByQuotaPrice(gjmbListings, listingMap);
        }
        else // 清单计价模式
        {
            return this.genGJMBByListingPrice(listingNoMap, listingMap, gjmbListings);
        }
    }

    private List<BaseItem> genGJMBByListingPrice(Map<String, GJMBListing> listingNoMap, Map<Listing, GJMBListing> listingMap, List<GJMBListing> gjmbListings)
    {
        List<BaseItem> deleteQuotas = new ArrayList<BaseItem>();

        // Both passes share the same maps, so a target reached by GJ and by MB gets one
        // GJMBListing that holds both sets of numbers.
        if (gjmbCmp.isNeedGJEstimate()) // 钢筋估算
        {
            genGJMBByListingPrice(listingMap, listingNoMap, "GJ");
        }

        if (gjmbCmp.isNeedMBEstimate()) // 模板估算
        {
            genGJMBByListingPrice(listingMap, listingNoMap, "MB");
        }

        // HashMap iteration has no defined order, so the order of gjmbListings is not fixed
        // between runs.
        Set<Map.Entry<Listing, GJMBListing>> listingSet = listingMap.entrySet();
        for (Map.Entry<Listing, GJMBListing> entry : listingSet)
        {
            gjmbListings.add(entry.getValue());

            // Deletion candidates come only from existing target Listings; entries keyed by number
            // below have no Listing and add none.
            genDeleteQuotas(deleteQuotas, entry.getKey());
        }

        Set<Map.Entry<String, GJMBListing>> listingNoSet = listingNoMap.entrySet();
        for (Map.Entry<String, GJMBListing> entry : listingNoSet)
        {
            gjmbListings.add(entry.getValue());
        }

        return deleteQuotas;
    }

    private List<BaseItem> genGJMBByQuotaPrice(List<GJMBListing> gjmbListings, Map<Listing, GJMBListing> listingMap)
    {
        if (gjmbCmp.isNeedGJEstimate())
        {
            genGJMBByQuotaPrice(listingMap, "GJ");
        }
        if (gjmbCmp.isNeedMBEstimate())
        {
            genGJMBByQuotaPrice(listingMap, "MB");
        }

        List<BaseItem> deleteQuotas = new ArrayList<BaseItem>();

        Set<Map.Entry<Listing, GJMBListing>> listingSet = listingMap.entrySet();
        for (Map.Entry<Listing, GJMBListing> entry : listingSet)
        {
            gjmbListings.add(entry.getValue());

            genDeleteQuotas(deleteQuotas, entry.getKey());
        }

        return deleteQuotas;
    }

    private void genGJMBByQuotaPrice(Map<Listing, GJMBListing> listingMap, String type)
    {
        // The target is the first listing from getListings. The whole tree list is passed as
        // children, and genListings keeps only checked quota nodes, so nothing is built for this
        // type when no listing exists.
        Listing listing = getListing(type);
        genListings(listingMap, type, listing, treeNodes);
    }

    private Listing getListing(String type)
    {
        List<Listing> listings = getListings(type);
        if (CollectionUtil.isEmpty(listings))
        {
            return null;
        }
        return listings.get(0);
    }

    private void genDeleteQuotas(List<BaseItem> deleteQuotas, Listing listing)
    {
        // Only quotas tagged QUOTA_GEN_BY_GJMB are collected; untagged quotas are never added, and
        // a listing with no quota children adds nothing.
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas))
        {
            return;
        }

        for (Quota quota : quotas)
        {
            if (TagDef.hasTag(quota, TagDef.QUOTA_GEN_BY_GJMB))
            {
                deleteQuotas.add(quota);
            }
        }
    }

    private void genGJMBByListingPrice(Map<Listing, GJMBListing> listingMap, Map<String, GJMBListing> listingNoMap, String type)
    {
        // MB checks mbListingPosition and GJ checks gjListingPosition. An empty or null value
        // sends the type down the local path, where each source listing is its own target; any
        // other value goes to genOtherListings.
        if ("MB".equals(type) && StringUtil.isStringEmptyOrNull(gjmbCmp.mbListingPosition())) // 在对应清单下
        {
            genLocalListings(listingMap, type);
            return;
        }

        if ("GJ".equals(type) && StringUtil.isStringEmptyOrNull(gjmbCmp.gjListingPosition())) // 在对应清单下
        {
            genLocalListings(listingMap, type);
            return;
        }

        genOtherListings(listingMap, listingNoMap, type);
    }

    private void genOtherListings(Map<Listing, GJMBListing> listingMap, Map<String, GJMBListing> listingNoMap, String type)
    {
        // An existing tagged listing whose code equals the position is reused; with none, quotas
        // are grouped under the bare number. Example: position "A1" with a tagged listing coded
        // "A1" means every checked quota from every listing node feeds that one listing.
        String listingNo = gjmbCmp.getListingPosition(type);
        Listing listing = searchListing(listingNo, type);
        if (listing == null)
        {
            genOtherByListingNo(listingNoMap, listingNo, type);
        }
        else
        {
            genOtherByListing(listingMap, listing, type);
        }
    }

    private void genOtherByListing(Map<Listing, GJMBListing> listingMap, Listing listing, String type)
    {
        // Quotas from every listing node go to the same target listing, unlike genLocalListings,
        // where each listing is its own target.
        for (GJMBTreeNode node : treeNodes)
        {
            CostItem costItem = node.getCostItem();
            if (costItem instanceof Listing)
            {
                List<GJMBTreeNode> children = node.getChildren();
                genListings(listingMap, type, listing, children);
            }
        }
    }

    private void genOtherByListingNo(Map<String, GJMBListing> listingNoMap, String listingNo, String type)
    {
        // Same grouping as genOtherByListing, but keyed by listingNo because no matching listing
        // exists.
        for (GJMBTreeNode node : treeNodes)
        {
            CostItem costItem = node.getCostItem();
            if (costItem instanceof Listing)
            {
                List<GJMBTreeNode> children = node.getChildren();
                genListings(listingNoMap, type, listingNo, children);
            }
        }
    }

    /**
     * @return the listing in GJMB method or null
     */
    private Listing searchListing(String listingNo, String type)
    {
        List<Listing> listings = null;
        listings = getListings(type);

        if (CollectionUtil.isEmpty(listings))
        {
            return null;
        }

        for (Listing listing : listings)
        {
            // Listings without LISTING_GEN_BY_GJMB are skipped even when their code matches, and
            // the first tagged match found is returned.
            if (!TagDef.hasTag(listing, TagDef.LISTING_GEN_BY_GJMB))
            {
                continue;
            }

            if (listingNo.equals(listing.getCode()))
            {
                return listing;
            }

        }
        return null;
    }

    private List<Listing> getListings(String type)
    {
        List<Listing> listings = null;
        // MB with position "0102" searches under the owner from getMBOwner, which can add a
        // caption to the model; every other case searches under curCostItem.
        if ("MB".equals(type) && "0102".equals(gjmbCmp.mbListingPosition()))
        {
            CostItem mbOwner = getMBOwner();
            listings = getGJListings(mbOwner);
        }
        else
        {
            listings = getGJListings(curCostItem);
        }
        return listings;
    }

    private CostItem getMBOwner()
    {
        // A Caption is replaced by its owner before the check, so a caption inside a GrpListing or
        // StepCost resolves through the enclosing SpecListing; any other owner falls back to
        // curCostItem itself, not to the caption's owner.
        IBaseItem owner = curCostItem;
        if (curCostItem instanceof Caption)
        {
            owner = curCostItem.getOwner();
        }

        if (owner instanceof GrpListing)
        {
            owner = getMBOwner(owner);
        }
        else if (owner instanceof StepCost)
        {
            owner = getMBOwner(owner);
        }
        else
        {
            owner = curCostItem;
        }
        return (CostItem) owner;
    }

    private IBaseItem getMBOwner(IBaseItem owner)
    {
        // Requires an enclosing SpecListing with a child named "CS" that is a CostItem; the casts
        // and calls throw otherwise.
        SpecListing speclisting = ((CostItem) owner).getOwnerByClass(SpecListing.class);
        CostItem cs = (CostItem) speclisting.getObjectByName("CS");
        Listing listing = getGJMBTagLising(cs);
        // An existing tagged listing under CS decides the owner: its own caption, or its direct
        // owner when it has none, so new listings are placed beside it.
        if (listing != null)
        {
            Caption ownCaption = listing.getOwnCaption();
            return ownCaption == null ? listing.getOwner() : ownCaption;
        }
        // With no tagged listing, unit cost items and other items look for a caption at different
        // levels, 0 and 1.
        if (!CostItemUtil.isUnitCost(curCostItem))
        {
            return getSpecCostItemBelongOwner(cs);
        }

        return getUnitCostItemBelongOwner(cs);
    }

    private Listing getGJMBTagLising(CostItem cs)
    {
        // Returns the first LISTING_GEN_BY_GJMB-tagged listing among the Listing children of CS,
        // or null.
        List<Listing> listings = cs.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings))
        {
            return null;
        }

        for (Listing listing : listings)
        {
            if (TagDef.hasTag(listing, TagDef.LISTING_GEN_BY_GJMB))
            {
                return listing;
            }
        }
        return null;

    }

    private IBaseItem getUnitCostItemBelongOwner(CostItem cs)
    {
        // The same 0 is passed to addCaption as the new caption's level. The first Caption that is
        // empty or starts with a Listing is returned, and non-caption items are skipped; no items
        // or no match adds a new caption.
        List<CostItem> items = CalcUtil.getItems(cs, 0);
        if (CollectionUtil.isEmpty(items))
        {
            return addCaption(cs, 0);
        }

        for (CostItem costItem : items)
        {
            if (!(costItem instanceof Caption))
            {
                continue;
            }
            Caption caption = (Caption) costItem;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (CollectionUtil.isEmpty(directChildren))
            {
                return caption;
            }
            if (directChildren.get(0) instanceof Listing)
            {
                return caption;
            }
        }
        return addCaption(cs, 0);
    }

    private IBaseItem getSpecCostItemBelongOwner(CostItem cs)
    {
        // Listings directly under CS (the first item is a Listing) or no items at all make CS
        // itself the owner. Otherwise the first caption that is empty or starts with a Listing is
        // used, or else a new level-1 caption is added.
        List<CostItem> items = CalcUtil.getItems(cs, 1);
        if (CollectionUtil.isEmpty(items))
        {
            return cs;
        }

        if (items.get(0) instanceof Listing)
        {
            return cs;
        }

        for (CostItem costItem : items)
        {
            if (!(costItem instanceof Caption))
            {
                continue;
            }
            Caption caption = (Caption) costItem;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (CollectionUtil.isEmpty(directChildren))
            {
                return caption;
            }
            if (directChildren.get(0) instanceof Listing)
            {
                return caption;
            }
        }
        return addCaption(cs, 1);
    }

    private CostItem addCaption(CostItem costItem, int level)
    {
        Caption caption = new Caption();
        caption.setName("措施分部L01");
        caption.setCode("L01");

        // addDataViaDialog inserts the caption under costItem and returns what was inserted; the
        // level is set on the local caption afterwards.
        CostItem item = ListingInsertAndReplaceUtil.addDataViaDialog(costItem, caption);
        caption.setLevel(level);

        // A result that is not a Caption, null included, makes costItem itself the owner and
        // records nothing in addCaptions.
        if (!(item instanceof Caption))
        {
            return costItem;
        }

        // Recorded so that GJMBCommand receives every caption this dialog added.
        addCaptions.add((Caption) item);

        if (CostItemUtil.isQuotaPricingType(costItem))
        { // 如果是定额模式，创建单价构成

            // Requires the root of costItem to be a Project. The generated listing goes one level
            // below the caption and directly after it in the caption's owner, so the caption must
            // already be inserted.
            Project project = (Project) costItem.getRoot();
            Listing defaultListing = QuotaCalcTypeListingUtil.genQuotaCalTypeListing(project);
            defaultListing.setLevel(caption.getLevel() + 1);
            BaseItem owner = (BaseItem) caption.getOwner();
            owner.insert(owner.indexOf(caption) + 1, defaultListing);
        }

        return item;
    }

    private List<Listing> getGJListings(CostItem costItem)
    {
        // A Caption supplies its related listings; any other item supplies its Listing children.
        List<Listing> listings = null;
        if (costItem instanceof Caption)
        {
            listings = ((Caption) costItem).getRelatedListing();
        }
        else
        {
            listings = costItem.getChildrenByClass(Listing.class);
        }
        return listings;
    }

    private void genLocalListings(Map<Listing, GJMBListing> listingMap, String type)
    {
        // Each top-level Listing node is its own target; other top-level nodes are ignored.
        for (GJMBTreeNode node : treeNodes)
        {
            CostItem costItem = node.getCostItem();
            if (costItem instanceof Listing)
            {
                Listing listing = (Listing) costItem;// 列表行对象
                List<GJMBTreeNode> children = node.getChildren();// 钢筋行都是定额子项

                genListings(listingMap, type, listing, children);
            }
        }
    }

    private void genListings(Map<Listing, GJMBListing> listingMap, String type, Listing listing, List<GJMBTreeNode> children)
    {
        // A null target, as from getListing when no listings exist, builds nothing and leaves the
        // map unchanged.
        if (listing == null)
        {
            return;
        }

        GJMBListing gjmblisting = listingMap.get(listing); // 获取清单行对应的钢筋模板清单行
        // The GJMBListing is created and registered before any quota is checked, so a target with
        // no usable quota still appears in the results without numbers.
        if (gjmblisting == null)
        { // 清单行没找到对应的钢筋模板清单行
            gjmblisting = getGJMBlisting(listing, type); // 钢筋模板清单行
            listingMap.put(listing, gjmblisting);
        }

        for (GJMBTreeNode gjmbTreeNode : children) // 定额行
        {
            CostItem item = gjmbTreeNode.getCostItem();
            if (!(item instanceof Quota) || !gjmbTreeNode.isChecked()) // 过滤非定额行和没有勾选的定额行
            {
                continue;
            }

            Quota quota = (Quota) item;
            if (NumberUtil.doubleIsZero(quota.getQty())) // 过滤定额工程量为零的定额
            {
                continue;
            }

            // The node's GJMB data for this type, together with the quota's definition, gives the
            // GJMBQuota numbers that are added to the shared listing for this target.
            initGJMBListing(gjmbTreeNode.getGJMBs(type), gjmblisting, quota.getQuotaDef());
            listingMap.put(listing, gjmblisting);
        }
    }

    private void genListings(Map<String, GJMBListing> listingNoMap, String type, String listingNo, List<GJMBTreeNode> children)
    {
        // Same rules as the Listing version, keyed by listing number; there is no null check, so a
        // null number becomes a key like any other.
        GJMBListing gjmblisting = listingNoMap.get(listingNo);
        if (gjmblisting == null)
        {
            gjmblisting = getGJMBlisting(listingNo, type);
            listingNoMap.put(listingNo, gjmblisting);
        }

        for (GJMBTreeNode gjmbTreeNode : children)
        {
            CostItem item = gjmbTreeNode.getCostItem();
            if (!(item instanceof Quota) || !gjmbTreeNode.isChecked())
            {
                continue;
            }

            Quota quota = (Quota) item;
            if (NumberUtil.doubleIsZero(quota.getQty())) // 过滤定额工程量为零的定额
            {
                continue;
            }

            initGJMBListing(gjmbTreeNode.getGJMBs(type), gjmblisting, quota.getQuotaDef());
            listingNoMap.put(listingNo, gjmblisting);
        }
    }

    private GJMBListing getGJMBlisting(String listingNo, String type)
    {
        GJMBListing gjmbListing = new GJMBListing();
        CostItem owner = curCostItem;
        // The owner is fixed by whichever pass first creates the entry. GJ always runs first, so
        // if GJ creates it, a later MB pass on the same key reuses it with curCostItem as owner
        // even when "0102" is set.
        if ("MB".equals(type) && "0102".equals(gjmbCmp.mbListingPosition()))
        {
            owner = getMBOwner();
        }

        gjmbListing.setOwner(owner);
        gjmbListing.setListingNo(listingNo);
        return gjmbListing;
    }

    private GJMBListing getGJMBlisting(Listing listing, String type)
    {
        GJMBListing gjmbListing = new GJMBListing();
        CostItem owner = curCostItem;
        // Same owner rule as the listing-number version; each getMBOwner call here may add a
        // caption.
        if ("MB".equals(type) && "0102".equals(gjmbCmp.mbListingPosition()))
        {
            owner = getMBOwner();
        }

        gjmbListing.setOwner(owner);
        gjmbListing.setListing(listing);
        return gjmbListing;
    }

    private void initGJMBListing(List<GJMBData> gjmbDatas, GJMBListing gjListing, String def)
    {
        if (CollectionUtil.isEmpty(gjmbDatas))
        {
            return;
        }

        // No data, or no quotas matching the definition, leaves gjListing unchanged.
        List<GJMBQuota> gjmbQuotas = GJMBAssistantUtil.getGJMBQuota(gjmbDatas, def);
        if (CollectionUtil.isEmpty(gjmbQuotas))
        {
            return;
        }
        for (GJMBQuota gjmbQuota : gjmbQuotas)
        {
            gjListing.addNumber(gjmbQuota);
        }
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("钢筋模板估算");
    }

    @Override
    protected boolean isResizable()
    {
        // The user may resize the dialog; getInitialSize only sets the starting size of 820 by
        // 640.
        return true;
    }

    /**
     * XOR flips the bit rather than setting it: an incoming style that contains SWT.MIN loses it,
     * and one without it gains it.
     */
    @Override
    protected void setShellStyle(int newShellStyle)
    {
        // 切换最小化按钮
        super.setShellStyle(newShellStyle ^ SWT.MIN);
    }

    @Override
    protected Point getInitialSize()
    {
        return new Point(820, 640);
    }

}
