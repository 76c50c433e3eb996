/*
 * Exports the selected tree item's listings as enterprise-listing rows to an .xls file. For each
 * listing, genQYDEModels builds one labor row from RGFHJ divided by the listing quantity. It then
 * adds one row per distinct non-labor material, with quantities summed. The user picks the path in
 * a save dialog, any existing file there is deleted, and an AbstractExcelExport maps the five
 * headers onto the fields of each row.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.frame.project.IProjectTreeCompositeProvider;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.xls.AbstractExcelExport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.FileDialog;

/**
 * 
 * 导出企业清单
 *
 */
public class ExportQYQDAction extends ProjectTreeAction {

    /**
     * One exported row. qCode is the listing code, and code, name and rcjType come from the
     * material or fixed labor values.
     */
    private static class QYDEContentModel {
        public String   qCode;
        public String   code;
        public String   name;
        public double   qty;
        public String   rcjType;
        /**
         * Used only to merge contents of the same Material instance inside one listing; it isn't
         * exported.
         */
        public Material mate;
    }

    public ExportQYQDAction(IProjectTreeCompositeProvider prjTreeProvider) {
        super(prjTreeProvider);
        setText("导出企业清单数据");
    }

    @Override
    public void run() {
        CostItem costItem = this.prjTreeProvider.getFirstSelectItem();
        if (costItem == null) {
            return;
        }
        // The rows are built before the save dialog opens, so a cancel discards them.
        List<Listing> listings = costItem.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        List<QYDEContentModel> result = new ArrayList<QYDEContentModel>();
        genQYDEModels(listings, result);
        FileDialog saveDialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(), "导出企业清单", null);
        FileDialogCreator.setFilter(saveDialog, new String[] { "*.xls" }, new String[] { "Excel(*.xls)" });
        saveDialog.setOverwrite(true);
        // 取得导出路径
        String fileName = saveDialog.open();
        // A null file name means the user cancelled, so nothing is written.
        if (fileName == null) {
            return;
        }
        // The old file is removed before export, which writes to the same path.
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
        AbstractExcelExport<QYDEContentModel> exporter = new AbstractExcelExport<QYDEContentModel>(result, new String[] { "定额编码", "含量编码", "名称", "数量",
                "类型" }) {

            // Header names must match the array passed to the constructor exactly; an unknown
            // header gives an empty cell.
            @Override
            protected Object getFieldValue(QYDEContentModel t, String header) {
                if ("定额编码".equals(header)) {
                    return t.qCode;
                }
                if ("含量编码".equals(header)) {
                    return t.code;
                }
                if ("名称".equals(header)) {
                    return t.name;
                }
                if ("数量".equals(header)) {
                    return t.qty;
                }
                if ("类型".equals(header)) {
                    return t.rcjType;
                }
                return null;
            }
        };
        exporter.export(fileName);
    }

    /**
     * Listings without children are skipped. So is a listing whose only child is a consulted-price
     * quota, so neither its labor row nor its material rows are written.
     */
    private void genQYDEModels(List<Listing> listings, List<QYDEContentModel> result) {
        for (Listing listing : listings) {
            if (listing.subSize() == 0) {
                continue;
            }
            if (listing.subSize() == 1) {
                BaseItem item = listing.getItem(0);
                if (item instanceof Quota && ((Quota) item).getCalcType() == CalcType.CONSULTED_PRICE) {
                    continue;
                }
            }
            // 取得人工费合计
            Double rgfhj = listing.getValueByName("RGFHJ");
            if (rgfhj != null && !NumberUtil.doubleIsZero(listing.getQty())) {
                rgfhj = FuncMath.roundFloatTo(rgfhj / listing.getQty(), -5);
            }
            // A missing or zero labor amount writes no labor row.
            if (rgfhj != null && !NumberUtil.doubleIsZero(rgfhj)) {
                QYDEContentModel model = new QYDEContentModel();
                model.qCode = listing.getCode();
                // The labor row uses this fixed content code whatever the listing is.
                model.code = "000100400";
                model.name = "定额人工费";
                model.qty = rgfhj;
                model.rcjType = "R";
                result.add(model);
            }
            // Contents come from anywhere under the listing, including under its quotas.
            List<Content> contents = listing.getChildrenByClass(Content.class);
            if (CollectionUtil.isEmpty(contents)) {
                continue;
            }
            List<QYDEContentModel> models = new ArrayList<QYDEContentModel>();
            for (Content content : contents) {
                // Labor contents are left out because the labor row above already covers them.
                if ("R".equals(content.getMaterial().getRCJType())) {
                    continue;
                }
                QYDEContentModel sameModel = null;
                // Linear search with identity comparison: equal-looking but separate Material
                // objects get separate rows.
                for (QYDEContentModel qydeContentModel : models) {
                    if (qydeContentModel.mate == content.getMaterial()) {
                        sameModel = qydeContentModel;
                        break;
                    }
                }
                // A repeat of the same material adds its quantity to the existing row instead of
                // adding a row.
                if (sameModel != null) {
                    sameModel.qty += getQty(content);
                    continue;
                }
                sameModel = new QYDEContentModel();
                sameModel.qCode = listing.getCode();
                sameModel.code = content.getMaterial().getCode();
                sameModel.name = content.getMaterial().getName();
                sameModel.qty = getQty(content);
                sameModel.rcjType = content.getMaterial().getRCJType();
                sameModel.mate = content.getMaterial();
                models.add(sameModel);
            }
            // Merged rows are scoped to one listing; the same material under another listing gets
            // its own row.
            result.addAll(models);
        }
    }

    /**
     * The quantity a content adds to its listing, rounded with roundFloatTo(..., -5).
     */
    private double getQty(Content content) {
        IBaseItem owner = content.getOwner();
        if (owner instanceof Quota) {
            Quota quota = (Quota) owner;
            // Contents under a consulted-price quota count 0, yet still create a row with zero
            // quantity.
            if (quota.getCalcType() == CalcType.CONSULTED_PRICE) {
                return 0.0;
            } else {
                // The per-unit amount is scaled by the quota quantity. For example, quota qty 2
                // and content amount 0.35 give 0.7.
                return FuncMath.roundFloatTo(quota.getQty() * content.getCalcAllQty(), -5);
            }
        }
        // Contents not owned by a quota use their own calculated quantity unscaled.
        return FuncMath.roundFloatTo(content.getCalcAllQty(), -5);
    }
}
