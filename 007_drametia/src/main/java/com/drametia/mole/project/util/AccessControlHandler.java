/*
 * Decides whether the current user may save a project that someone has protected, and stops
 * non-native projects through a check policy found in the project's extend items. controlSave and
 * handleSaveNotDrametiaProject return true when saving must be blocked and show the reason in a
 * dialog. handlerSave returns true when saving is allowed and shows nothing. The user's identity
 * is the serial number from IPrivilegeService, which is compared with the protector's id and the
 * authorized list.
 */
package com.drametia.mole.project.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.ICheckPolicyInf;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

/**
 * 工程保存的访问控制：工程被他人加密（设置了访问授权）时，只有授权允许的用户可以保存
 */
public class AccessControlHandler {

	private AccessControlHandler() {
	}

	/**
	 * 当前激活的工程是否不允许保存；不允许时提示原因
	 * 
	 * @return 不允许保存时为 true
	 */
	public static boolean controlSave() {
		ProjectHelper helper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		if (helper == null || helper.getProject() == null) {
			return false;
		}
		Project project = helper.getProject();
		// handlerSave's true means allowed, so the result is inverted here: allowed returns false,
		// otherwise a message is shown and true is returned.
		if (handlerSave(project)) {
			return false;
		}
		SettingPerson person = project.getPerson();
		// Shows the protector's name, or the id when the name is empty; with no person at all the
		// brackets are left empty.
		String name = person == null ? "" : person.getName();
		if (name == null || name.isEmpty()) {
			name = person == null ? "" : person.getId();
		}
		DialogAssistant.openInfomation(String.format("该工程已被【%s】加密，您无法保存该工程。", name));
		return true;
	}

	/**
	 * 当前用户能否保存工程：没有加密的工程、加密人本人、指定授权的人、期限授权在期限内的可以保存，只读授权不能保存
	 */
	public static boolean handlerSave(Project project) {
		if (project == null) {
			return true;
		}
		SettingPerson person = project.getPerson();
		AccessControl control = project.getAccessControl();
		// A project with no protector or no access control is unprotected and can be saved.
		if (person == null || control == null) {
			return true;
		}
		String sno = getSerialNumber();
		// The user who set the protection always matches on the serial number and may save.
		if (sno != null && sno.equals(person.getId())) {
			return true;
		}
		AccessControl.AccessControlType type = control.getType();
		if (type == AccessControl.AccessControlType.AUTHORIZED) {
			// Only serial numbers on the authorized list may save; if the serial number cannot be
			// read, this is false.
			return sno != null && control.hasAuthorizedPerson(sno);
		}
		if (type == AccessControl.AccessControlType.DEADLINE) {
			// getDate is compared with the current time in milliseconds and the deadline instant
			// itself still counts; a forever grant skips the date check.
			return control.isForever() || System.currentTimeMillis() <= control.getDate();
		}
		// Any other access control type blocks saving.
		return false;
	}

	/**
	 * 按审查策略为非本方的工程不允许保存；不允许时提示。
	 * 审查策略与其他工程扩展接口一样由工程的扩展项携带（{@link Project#getExtendItems()}），没有策略的工程可以保存
	 * 
	 * @return 不允许保存时为 true
	 */
	public static boolean handleSaveNotDrametiaProject(Project project) {
		if (project == null) {
			return false;
		}
		// The first extend item that implements ICheckPolicyInf and reports the project as not
		// native blocks the save; the rest are not checked.
		for (Object item : project.getExtendItems()) {
			if (item instanceof ICheckPolicyInf && ((ICheckPolicyInf) item).isNotDrametiaProject(project)) {
				DialogAssistant.openInfomation("该工程不是本软件编制的工程，无法保存。");
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failure while creating the service or reading the serial number gives null, which makes
	 * every identity-based check fail.
	 */
	private static String getSerialNumber() {
		try {
			IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
			return service == null ? null : service.getSerialNumber();
		} catch (Exception e) {
			return null;
		}
	}
}
