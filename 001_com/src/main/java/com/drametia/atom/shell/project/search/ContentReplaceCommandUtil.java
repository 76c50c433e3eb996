/*
 * Builds an undoable command that replaces the material of a quota content item with a chosen
 * Material or MaterialDataModel. getReplaceCommand first refuses reverse materials. It then uses
 * canDoReplaceContent to report when the replacement would duplicate a material the quota already
 * holds. On a duplicate the user may accept a copy under a generated code: getBCMate takes it from
 * a matching project material, or creates it with cloneBCMate and registers it through
 * preAddUserMate. Otherwise cloneComponentMate may swap in a cloned component material. Either way
 * doOperatorInsert wraps the result in a ReplaceSelectionContentCommand.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.command.quotaconv.ReplaceSelectionContentCommand;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.window.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentReplaceCommandUtil {
	/**
	 * Returned by canDoReplaceContent when no content is given; getReplaceCommand matches on it to
	 * show the text alone, without offering a coded copy.
	 */
	private static final String SELECT_MATE_MESSAGE = "请选择要替换的材料。";

	public static UndoableCommand getReplaceCommand(Object element, Quota quota, Content content) {
		if (quota == null || content == null)
			return null;
		if (isReverseMate(element))
			return null;
		if (!quota.hasChildren())
			return null;
		String message = canDoReplaceContent(quota, element, content);
		if (!StringUtil.isStringEmptyOrNull(message)) {
			if (StringUtil.sameStr(SELECT_MATE_MESSAGE, message)) {
				DialogAssistant.openInfomation(message);
				return null;
			}
			// Data models whose source is 'S', and elements whose type canGenBCMate rejects, only
			// get the message and no copy is offered.
			if (element instanceof MaterialDataModel) {
				MaterialDataModel mateModel = (MaterialDataModel) element;
				if (mateModel.getMateSrc() == 'S' || !canGenBCMate(mateModel.getRCJType())) {
					DialogAssistant.openInfomation(message);
					return null;
				}
			}
			if ((element instanceof Material) && !canGenBCMate(((Material) element).getRCJType())) {
				DialogAssistant.openInfomation(message);
				return null;
			}
			// A copy under a different code is built only when the user confirms; any other answer
			// yields null.
			if (DialogAssistant
					.openQuestion(new StringBuilder(String.valueOf(message)).append("是否替换为不同编码的补充材料？").toString()) == Window.OK) {
				return doOperatorInsert(cloneBCMateByDupe(quota, element), quota, content);
			}
			return null;
		}
		// No duplicate: the element is used as is, or replaced by a cloned component material when
		// cloneComponentMate decides so.
		return doOperatorInsert(cloneComponentMate(element, quota), quota, content);
	}

	private static UndoableCommand doOperatorInsert(Object element, Quota quota, Content content) {
		// The material being replaced is checked too, so a reverse material is never replaced even
		// when the new one is acceptable.
		Material oldMaterial = content.getMaterial();
		if (isReverseMate(oldMaterial))
			return null;
		return new ReplaceSelectionContentCommand(quota, element, oldMaterial);
	}

	/**
	 * Types G, CB and CS are the only ones barred from getting a copy under a new code.
	 */
	private static boolean canGenBCMate(String rcj) {
		return !StringUtil.sameStr(rcj, "G")
				&& !StringUtil.sameStr(rcj, "CB")
				&& !StringUtil.sameStr(rcj, "CS");
	}

	private static Object cloneBCMateByDupe(Quota quota, Object element) {
		return getBCMate(quota, element);
	}

	/**
	 * A Material is first turned into a MaterialDataModel carrying its name, unit, spec, market
	 * price, type and code, so both kinds of input can be matched by getMaterialsByMainPro. The
	 * first existing project material found with those properties is reused. A new coded copy is
	 * made only when none is found.
	 */
	private static Object getBCMate(Quota quota, Object element) {
		MaterialDataModel model = null;
		if (element instanceof MaterialDataModel) {
			model = (MaterialDataModel) element;
		} else if (element instanceof Material) {
			model = new MaterialDataModel();
			Material material = (Material) element;
			model.setName(material.getName());
			model.setUnit(material.getCalcUnit());
			model.setSpec(material.getMspec());
			model.setPrice(material.getMarketPrice());
			model.setRCJType(material.getRCJType());
			model.setNumber(material.getCode());
		}
		List<Material> materials = getMaterialsByMainPro(model, quota);
		if (CollectionUtil.isEmpty(materials)) {
			return cloneBCMate(quota, element);
		}
		return materials.get(0);
	}

	/**
	 * A data model is changed in place, with both its mate number and number set to the code
	 * generated with "B". A Material is copied with assign first, so the original keeps its code,
	 * and the copy is marked as a project material.
	 */
	private static Object cloneBCMate(Quota quota, Object element) {
		if (element instanceof MaterialDataModel) {
			MaterialDataModel model = (MaterialDataModel) element;
			String mateCode = MateCodeUtil.genMateCodeByMate(quota, model.getMateNumber(),
					"B");
			model.setMateNumber(mateCode);
			model.setNumber(mateCode);
			return preAddUserMate(quota, model);
		} else if (element instanceof Material) {
			Material newMate = new Material();
			newMate.assign((Material) element);
			String mateCode = MateCodeUtil.genMateCodeByMate(quota, newMate.getMateCode(),
					"B");
			newMate.setMateCode(mateCode);
			newMate.setCode(mateCode);
			newMate.setMateSrc(MateSource.ProjectMate);
			return preAddUserMate(quota, newMate);
		}
		return null;
	}

	/**
	 * Registers the new material in the project's material list when the quota's root project and
	 * its list exist; otherwise the object is returned unregistered. Callers receive the list
	 * call's return value.
	 */
	private static Object preAddUserMate(Quota quota, Object object) {
		Project project = (Project) quota.getRoot();
		if (project == null)
			return object;
		MaterialList materialList = project.getMaterialList();
		if (materialList == null)
			return object;

		if (object instanceof MaterialDataModel) {
			Material preAddMate = materialList.preAddUserMate(quota, (MaterialDataModel) object);
			return preAddMate;
		} else if (object instanceof Material) {
			Map<Content, Boolean> bCPChildren2List = new HashMap<Content, Boolean>();
			Material preAddMate = materialList.addMateNChildren2MaterialList((Material) object, bCPChildren2List);
			return preAddMate;
		}
		return object;
	}

	/**
	 * Matches every item of the project material list except system materials and those already
	 * carrying the model's code. Name, spec, unit and type must be equal ignoring case, and the
	 * market price must pass NumberUtil.sameDouble. Example: a model "Rebar", spec "12", unit "t",
	 * price 4200.0 matches a project material coded "X2" with the same values, but not one priced
	 * 4300.0. A null model, project or list gives an empty list.
	 */
	public static List<Material> getMaterialsByMainPro(MaterialDataModel model, Quota quota) {
		List<Material> materials = new ArrayList<Material>();
		if (model == null)
			return materials;
		Project project = (Project) quota.getRoot();
		if (project == null)
			return materials;
		MaterialList materialList = project.getMaterialList();
		if (materialList == null)
			return materials;
		List<BaseItem> list = materialList.getChildren();
		for (BaseItem item : list) {
			Material material = (Material) item;
			if (material.getMateSrc() == MateSource.SYSMate)
				continue;
			// skip materials that already carry the model's code
			if (StringUtil.sameStrIgnoreCase(material.getCode(), model.getNumber()))
				continue;
			if (!StringUtil.sameStrIgnoreCase(model.getName(), material.getName()))
				continue;
			if (!StringUtil.sameStrIgnoreCase(model.getSpec(), material.getMspec()))
				continue;
			if (!StringUtil.sameStrIgnoreCase(model.getUnit(), material.getCalcUnit()))
				continue;
			if (!StringUtil.sameStrIgnoreCase(model.getRCJType(), material.getRCJType()))
				continue;
			if (!NumberUtil.sameDouble(model.getPrice(), material.getMarketPrice()))
				continue;
			materials.add(material);
		}
		return materials;
	}

	/**
	 * Only a Material of type "G" (any case) with at least one observer is replaced by a clone
	 * from the project's material list. Every other element, and any element when the quota has no
	 * root project, is returned unchanged.
	 */
	private static Object cloneComponentMate(Object element, Quota quota) {
		Project project = (Project) quota.getRoot();
		if (project == null)
			return element;

		if (element instanceof Material) {
			Material oldMaterial = (Material) element;
			String rcjType = oldMaterial.getRCJType();
			if (!StringUtil.sameStrIgnoreCase("G", rcjType))
				return element;

			List<IMessage> observerList = oldMaterial.getObserverList();
			if (observerList.size() == 0)
				return element;
			MaterialList materialList = project.getMaterialList();
			return materialList.cloneComponentMate(oldMaterial);
		}

		return element;
	}

	private static boolean isReverseMate(Object element) {
		if (element instanceof Material) {
			Material newMaterial = (Material) element;
			if (ReverseCLFUtil.isReverseMate(newMaterial)) {
				String message = ReverseCLFUtil.REPLACE_MESSAGE;
				DialogAssistant.openInfomation(message);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the message to show for a duplicate, or null when allowed. For a data model, the old
	 * material's code is compared with the model's mate number. For a Material, an equal code
	 * alone is not a duplicate; the sub-codes must match too. For example, old "A01"/"1" and new
	 * "A01"/"2" is allowed. When the codes differ, the quota content holding the new code is
	 * compared instead. Other element types are always allowed.
	 */
	private static String canDoReplaceContent(Quota quota, Object element, Content content) {
		if (content == null) {
			return SELECT_MATE_MESSAGE;
		}
		boolean result = true;
		String info = null;
		Material oldMaterial = content.getMaterial();
		if (element instanceof MaterialDataModel) {
			MaterialDataModel mdm = (MaterialDataModel) element;
			result = !oldMaterial.getCode().equals(mdm.getMateNumber());
			info = "替换材料与被替换材料一致，无法替换。";
		} else if (element instanceof Material) {
			Material newMaterial = (Material) element;
			if (oldMaterial.getCode().equals(newMaterial.getCode())) {
				result = !StringUtil.sameStr(oldMaterial.getSubCode(), newMaterial.getSubCode());
			} else {
				Material sameCodeMaterial = getSameCodeMaterial(quota, newMaterial);
				if (sameCodeMaterial != null) {
					result = !StringUtil.sameStr(sameCodeMaterial.getSubCode(), newMaterial.getSubCode());
				}
			}
			info = "定额含量中已有同材料。";
		}
		if (!result) {
			return info;
		}
		return null;
	}

	/**
	 * Scans the quota's children in order and returns the first content material whose code equals
	 * the source's, or null; non-Content children and contents without a material are skipped.
	 */
	private static Material getSameCodeMaterial(Quota quota, Material source) {
		if (!quota.hasChildren())
			return null;
		Material found = null;
		List<BaseItem> children = quota.getChildren();
		for (BaseItem baseItem : children) {
			if (!(baseItem instanceof Content))
				continue;

			Content content = (Content) baseItem;
			Material material = content.getMaterial();
			if (material != null && material.getCode().equals(source.getCode())) {
				found = material;
				break;
			}

		}
		return found;
	}
}
