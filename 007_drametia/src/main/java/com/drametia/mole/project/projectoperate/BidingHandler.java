/*
 * Switches a project to the bid (cost control) logic through CostControlNBidUtil.changeLogic with
 * true, ignoring null projects.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;

/**
 * 导入的工程按投标处理：工程切换到投标（费用控制）逻辑
 */
public class BidingHandler {

	/**
	 * 工程进入投标逻辑；工程为空时不做任何事
	 */
	public static void handleBiding(Project project) {
		if (project == null) {
			return;
		}
		CostControlNBidUtil.changeLogic(project, true);
	}
}
