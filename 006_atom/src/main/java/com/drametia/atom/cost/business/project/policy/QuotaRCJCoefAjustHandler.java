/*
 * Collects coefficient tables from a policy file into a two-level map, from code to spec to
 * coefficient, and applies them to the project's quotas. buildAdjustHandler merges each file's
 * entries into that map, so it can run for several files, and a later entry with the same code and
 * spec overwrites an earlier one. excute sets the coefficient of each system quota from the "R"
 * table, keyed by the quota definition, and resets non-system quotas to 1. It then recalculates
 * every Content's quantity and notifies the project. undoAdjustAll empties the map and resets all
 * quotas to 1 before the same recalculation, and getQuotaCJCoef lets other code look up a
 * coefficient, with 1.0 as the default.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaRCJCoefAjustHandler implements IPolicyTypeHandle {

    /**
     * The outer key is an RCJCoefAdjust code and the inner key is a spec. The contents persist
     * across buildAdjustHandler calls until clearData empties them.
     */
    private Map<String, Map<String, Double>> adjustMapping = new HashMap<>();

    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        if (file == null) {
            return;
        }
        QuotaRCJCoefAjust quotaCoefAdjust = file.getQuotaRCJCoefAdjust();
        if (quotaCoefAdjust == null) {
            return;
        }
        // Recreates the map if it is null, so genMappingData can use it without a null check.
        if (this.adjustMapping == null) {
            this.adjustMapping = new HashMap<>();
        }
        this.genMappingData(quotaCoefAdjust);
    }

    private void genMappingData(QuotaRCJCoefAjust adjust) {
        List<RCJCoefAdjust> rcjCoefAdjusts = adjust.getRcjCoefAdjusts();
        if (CollectionUtil.isEmpty(rcjCoefAdjusts)) {
            return;
        }
        for (RCJCoefAdjust rcjCoefAdjust : rcjCoefAdjusts) {
            // The table for a code is created before its coefficient list is checked. A code with
            // an empty list therefore still makes adjustMapping non-empty, and doApply still runs.
            Map<String, Double> dataMapping = adjustMapping.get(rcjCoefAdjust.getCode());
            if (dataMapping == null) {
                dataMapping = new HashMap<>();
                adjustMapping.put(rcjCoefAdjust.getCode(), dataMapping);
            }
            List<RCJCoef> cjCoefs = rcjCoefAdjust.getRcjCoefs();
            if (CollectionUtil.isEmpty(cjCoefs)) {
                continue;
            }
            for (RCJCoef rcjCoef : cjCoefs) {
                // Specs that are empty or null are skipped. When a spec repeats, the last
                // coefficient seen wins.
                if (StringUtil.isStringEmptyOrNull(rcjCoef.getSpec())) {
                    continue;
                }
                dataMapping.put(rcjCoef.getSpec(), rcjCoef.getCoef());
            }
        }
    }

    /**
     * Returns true whenever the file has a QuotaRCJCoefAjust object, even one whose list is empty
     * or null.
     */
    @Override
    public boolean needReBuild(PolicyFile file) {
        if (file == null) {
            return false;
        }
        if (file.getQuotaRCJCoefAdjust() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void excute(Project project) {
        this.doApply(project);
    }

    private void doApply(Project project) {
        // When nothing has been built, excute touches no quota or content and sends no
        // notification.
        if (adjustMapping == null || adjustMapping.isEmpty()) {
            return;
        }
        // Coefficients are set on the quotas before the content pass, and the notification comes
        // last so that it follows both steps.
        this.doForQuotas(project);
        this.applyForContents(project);
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
    }

    private void applyForContents(Project project) {
        // 需要重新计算所有工料机
        // 计算工料机消耗量
        List<Content> contents = project.getChildrenByClass(Content.class);
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (Content content : contents) {
            content.recalcQty();
        }
    }

    private void doForQuotas(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            // For example, a system quota whose definition is "A1", where the "R" table maps A1 to
            // 1.2, gets 1.2. A definition missing from the table, an empty definition or a missing
            // "R" table gives 1.0, and a non-system quota always gets 1.
            if (quota.isSysQuota()) {
                quota.setRgCoef(this.getCoef(quota, "R"));
            } else {
                quota.setRgCoef(1);
            }
        }
    }

    private double getCoef(Quota quota, String tag) {
        Map<String, Double> mapping = adjustMapping.get(tag);
        if (mapping == null) {
            return 1.0;
        }
        if (StringUtil.isStringEmptyOrNull(quota.getQuotaDef())) {
            return 1.0;
        }
        Double coef = mapping.get(quota.getQuotaDef());
        return coef == null ? 1.0 : coef;
    }

    /**
     * The map is cleared first, so later excute calls do nothing until buildAdjustHandler runs
     * again.
     */
    @Override
    public void undoAdjustAll(Project project) {
        clearData();
        undoApply(project);
    }

    private void undoApply(Project project) {
        undoForQuotas(project);
        applyForContents(project);
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
    }

    private void undoForQuotas(Project project) {
        List<Quota> quotas = project.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        for (Quota quota : quotas) {
            // Every quota is reset to 1, whether it is a system quota or not, matching the default
            // that doForQuotas uses.
            quota.setRgCoef(1);
        }
    }

    private void clearData() {
        if (this.adjustMapping != null) {
            this.adjustMapping.clear();
        }

    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {
    }

    /**
     * Returns 1.0 when spec or tag is empty (as StringUtil.hasEmpty judges), when nothing is
     * built, when the tag has no table or when the spec is absent. Otherwise it returns the stored
     * coefficient. Unlike getCoef, the caller chooses the tag.
     */
    public double getQuotaCJCoef(String spec, String tag) {
        if (StringUtil.hasEmpty(new String[]{spec, tag})) {
            return 1.0;
        }
        if (this.adjustMapping == null || this.adjustMapping.isEmpty()) {
            return 1;
        }
        Map<String, Double> mapping = adjustMapping.get(tag);
        if (mapping == null) {
            return 1.0;
        }
        Double coef = mapping.get(spec);
        return coef == null ? 1.0 : coef;
    }
}
