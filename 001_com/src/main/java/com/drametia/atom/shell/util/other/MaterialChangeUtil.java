/*
 * Switches a project's material library. The new library key is stored in the project parameters
 * and the display name in the survey item, then the material destination is re-registered. The
 * project's material list then gets its codes refilled, starting from the destination that was
 * current before the switch. changeMaterialSurveyItem does this interactively, with optional
 * confirmation and a progress dialog. The two-argument changeMaterialDB does the same silently.
 * The three-argument changeMaterialDB only refills codes from a named old library. In both full
 * paths the earlier destination is captured before changeRelatedValues runs.
 */
package com.drametia.atom.shell.util.other;

import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class MaterialChangeUtil {

	/**
	 * 切换材料库
	 * <p>
	 * 当用户执行切换操作时，系统会更新项目范围内的材料表；材料表内需要根据新的材料库
	 * 刷新材料属性（包括码值）
	 * 
	 * @param project 当前项目
	 * @param newMateDBName 新的材料库名称
	 */
	
	public static void changeMaterialSurveyItem(Project project, String newMateDBName) {
		// Defaults to asking the user before switching.
		changeMaterialSurveyItem(project, newMateDBName, true);
	}
	
	
	/**
	 * 切换材料库
	 * <p>
	 * 当用户执行切换操作时，系统会更新项目范围内的材料表；材料表内需要根据新的材料库
	 * 刷新材料属性（包括码值）
	 * 
	 * @param project 当前项目
	 * @param newMateDBName 新的材料库名称
	 * @param needsConfirm 是否需要用户确认
	 */
	public static void changeMaterialSurveyItem(Project project, String newMateDBName, boolean needsConfirm) {
		// A null project or an empty name is a silent no-op.
		if (project == null || StringUtil.isStringEmptyOrNull(newMateDBName)) {
			return;
		}
		
		Survey survey = project.getSurvey();
		String oldMateDBName = getMateialDBName(survey);
		
		// The new name is trimmed only for this comparison and the dialog text; the untrimmed name
		// is what changeRelatedValues stores.
		if (oldMateDBName.equals(newMateDBName.trim())) {
			return;
		}
		
		if (needsConfirm) {
			boolean result = DialogAssistant.openConfirm(
					String.format("确定要将工程使用的材料库\n从【%s】切换到【%s】", oldMateDBName, newMateDBName.trim()));
			if (!result) {
				return;
			}
		}
		
		// Taken before changeRelatedValues rewrites materialSourceKey and re-registers
		// destinations, so fillMateCodes can map codes from the previous library.
		final MateDest destBefore = MateDestUtil.current('A');
		
		changeRelatedValues(project, newMateDBName, survey);
		
		final MaterialList materialList = project.getMaterialList();
		try {
			ProgressDialog dialog = new ProgressDialog(null, "切换材料库");
			// Errors from the refill are only printed; the parameter and survey changes already
			// made above are not undone.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					JobProgress progress = new JobProgress(monitor);
					progress.setMessage("正在切换材料库……");
					MateCodeUtil.fillMateCodes(destBefore, materialList, progress);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换材料库
	 * <p>
	 * 当用户执行切换操作时，系统会更新项目范围内的材料表；材料表内需要根据新的材料库
	 * 刷新材料属性（包括码值）
	 * 
	 * @param project 当前项目
	 * @param oldMateDBName 原始材料库名称
	 * @param newMateDBName 新的材料库名称
	 */
	public static void changeMaterialDB(Project project, String oldMateDBName, String newMateDBName) {
		if (project == null || 
				StringUtil.isStringEmptyOrNull(oldMateDBName) || 
				StringUtil.isStringEmptyOrNull(newMateDBName)) {
			return;
		}
		
		String oldMateDBKey = MateDest.MateDB.getKey(oldMateDBName);
		// Rebuilds the old destination from the named library key with 'A'. Project parameters and
		// the survey are left untouched here.
		MateDest mateDestBefore = new MateDest(oldMateDBKey, 'A');
		
		MaterialList materialList = project.getMaterialList();
		MateCodeUtil.fillMateCodes(mateDestBefore, materialList);
	}

	/**
	 * 刷新材料库名称相关内容，不实际操作材料表
	 * @param project 当前项目
	 * @param materialDBName 新的材料库名称
	 * @param survey 工程概况项
	 */
	public static void changeRelatedValues(Project project, String materialDBName, Survey survey) {
		String materialKey = MateDest.MateDB.getKey(materialDBName);
		// The key, not the display name, goes into materialSourceKey, and it is set before
		// regDestFrom reads the project.
		project.getProjectParam().setStringParam("materialSourceKey", materialKey);
		
		MateDestUtil.regDestFrom(project);
		
		// The survey item keeps the display name; if the survey has no library item, only the
		// project parameter changes.
		SurveyItem item = survey.getItemByName("材料库");
		if (item != null) {
			try {
				item.setValue(materialDBName);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取工程材料库名称
	 */
	public static String getMateialDBName(Survey survey) {
		String name = null;
		if (survey != null) {
			SurveyItem item = survey.getItemByName("材料库");
			if (item != null) {
				name = item.getValue();
			}
		}
		// With no recorded name, the result comes from MateDest.MateDB.getKey called with that
		// null or empty value.
		if (StringUtil.isStringEmptyOrNull(name)) {
			name = MateDest.MateDB.getKey(name);
		}

		return name;
	}

	/**
	 * 切换材料库，更新材料表
	 * @param project 当前项目
	 * @param newMateDBName 新的材料库名称
	 */
	public static void changeMaterialDB(Project project, String newMateDBName) {
		if (project == null || StringUtil.isStringEmptyOrNull(newMateDBName)) {
			return;
		}
		
		Survey survey = project.getSurvey();
		String oldMateDBName = getMateialDBName(survey);
		
		if (oldMateDBName.equals(newMateDBName.trim())) {
			return;
		}
		
		// Same sequence as changeMaterialSurveyItem but without confirmation or a progress dialog,
		// so the refill runs on the calling thread.
		MateDest destBefore = MateDestUtil.current('A');
		
		changeRelatedValues(project, newMateDBName, survey);
		
		MaterialList materialList = project.getMaterialList();
		MateCodeUtil.fillMateCodes(destBefore, materialList);
	}

}
