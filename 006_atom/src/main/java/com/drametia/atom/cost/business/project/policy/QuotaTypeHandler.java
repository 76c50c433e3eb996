/*
 * Records which quota codes the policy files' quota adjustments mark under each spec, and answers
 * needsMark lookups against that record. buildAdjustHandler adds to the map across files without
 * clearing it, so marks accumulate until undoAdjustAll empties the map. This handler changes no
 * project data itself; callers read needsMark instead.
 */
package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.cost.business.project.Project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaTypeHandler implements IPolicyTypeHandle {
    /**
     * Maps a spec to the set of marked codes. A code repeated under the same spec is stored once.
     */
    private Map<String, Set<String>> delQuotaMapping = new HashMap<>(64);

    @Override
    public void buildAdjustHandler(Project project, PolicyFile file) {
        if (file == null) {
            return;
        }
        List<QuotaPolicyAdjust> adjusts = file.getQuotaAdjusts();
        // A null list returns early, and an empty list adds nothing.
        if (adjusts == null) {
            return;
        }
        Set<String> markDels;
        for (QuotaPolicyAdjust adjust : adjusts) {
            markDels = this.getQuotaSetBySpec(adjust.getSpec());
            markDels.add(adjust.getCode());
        }
    }

    private Set<String> getQuotaSetBySpec(String spec) {
        Set<String> quotas = delQuotaMapping.get(spec);
        if (quotas == null) {
            quotas = new HashSet<>();
            delQuotaMapping.put(spec, quotas);
        }
        return quotas;
    }

    @Override
    public void undoAdjustAll(Project project) {
        delQuotaMapping.clear();
    }

    /**
     * False when the spec has no set or its set lacks the code.
     */
    public boolean needsMark(String spec, String code) {
        Set<String> set = delQuotaMapping.get(spec);
        if (set == null) {
            return false;
        }
        return set.contains(code);
    }

    @Override
    public void excute(Project project) {
    }

    /**
     * False for a null file, a null list or an empty list.
     */
    @Override
    public boolean needReBuild(PolicyFile file) {
        return file != null
                && (file.getQuotaAdjusts() ==null ? false : !file.getQuotaAdjusts().isEmpty());
    }

    @Override
    public void applyToCostQuota(Project project, boolean undo) {
    }
}
