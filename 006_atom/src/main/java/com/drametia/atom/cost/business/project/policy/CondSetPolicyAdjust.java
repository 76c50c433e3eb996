package com.drametia.atom.cost.business.project.policy;

import com.drametia.atom.core.costlib.condition.Cond;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a type name with the conditions a policy sets for cost items of that type.
 * CondSetPolicyHandler resolves the type as Project, UnitProject or Quota.
 */
public class CondSetPolicyAdjust implements Cloneable {
    /**
     * 类型
     */
    private String type;

    /**
     * 作用于条件列表
     */
    private List<Cond> condList;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Cond> getCondList() {
        return condList;
    }

    public void setCondList(List<Cond> condList) {
        this.condList = condList;
    }

    @Override
    protected CondSetPolicyAdjust clone() throws CloneNotSupportedException {
        // super.clone would share the list, so a fresh ArrayList holding the same Cond objects
        // replaces it. Adding or removing conds on the copy leaves the original list alone, but
        // changes made to a Cond are seen by both. A null list stays null, and an empty list
        // becomes a new empty one.
        CondSetPolicyAdjust adjust = (CondSetPolicyAdjust) super.clone();
        if (condList != null) {
            adjust.condList = new ArrayList<Cond>();
            if (condList.isEmpty()) {
                return adjust;
            }
            for (Cond cond : condList) {
                adjust.condList.add(cond);
            }
        } else {
            return adjust;
        }
        return adjust;
    }
}
