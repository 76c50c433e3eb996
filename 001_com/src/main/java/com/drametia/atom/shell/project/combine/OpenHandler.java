/*
 * Validates a project opened for merging against the current target project, then aligns its
 * material library and policy files with the target's. check runs the cost quota, file version and
 * pricing method tests in that order and stops at the first failure. convert rewrites the source
 * project's material library and reapplies policy files to it. Both methods report by appending
 * lines to messageText, which setMessageText must supply before either is called.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.shell.util.other.MaterialChangeUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Text;

/**
 * 打开工程处理器
 * 			1、打开工程时，需要检查选择的待合并工程与当前打开的工程是否满足合并条件。<br/>
 * 		2、如果选择的待合并工程的材料库和政策文件与当前工程不一致，则自动切换选择的合并工程的材料库和政策文件
 */
public class OpenHandler {
	/**默认的分割符号*/
	private static final String SEPARATOR = "    ";

	/**
	 * Shared output for every check and conversion message; it is null until setMessageText is
	 * called.
	 */
	private Text messageText;

	/**
	 * 获取待合并工程文件路径
	 * @param sourceHelper 待合并工程工程帮助类
	 * @return 工程路径
	 */
	private String getFilePath(ProjectHelper sourceHelper) {
		// Path and name are concatenated directly, which relies on the stored path ending in a
		// separator. ProjectParseTask builds it with a trailing backslash, so dir\ and p.prj give
		// dir\p.prj.
		ProjectDataModel projectSingle = sourceHelper.getCurPrjDataModel();
		String path = projectSingle.getFilePath();
		String name = projectSingle.getFileName();
		return path + name;
	}

	/**
	 * 检测待合并的工程
	 * @param sourceHelper 待合并工程工程帮助类
	 * @param targetProject 当前的目标工程
	 * @return true，检测正常；false，检测不正常，不能打开
	 */
	public boolean check(ProjectHelper sourceHelper, Project targetProject) {
		// Each test short-circuits, so later tests and their messages run only when earlier ones
		// pass, and at most one failure line is appended per call.
		Project sourceProject = sourceHelper.getProject();

		if (!checkCostQuota(sourceProject, targetProject)) {
			return false;
		}
		if (!checkVersion(sourceHelper)) {
			return false;
		}
		if (!checkCalcType(sourceProject, targetProject)) {
			return false;
		}

		return true;
	}

	/**
	 * 检测费用定额
	 * @param sourceProject 待合并的工程
	 * @param targetProject 当前工程
	 * @return true，检测正常；false，检测不正常，不能打开
	 */
	private boolean checkCostQuota(Project sourceProject, Project targetProject) {
		// A null project on either side fails without appending any message.
		if (sourceProject == null || targetProject == null) {
			return false;
		}

		boolean result = CostQuotaUtil.canPaste(sourceProject, targetProject);
		if (!result) {
			messageText.append("当前所选的待合并工程的【费用定额】与当前工程不一致，打开失败。\n");
		}

		return result;
	}

	/**检测版本*/
	private boolean checkVersion(ProjectHelper sourceHelper) {
		// A missing version and an unsupported version fail with different messages.
		String version = sourceHelper.getProjectFileVersion();

		if (version == null) {
			messageText.append("无法读取当前所选的待合并工程的版本信息，打开失败。\n");
			return false;
		}
		if (!ProjectFileConstant.isSupportFileVer(version)) {
			messageText.append("当前所选的待合并工程的版本高于当前软件的版本，请升级软件。\n");
			return false;
		}

		return true;
	}

	/**
	 * 检测计价方式
	 * @param sourceProject 待合并的工程
	 * @param targetProject 当前工程
	 * @return 检测结果
	 */
	private boolean checkCalcType(Project sourceProject, Project targetProject) {
		// A null target value makes equals return false, so it is reported as a mismatch; only a
		// null source value gets the unreadable message.
		String sourceType = getSurveyItemValue(sourceProject, "计价方式");
		String targetType = getSurveyItemValue(targetProject, "计价方式");

		if (sourceType == null) {
			messageText.append("无法读取当前所选的待合并工程的【计价方式】，打开失败。\n");
			return false;
		}
		if (!sourceType.equals(targetType)) {
			messageText.append("当前所选的待合并工程的【计价方式】与当前工程不一致，打开失败。\n");
			return false;
		}

		return true;
	}

	/**
	 * 切换数据和文件
	 * @param sourceHelper 待合并工程工程帮助类
	 * @param targetProject 当前目标工程
	 * @return  true，切换成功；false，切换失败；
	 */
	public boolean convert(ProjectHelper sourceHelper, Project targetProject) {
		// The material library is converted before the policy files. An exception in either step
		// appends its message and returns false, and nothing here undoes a material change already
		// made to the source project.
		Project sourceProject = sourceHelper.getProject();

		boolean isDBConvert;
		try {
			isDBConvert = convertMateDB(sourceProject, targetProject);
		} catch (Exception e) {
			messageText.append("当前所选的待合并工程的【材料库】切换失败。\n");
			e.printStackTrace();
			return false;
		}

		boolean isFileConvert;
		try {
			isFileConvert = convertPolicyFiles(sourceProject, targetProject);
		} catch (Exception e) {
			messageText.append("当前所选的待合并工程的【政策文件】切换失败。\n");
			e.printStackTrace();
			return false;
		}

		String filePath = getFilePath(sourceHelper);
		messageText.append("当前打开的待合并工程为【" + filePath + "】：\n");
		
		// For example, if both were switched the text is 【材料库】及【政策文件】; if only policies were
		// switched it is 【政策文件】. If neither was switched, only the file path line is appended.
		StringBuffer temp = new StringBuffer();
		if (isDBConvert) {
			temp.append("【材料库】");
		}
		if (isFileConvert) {
			temp.append(temp.length()>0 ? "及【政策文件】" : "【政策文件】");
		}

		if (temp.length() > 0) {
			StringBuffer message = new StringBuffer(SEPARATOR);
			message.append("待合并工程的");
			message.append(temp.toString());
			message.append("与当前工程不一致，自动切换待合并工程的");
			message.append(temp.toString() + "。\n");
			messageText.append(message.toString());
		}

		return true;
	}

	/**
	 * 材料库互相切换。
	 * @param sourceProject 待合并的工程
	 * @param targetProject 当前工程
	 * @return true，已切换；false，材料库相同，无需切换；
	 */
	private boolean convertMateDB(Project sourceProject, Project targetProject) {
		String sourceMateDB = getSurveyItemValue(sourceProject, "材料库");
		String targetMateDB = getSurveyItemValue(targetProject, "材料库");

		if (sourceMateDB == null) {
			// A source with no material library item is treated as having the XMMATERIAL library;
			// a null target value still counts as different.
			sourceMateDB = MateDest.MateDB.XMMATERIAL.getName();
		}

		if (!sourceMateDB.equals(targetMateDB)) {
			//当前材料库和要转换的材料库不相同
			MaterialChangeUtil.changeRelatedValues(sourceProject, targetMateDB, sourceProject.getSurvey());
			MaterialChangeUtil.changeMaterialDB(sourceProject, sourceMateDB, targetMateDB);
			return true;
		}
		return false;
	}

	/**
	 * 切换待合并工程的政策文件
	 * @param sourceProject 待合并的工程
	 * @param targetProject 当前工程
	 * @return true，已切换；false，没有需要切换的政策文件；
	 */
	private boolean convertPolicyFiles(Project sourceProject, Project targetProject) {
		PolicyExecutor sourceExecutor = sourceProject.getExecutor();
		PolicyExecutor targetExecutor = targetProject.getExecutor();
		List<PolicyFile> sourceFiles = sourceExecutor.getLastPolicyFiles();
		List<PolicyFile> targetFiles = targetExecutor.getLastPolicyFiles();

		// When the cost quota areas differ, every target file is applied. getCostQuotaArea on the
		// source must not be null here.
		List<PolicyFile> differFiles = targetFiles;
		if (sourceProject.getCostQuotaArea().equals(targetProject.getCostQuotaArea())) {
			//两个工程的费用定额地区相同时，只切换存在差异的政策文件
			differFiles = getDifferFiles(sourceFiles, targetFiles);
		}

		// Both lists are resolved by name through the factory of the target's cost quota. If no
		// factory exists, both come back null and nothing is applied.
		List<PolicyFile> intactTargetFiles = getIntactFiles(targetProject.getCostQuotaName(), targetFiles);
		List<PolicyFile> intactDifferFiles = getIntactFiles(targetProject.getCostQuotaName(), differFiles);

		// execute receives the full resolved target set together with the subset to apply to the
		// source project.
		if (intactDifferFiles != null && !intactDifferFiles.isEmpty()) {
			sourceExecutor.execute(sourceProject, intactTargetFiles, intactDifferFiles);
			return true;
		}
		return false;
	}

	/**
	 * Returns the name-based symmetric difference of the two lists. For example, source {A,B} and
	 * target {B,C} give [A,C]. If only one list has entries, that same list instance is returned;
	 * if both are empty, a new empty list is returned.
	 */
	private List<PolicyFile> getDifferFiles(List<PolicyFile> sourceFiles, List<PolicyFile> targetFiles) {
		List<PolicyFile> differFiles = new ArrayList<PolicyFile>();
		if (!isEmpty(sourceFiles) && !isEmpty(targetFiles)) {
			List<PolicyFile> sourceDifferFiles = findDifferFiles(sourceFiles, targetFiles);
			if (!isEmpty(sourceDifferFiles)) {
				differFiles.addAll(sourceDifferFiles);
			}
			List<PolicyFile> targetDifferFiles = findDifferFiles(targetFiles, sourceFiles);
			if (!isEmpty(targetDifferFiles)) {
				differFiles.addAll(targetDifferFiles);
			}
		} else if (!isEmpty(sourceFiles)) {
			differFiles = sourceFiles;
		} else if (!isEmpty(targetFiles)) {
			differFiles = targetFiles;
		}
		return differFiles;
	}

	/**
	 * 在 first中找到相比second，不同的文件
	 * @param firstFiles 文件组一
	 * @param secondFiles 文件组二
	 * @return 不同文件集合
	 */
	private List<PolicyFile> findDifferFiles(List<PolicyFile> firstFiles, List<PolicyFile> secondFiles) {
		// Compares every pair by name, and each unmatched entry in firstFiles is added, including
		// duplicates.
		List<PolicyFile> differFiles = new ArrayList<PolicyFile>();
		for (PolicyFile firstFile : firstFiles) {
			boolean isFind = false;
			for (PolicyFile secondFile : secondFiles) {
				if (secondFile.getName().equals(firstFile.getName())) {
					isFind = true;
					break;
				}
			}
			if (!isFind) {
				differFiles.add(firstFile);
			}
		}
		return differFiles;
	}

	/**
	 * Returns null when there is no factory or the input is empty. Otherwise it returns a new list
	 * of the factory's own policy objects, dropping names the factory does not know, so the result
	 * can be empty.
	 */
	private List<PolicyFile> getIntactFiles(String name, List<PolicyFile> files) {
		PolicySourceFactory factory = PolicySourceFactory.get(name);
		if (factory == null) {
			return null;
		}

		if (!isEmpty(files)) {
			List<PolicyFile> intactFiles = new ArrayList<PolicyFile>();
			for (PolicyFile file : files) {
				PolicyFile intactFile = factory.getPolicyByName(file.getName());
				if (intactFile != null) {
					intactFiles.add(intactFile);
				}
			}
			return intactFiles;
		}

		return null;
	}

	private boolean isEmpty(List<?> list) {
		if (list == null || list.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 根据调查项目名称，获取该调查项目的值
	 * @param project 工程
	 * @param itemName 调查项目名称
	 * @return 调查项目值
	 */
	private String getSurveyItemValue(Project project, String itemName) {
		// A null project, survey or item at any level yields null rather than throwing.
		if (project != null) {
			Survey survey = project.getSurvey();
			if (survey != null) {
				SurveyItem surveyItem = survey.getItemByName(itemName);
				if (surveyItem != null) {
					return surveyItem.getValue();
				}
			}
		}
		return null;
	}

	public void setMessageText(Text messageText) {
		this.messageText = messageText;
	}
}
