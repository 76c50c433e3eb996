/*
 * Clears the MPMODIFIED flag on each given material whose name, spec and unit equal those of the
 * library record with the same code. The constructor obtains an IMaterialService from
 * ServiceFactory. run resolves the project's MateDest once and passes it to compareMainPro, which
 * queries the service by code and destination and compares the fields with StringUtil.sameStr.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.action.Action;

/**
 * 工料名称、规格、单位与材料库一致时，清除其主要属性修改标识
 */
public class RestoreMateMainProTag extends Action {

	private Project project;
	private List<Material> mates;
	private IMaterialService materialService;

	public RestoreMateMainProTag(Project project, List<Material> mates) {
		this.project = project;
		this.mates = mates;
		this.materialService = ServiceFactory.createService(IMaterialService.class);
	}

	@Override
	public void run() {
		if (project == null || CollectionUtil.isEmpty(mates)) {
			return;
		}

		MateDest dest = MateDestUtil.getMateDestFrom(project);

		for (Material mate : mates) {
			// Only flagged materials are looked up, so unflagged ones cost no service query.
			if (mate.isMateContainFlag("MPMODIFIED")) {
				if (compareMainPro(mate, dest)) {
					mate.removeMateFlag("MPMODIFIED");
				}
			}
		}
	}

	private boolean compareMainPro(Material mate, MateDest dest) {
		List<MaterialDataModel> models = materialService.queryMaterialsByCode(mate.getCode(), dest);
		if (CollectionUtil.isEmpty(models)) {
			return false;
		}
		// Only the first returned record is compared. An empty result or any field mismatch leaves
		// the flag in place.
		MaterialDataModel model = models.get(0);
		if (StringUtil.sameStr(model.getName(), mate.getName()) && StringUtil.sameStr(model.getSpec(), mate.getMspec()) && StringUtil.sameStr(model.getUnit(), mate.getCalcUnit())) {
			return true;
		}
		return false;
	}
}
