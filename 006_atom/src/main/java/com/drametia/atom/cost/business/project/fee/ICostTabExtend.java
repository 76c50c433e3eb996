/*
 * Declares two hooks: dealEJG works on a project under an apply flag, and getEJGCostTabExtend
 * returns a policy file for a city id.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyFile;

public interface ICostTabExtend {
    void dealEJG(Project costBase, boolean apply);
    PolicyFile getEJGCostTabExtend(String cityId);
}
