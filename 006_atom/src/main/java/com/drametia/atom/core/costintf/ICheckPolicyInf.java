/*
 * Single-method policy hook that classifies a Project for checking.
 */
package com.drametia.atom.core.costintf;

import com.drametia.atom.cost.business.project.Project;

public interface ICheckPolicyInf {

    // 是否按照非本方项目规则进行审查
    public boolean isNotDrametiaProject(Project project);

}
