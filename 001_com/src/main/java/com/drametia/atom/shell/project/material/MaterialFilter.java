/*
 * Decides which Material elements a JFace viewer shows. select applies up to three checks in
 * order: an optional tag check, a check picked by the filter type with val as its argument, and,
 * when filterQty is set, a quantity check for the interval id. A material must pass every active
 * check, and any element that is not a Material is hidden. type and val are set together through
 * the constructor or setFilterType, while id and the tag options each have their own setter.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.audit.MaterialAudit;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.materialgroup.SpecifyGroup;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MaterialFilter extends ViewerFilter {

    /**
     * 过滤类别
     */
    protected MaterialFilterType type;

    /**
     * 辅助信息
     */
    protected Object val;

    /**
     * 工料机区间ID
     */
    protected long id;

    /**
     * 是否根据工程量进行过滤(数量为0过滤)
     */
    protected boolean filterQty = true;

    /**
     * 最小比较数据（大于这个值确定材料有量）
     */
    protected static double MIN_QTY = 1E-7;

    // 标段过滤相关属性
    /**
     * 是否进行标段过滤标识
     */
    protected boolean filterOnlyTagID = false;
    /**
     * 指定过滤标段ID
     */
    protected String filterTag;

    /**
     * Changes only the argument and leaves the type as it was, so val must suit the current type,
     * for example a Set or a String for RCJ_FILTER.
     */
    public void setVal(Object val) {
        this.val = val;
    }

    public MaterialFilter(MaterialFilterType type, Object val) {
        setFilterType(type, val);
    }

    public MaterialFilterType getType() {
        return type;
    }

    @Override public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof Material) {
            Material m = (Material) element;
            // 标段过滤
            if (filterOnlyTagID) {
                // 过滤项为空时，过滤掉标段为空的项
                if (StringUtil.isStringEmptyOrNull(filterTag)) {
                    if (StringUtil.isStringEmptyOrNull(m.getTagID())) {
                        return false;
                    }
                    // 过滤项不空，过滤掉不符合的项
                } else {
                    // Uses filterTag.equals, so a material with a null tag fails a non-empty
                    // filterTag.
                    if (!filterTag.equals(m.getTagID())) {
                        return false;
                    }
                }
            }
            // 选择基础过滤
            boolean flag = true;
            // Each case sets flag. NONE_FILTER, ZB_FILTER and any other type not listed leave it
            // true, so only the tag and quantity checks apply to them.
            switch (type) {
                case NONE_FILTER:                  // 不过滤
                    break;
                case RCJ_FILTER:                   // 人材机类别过滤
                    // A Set of type strings is matched exactly and a single String is matched
                    // ignoring case; any other val leaves flag true.
                    if (val instanceof Set) {
                        @SuppressWarnings ("unchecked")
                        Set<String> vals = (Set<String>) val;
                        flag = vals.contains(m.getRCJType());
                    } else if (val instanceof String) {
                        flag = ((String) val).equalsIgnoreCase(m.getRCJType());
                    }
                    break;
                case MAIN_FILTER:
                    flag = m.isMainMate();
                    break;
                case JG_FILTER:
                    flag = m.isJg();
                    break;
                case GROUP:                       // 材料分组过滤
                    flag = groupFilter(m);
                    break;
                case ZERO_PRICE:                  // 过滤零价材料
                    // ZERO_PRICE keeps the materials whose market price is zero and hides those
                    // that have a price.
                    flag = filteZeroPrice(m);
                    break;
                case SELECTED_FILTER:
                    flag = m.isSelected();
                    break;
                case ERROR_MONPRICE: // 过滤错误材料价格
                    flag = filteErrorMonprice(m);
                    break;
                case UNUSE_MONPRICE: // 未使用的过滤款项且未使用的材料
                    flag = filterUnuseMonprice(m);
                    break;
                case MATETAGFILTER: // 材料签按标签过滤
                    // A null val shows every material and an empty string shows only materials
                    // with no tag. Other text keeps the materials containing that tag, and a val
                    // that is not a String leaves flag true.
                    if (val == null) {
                        flag = true;
                    } else if (val instanceof String) {
                        String keyValue = (String) val;
                        if (StringUtil.isStringEmptyOrNull(keyValue)) {
                            flag = StringUtil.isStringEmptyOrNull(m.getMateTag());
                        } else {
                            flag = m.containMateTag(keyValue);
                        }
                    }
                    break;
                case GJ_CONTAINS: // 材料工机含量
                    flag = MaterialUtil.hasReGJContent(m);
                    break;
                default:
                    break;
            }

            // Audit quantities count only when the material's root is a Project that is in
            // auditing; any other root leaves inAuditing false.
            IBaseItem root = m.getRoot();
            boolean inAuditing = false;
            if (root instanceof Project) {
                inAuditing = ((Project) root).isInAuditing();
            }

            // With filterQty off, only the tag check and flag decide. With it on, a material with
            // no quantity is hidden even when flag is true.
            return filterQty ? (flag && filterByQty(m, inAuditing)) : flag;
        }

        return false;
    }

    /**
     * 相关材料不为未使用的材料
     */
    private boolean filterUnuseMonprice(Material mate) {
        // Keeps only the materials with an empty monCode that needFilteMonprice does not exclude.
        String monCode = mate.getMonCode();
        if (needFilteMonprice(mate, monCode)) {
            return false;
        }
        return StringUtil.isStringEmptyOrNull(monCode);
    }

    /**
     * 是否需要过滤
     */
    private boolean needFilteMonprice(Material mate, String monCode) {
        // True when any one of three fixed conditions holds: the RCJ type, the source or the
        // monCode matches its literal. Both price checks skip materials for which this is true.
        if (StringUtil.sameStr("CB", mate.getRCJType()) ||
                StringUtil.sameStr("政策调整", mate.getSource()) || "POLICY".equals(monCode)) {
            return true;
        }
        return false;
    }

    /**
     * 错误的材料价格
     */
    private boolean filteErrorMonprice(Material mate) {
        String monCode = mate.getMonCode();
        // 不需要匹配
        if (StringUtil.isStringEmptyOrNull(monCode) || needFilteMonprice(mate, monCode)) {
            return false;
        }

        IBaseItem root = mate.getRoot();
        if (root instanceof Project) {
            Project proj = (Project) root;
            // The code is an error when the project has no mon files at all or none matches
            // monCode, and a root that is not a Project gives false.
            MaterialPriceSrcs mpriceSrcs = proj.getMaterialList().getMpriceSrcs();
            List<MonFile> monList = mpriceSrcs.getMonFileList();
            // 款项不可用
            if (CollectionUtil.isEmpty(monList)) {
                return true;
            }

            MonFile monFile = mpriceSrcs.getMonFile(monCode);
            // 款项不存在
            if (monFile == null) {
                return true;
            }

            return false;
        }
        return false;
    }

    private boolean isBCMate(Material mate) {
        if (!mate.isMateContainFlag("MPMODIFIED")) {
            if (mate.getMateSrc() == MateSource.ProjectMate && mate.getMateCode() != null &&
                    mate.getMateCode().startsWith("B")) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * 根据工程量过滤
     *
     * @param material 选中的材料
     */
    protected boolean filterByQty(Material material, boolean inAuditing) {
        // GJ_CONTAINS looks only at the GJ quantity for this id; for example, a quantity of 5E-8
        // is below MIN_QTY and hides the material.
        if (type == MaterialFilterType.GJ_CONTAINS) {
            if (Math.abs(material.getGJQty(id)) > MIN_QTY) {
                return true;
            }
            return false;
        }

        // Either quantity above MIN_QTY is enough, and the absolute value is used so negative
        // quantities count too; for example, allQty 0 with sptQty -0.5 passes.
        boolean allQtyOrSptQtyMoreThan0 = Math.abs(material.getAllQty(id)) > MIN_QTY || Math.abs(material.getSptQty(id)) > MIN_QTY;
        if (inAuditing) {
            // During auditing, a material with no ordinary quantity still shows if its audit
            // quantity for this id is above MIN_QTY.
            if (allQtyOrSptQtyMoreThan0 || isAuditQtyMoreThan0(material)) {
                return true;
            }
            return false;
        }
        return allQtyOrSptQtyMoreThan0;
    }

    // 审计过程中材料存在审计数量
    private boolean isAuditQtyMoreThan0(Material material) {
        // A material with no audit data has no audit quantity.
        MaterialAudit materialAudit = material.getMaterialAudit();
        if (materialAudit != null) {
            if (Math.abs(materialAudit.getAuditAllQty(id)) > MIN_QTY) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean filteZeroPrice(Material material) {
        if (material == null)
            return false;
        double marketPrice = material.getMarketPrice();
        if (Math.abs((marketPrice)) < MIN_QTY) {
            return true;
        }
        return false;
    }

    public void setFilterType(MaterialFilterType type, Object val) {
        this.type = type;
        this.val = val;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFilterQty() {
        return filterQty;
    }

    public void setFilterQty(boolean filterQty) {
        this.filterQty = filterQty;
    }

    public boolean groupFilter(Material material) {
        // A null group matches nothing and a ClassGroup decides for itself. Any other non-null val
        // is cast to SpecifyGroup, so val must be one of the two.
        if (val == null) {
            return false;
        }

        if (val instanceof ClassGroup) {
            return ((ClassGroup) val).isGroupMaterial(material);
        }

        return ((SpecifyGroup) val).isGroupMaterial(material);
    }

    public boolean isFilterOnlyTagID() {
        return filterOnlyTagID;
    }

    /**
     * The flag and the tag are set together. With the flag on and an empty or null tag, select
     * hides the materials that have no tag instead of showing all of them.
     */
    public void setFilterTag(boolean filterOnlyTagID, String tag) {
        this.filterOnlyTagID = filterOnlyTagID;
        this.filterTag = tag;
    }
}
