/*
 * Creates one Quota per parsed quota row under a given Listing and fills it from the quota
 * database. For each reader in order, the code, unit and quantity are set, and the code is empty
 * unless quota application is on. The quota is then added to the listing and registered with
 * config. After that, the matched database model supplies the definition, work code and content,
 * while the property handler decides how name and unit are applied.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.progress.IProgressTool;

import java.util.List;

public class DealQuota {
    private List<QuotaReader> readers;
    private FXBContext config;
    private Listing listing;
    private FXBHelper.PropHandler handler;

    public DealQuota(List<QuotaReader> readers, FXBContext config, Listing listing) {
        this.readers = readers;
        this.config = config;
        this.listing = listing;
        // USE_STANDARD is chosen only when applying quotas and changing quota properties are both
        // on; any other combination gives STAY_SAME.
        handler = config.isApplyQuota() && config.isChangeQuotaProp() ? FXBHelper.PropHandler.USE_STANDARD : FXBHelper.PropHandler.STAY_SAME;
    }

    /**
     * The progressTool argument is not kept; progress is reported through config's tool.
     */
    public DealQuota(List<QuotaReader> readers, FXBContext config, Listing listing, IProgressTool progressTool) {
        this(readers, config, listing);
    }

    public void importData() {
        for (QuotaReader reader : readers) {
            Quota quota = new Quota();
            String code = getCode(reader);
            quota.setCode(code);
            quota.setCalcUnit(reader.getCalcUnit());
            quota.setQtyExpr(reader.getQty());
            listing.add(quota);
            config.addQuota(quota);
            String name = reader.getName();
            CostItem costItem = config.getCostItem();
            // The root of config's cost item must be a Project, or the cast in the next call
            // throws.
            IBaseItem root = costItem.getRoot();
            applyQuota(code, name, quota, (Project) root);
            config.getProgressTool().updateProgress(1);
        }
    }

    private void applyQuota(String code, String name, Quota quota, Project root) {
        QuotaDataModel qdm = FXBHelper.getQuotaModelByCode(code, config.getSpecialSpec(), CostQuotaUtil.is17CostQuota(root));
        quota.setQuotaDef(qdm.getSpec());
        quota.setWorkCode(qdm.getWorkCode());
        // Content generation is passed true when the model has no number or the quota cannot be
        // assembled into the root project.
        FXBHelper.generateQuotaContent(quota, qdm.getNumber() == null || !ListingInsertAndReplaceUtil.canAssembleQuota(root, qdm));
        handler.setName(quota, name, qdm);
        handler.setUnit(quota, quota.getCalcUnit(), qdm);
        // Quotas that hold concrete material also get the stone type change applied.
        if (!ConcreteAdjustDealer.getInstance().getConcreteMaterial(quota).isEmpty()) {
            StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
        }
    }

    private String getCode(QuotaReader reader) {
        String code = "";
        // Without quota application every quota gets an empty code; otherwise the row code is
        // cleaned with config's escape string.
        if (config.isApplyQuota()) {
            code = reader.getCode();
            code = FXBHelper.getQuotaCode(code, config.getEscapeStr());
            return code;
        }
        return code;
    }
}
