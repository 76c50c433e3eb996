/*
 * Computes totals and percentages over the Material children of a project's MaterialList, and
 * edits their main flags and prices. Each sum walks the list and skips materials whose quantity
 * under the given item id is zero. It then filters by RCJType code, main flag, provider or report
 * settings, and adds per-material totals rounded with FuncMath.roundFloatTo. autoCheckMainMate
 * flags the largest eligible materials until their summed market total exceeds a share of
 * getProjectCLF. setFXFD and setStandPrice then write fxCoef and standard price onto flagged
 * materials, and the standard-price sums read those prices back.
 */
package com.drametia.atom.cost.extend.zyclsb;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ReportFilterUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.support.tools.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainMateNSBUtil {

    /**
     * 获取工程材料费合计
     *
     * @param costItem
     * @return
     */
    public double getProjectCLF(CostItem costItem) {

        // The root of costItem must be a Project or the cast throws.
        Project prj = (Project) costItem.getRoot();
        // "CLFHJ" is read first, then "CLFHZ", then 0. For an XM cost quota the "JG" result value
        // is added. Example: CLFHJ null, CLFHZ 1000 and an XM quota with JG 200 give 1200.
        Double clf = prj.getValueByName("CLFHJ");
        if (clf == null) {
            clf = prj.getValueByName("CLFHZ");
        }
        if (clf == null) {
            clf = 0.0;
        }

        boolean xmCQ = CostQuotaUtil.isXMCostQuota(prj);
        clf = xmCQ ? (clf + ValueSetUtil.getValue("JG", prj.getResultValueSet())) : clf;

        return clf;
    }

    /**
     * 获取主要费用的主要材料设备费
     *
     * @param belongItem
     * @param isYG       是否排除甲供材料
     * @return
     */
    public double getZYCLSBF(CostItem belongItem, boolean isYG) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        // getMaterialList() is dereferenced without a null check here and in every other sum, so
        // the project must have a list; a list with no children gives 0.
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            // The zero-quantity test goes through getMateQty, so an override of it changes which
            // materials are skipped.
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            // With isYG true, materials whose provider is MateProvider.PARTY_A are left out.
            if (isYG && MateProvider.PARTY_A.equals(material.getMateProv())) {
                continue;
            }
            // Material types accepted by isCLMate always count, and "SB" counts only when isJg()
            // is false; any other type adds nothing. Each term is rounded before it is added.
            if (isCLMate(material)) {
                total += getMateTotal(material, belongID);
            } else if ("SB".equals(material.getRCJType()) && !material.isJg()) {
                total += getMateTotal(material, belongID);
            }
        }
        return total;
    }

    /**
     * Same filter as getZYCLSBF, but each term uses the standard price instead of the market
     * price. Materials whose standard price was never set by setStandPrice, or was zeroed by
     * unCheckMain, add 0. Quantity here comes from getAllQty directly, so an override of
     * getMateQty affects only the skip test.
     */
    public double getZYCLSBJZF(CostItem belongItem, boolean isYG) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (isYG && MateProvider.PARTY_A.equals(material.getMateProv())) {
                continue;
            }
            if (isCLMate(material)) {
                total += FuncMath.roundFloatTo(material.getStandardPrice() * material.getAllQty(belongID), 2);
            } else if ("SB".equals(material.getRCJType()) && !material.isJg()) {
                total += FuncMath.roundFloatTo(material.getStandardPrice() * material.getAllQty(belongID), 2);
            }
        }
        return total;
    }

    /**
     * 主要机械
     *
     * @param belongItem
     * @return
     */
    public double getZYJXJZF(CostItem belongItem) {
        // Sums main-flagged materials of type "J" at standard price times quantity, each term
        // rounded; there is no provider filter here.
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (!"J".equals(material.getRCJType())) {
                continue;
            }
            total += FuncMath.roundFloatTo(material.getStandardPrice() * material.getAllQty(belongID), 2);
        }
        return total;
    }

    /**
     * Sums type "R" materials at their market total; unlike the other sums, the main flag is not
     * checked.
     */
    public double getRGF(CostItem belongItem) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!"R".equals(material.getRCJType())) {
                continue;
            }
            total += getMateTotal(material, belongID);
        }
        return total;
    }

    /**
     * Same selection as getRGF, but each term comes from getAuditMateTotal, which is 0 for
     * materials with no audit record.
     */
    public double getAuditRGF(CostItem belongItem) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!"R".equals(material.getRCJType())) {
                continue;
            }
            total += getAuditMateTotal(material, belongID);
        }
        return total;
    }

    /**
     * Main-flagged "J" materials at market total; getAuditZYJXF applies the same filter with audit
     * totals.
     */
    public double getZYJXF(CostItem belongItem) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (!"J".equals(material.getRCJType())) {
                continue;
            }
            total += getMateTotal(material, belongID);
        }
        return total;
    }

    public double getAuditZYJXF(CostItem belongItem) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (!"J".equals(material.getRCJType())) {
                continue;
            }
            total += getAuditMateTotal(material, belongID);
        }
        return total;
    }

    /**
     * 过滤设备费
     *
     * @param belongItem
     * @param isYG
     * @return
     */
    public double getZYCLSBFTotal(CostItem belongItem, boolean isYG) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (isYG && MateProvider.PARTY_A.equals(material.getMateProv())) {
                continue;
            }
            // Two report settings narrow the getZYCLSBF filter. "SB" materials are dropped while
            // PrintCons.isFilterEquipment() is true. Any material for which
            // ReportFilterUtil.isAddItem is false is dropped too.
            if (PrintCons.isFilterEquipment() && ("SB".equals(material.getRCJType()))) {
                continue;
            }
            if (!ReportFilterUtil.isAddItem(material)) {
                continue;
            }

            if (isCLMate(material)) {
                total += getMateTotal(material, belongID);
            } else if ("SB".equals(material.getRCJType()) && !material.isJg()) {
                total += getMateTotal(material, belongID);
            }
        }
        return total;
    }

    /**
     * Same filters as getZYCLSBFTotal, with each term taken from getAuditMateTotal.
     */
    public double getAuditZYCLSBFTotal(CostItem belongItem, boolean isYG) {
        Project prj = (Project) belongItem.getRoot();
        long belongID = belongItem.getId();
        MaterialList materialList = prj.getMaterialList();
        if (!materialList.hasChildren()) {
            return 0.0;
        }
        double total = 0.0;
        List<Material> mates = materialList.getChildrenByClass(Material.class);
        for (Material material : mates) {
            if (NumberUtil.doubleIsZero(getMateQty(material, belongID))) {
                continue;
            }
            if (!material.isMainMate()) {
                continue;
            }
            if (isYG && MateProvider.PARTY_A.equals(material.getMateProv())) {
                continue;
            }
            if (PrintCons.isFilterEquipment() && ("SB".equals(material.getRCJType()))) {
                continue;
            }
            if (!ReportFilterUtil.isAddItem(material)) {
                continue;
            }
            if (isCLMate(material)) {
                total += getAuditMateTotal(material, belongID);
            } else if ("SB".equals(material.getRCJType()) && !material.isJg()) {
                total += getAuditMateTotal(material, belongID);
            }
        }
        return total;
    }

    public double calcZYCLSBRatio(CostItem belongItem, double clf) {
        // A clf that NumberUtil.doubleIsZero treats as zero returns 0 instead of dividing.
        if (NumberUtil.doubleIsZero(clf)) {
            return 0.0;
        }
        // Percentage of getZYCLSBF with isYG false over clf, rounded. Example: 350 over 1000 gives
        // 35.0.
        return FuncMath.roundFloatTo(getZYCLSBF(belongItem, false) * 100 / clf, 2);
    }

    public double calcZYCLSBTotalRatio(CostItem belongItem, double clf) {
        if (NumberUtil.doubleIsZero(clf)) {
            return 0.0;
        }
        // Gives the same value as calcZYCLSBRatio, since both use the unfiltered getZYCLSBF.
        return FuncMath.roundFloatTo(getZYCLSBF(belongItem, false) * 100 / clf, 2);
    }

    public double calcZYCLSBTotalRatioLevel(CostItem belongItem, double clf) {
        if (NumberUtil.doubleIsZero(clf)) {
            return 0.0;
        }
        // Uses getZYCLSBFTotal, so the report filters apply; otherwise it is worked out like
        // calcZYCLSBRatio.
        return FuncMath.roundFloatTo(getZYCLSBFTotal(belongItem, false) * 100 / clf, 2);
    }

    /**
     * 计算材料设备费占材料费的占比
     *
     * @param material
     * @param belongID
     * @param clf
     * @return
     */
    public double calcMateRatio(Material material, long belongID, double clf) {
        if (NumberUtil.doubleIsZero(clf)) {
            return 0.0;
        }
        double total = getMateTotal(material, belongID);
        // Example: a material total of 250 against a clf of 1000 gives 25.0.
        return FuncMath.roundFloatTo(total / clf * 100, 2);
    }

    public double getMateTotal(Material material, long belongID) {
        // Market price times the quantity under belongID, rounded with argument 2. It is also the
        // sort key in autoCheckMainMate.
        return FuncMath.roundFloatTo(material.getMarketPrice() * material.getAllQty(belongID), 2);
    }

    public double getAuditMateTotal(Material material, long belongID) {
        MaterialAudit materialAudit = material.getMaterialAudit();
        // A material with no audit record gives 0. Otherwise its audit total for belongID is
        // rounded with argument -2, not the 2 that getMateTotal uses.
        if (materialAudit == null) {
            return 0.0;
        }
        return FuncMath.roundFloatTo(materialAudit.getAuditTotalPrice(belongID), -2);
    }

    /**
     * The one hook for the zero-quantity test in every sum and in filterCLSB. Overriding it does
     * not change the quantities multiplied into totals.
     */
    protected double getMateQty(Material mate, long id) {
        return mate.getAllQty(id);
    }

    public boolean isCLMate(Material mate) {
        // Type codes C, Z, CB, CS, CZ and G count as material. A null type returns false, because
        // equals is called on the literals.
        if ("C".equals(mate.getRCJType()) || "Z".equals(mate.getRCJType()) || "CB".equals(mate.getRCJType())
                || "CS".equals(mate.getRCJType()) || "CZ".equals(mate.getRCJType()) || "G".equals(mate.getRCJType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param prj       project
     * @param percent   主要材料设备费应达到的材料费百分比
     * @param remainOld 是否保留之前选中的材料设备
     */
    public void autoCheckMainMate(Project prj, double percent, boolean remainOld) {
        MaterialList materialList = prj.getMaterialList();
        // A null or empty list leaves every material untouched.
        if (materialList == null || materialList.subSize() == 0) {
            return;
        }

        List<Material> allMates = materialList.getChildrenByClass(Material.class);
        // Without remainOld, every material loses its main flag, fxCoef and standard price first,
        // so the starting total below is 0.
        if (!remainOld) {
            unCheckMain(allMates);
        }
        final long prjID = prj.getId();
        // The project itself is passed as the item, so quantities are read under the project's id.
        double zyclf = getZYCLSBF(prj, false);
        double clf = getProjectCLF(prj);
        // The target is percent of the material fee: a clf of 10000 with percent 70 gives 7000.
        // Tests are strict, so a total exactly equal to the target still needs more.
        final double needZY = clf * percent * 0.01;
        if (zyclf > needZY) {
            return;
        }
        // Eligible materials only; with remainOld, ones already flagged are left out, since their
        // totals are already in zyclf.
        allMates = filterCLSB(allMates, remainOld, prjID);
        // Sorted by market total, largest first. Totals that NumberUtil.sameDouble finds equal
        // compare as 0 and keep their list order, because Collections.sort is stable.
        Collections.sort(allMates, new Comparator<Material>() {

            @Override
            public int compare(Material m1, Material m2) {
                double t1 = getMateTotal(m1, prjID);
                double t2 = getMateTotal(m2, prjID);
                if (NumberUtil.sameDouble(t1, t2)) {
                    return 0;
                } else if (t1 > t2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        // Each candidate is flagged and added before the check, so the one that crosses the target
        // is flagged too. Example: target 7000 and candidates 5000, 1500, 800 give 5000, 6500,
        // 7300, so all three are flagged. If candidates run out first, every one is flagged
        // without reaching the target.
        for (Material material : allMates) {
            material.setMainMate(true);
            zyclf += getMateTotal(material, prjID);
            if (zyclf > needZY) {
                break;
            }
        }
    }

    /**
     * Keeps nonzero-quantity materials of an isCLMate type or "SB", and drops "SB" ones with
     * isJg() true. Every "CB" one is dropped too, so a CB material is never flagged here, though
     * getZYCLSBF counts one already flagged.
     */
    private List<Material> filterCLSB(List<Material> allMates, boolean remainOld, long id) {
        List<Material> result = new ArrayList<>();
        for (Material material : allMates) {
            if (remainOld && material.isMainMate()) {
                continue;
            }
            if (NumberUtil.doubleIsZero(getMateQty(material, id))) {
                continue;
            }
            if (!isCLMate(material) && !"SB".equals(material.getRCJType())) {
                continue;
            }
            if (material.isJg() && "SB".equals(material.getRCJType())) {
                continue;
            }
            if ("CB".equals(material.getRCJType())) {
                continue;
            }
            result.add(material);
        }
        return result;
    }

    /**
     * The flag, fxCoef and standard price are cleared together, so standard-price sums read 0 for
     * these until setStandPrice runs.
     */
    private void unCheckMain(List<Material> allMates) {
        for (Material material : allMates) {
            material.setMainMate(false);
            material.setFxCoef(0D);
            material.setStandardPrice(0D);
        }
    }

    /**
     * Writes fxfd as fxCoef on main-flagged materials only; others keep their value, and a null or
     * empty list does nothing.
     */
    public void setFXFD(Project project, double fxfd) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null || materialList.subSize() == 0) {
            return;
        }

        List<Material> allMates = materialList.getChildrenByClass(Material.class);
        for (Material material : allMates) {
            if (!material.isMainMate()) {
                continue;
            }
            material.setFxCoef(fxfd);
        }

    }

    /**
     * 设置主要材料设备的基准价
     */
    public void setStandPrice(Project project, boolean byMonPrice, boolean useBefPrice) {
        MaterialList materialList = project.getMaterialList();
        if (materialList == null || materialList.subSize() == 0) {
            return;
        }

        List<Material> allMates = materialList.getChildrenByClass(Material.class);
        for (Material material : allMates) {
            if (!material.isMainMate()) {
                continue;
            }
            double standPrice = 0D;
            // With byMonPrice set, the before-tax price is used when useBefPrice is true, and the
            // after-tax price otherwise.
            if (byMonPrice) {
                standPrice = useBefPrice ? material.getBeforeTaxPrice() : material.getAfterTaxPrice();
            }
            // A zero result, or byMonPrice false, falls back to the market price. Example:
            // byMonPrice true, useBefPrice false, an after-tax price of 0 and a market price of 80
            // set 80.
            if (NumberUtil.doubleIsZero(standPrice)) {
                standPrice = material.getMarketPrice();
            }
            material.setStandardPrice(standPrice);
        }

    }
}
