/*
 * Lets the user pick an existing project file as the basis for a new project. It only accepts the
 * file when the cost quota recorded in the file's header survey passes the 2017 check. The
 * anonymous file selector's afterSelectFile callback drives everything: it checks that the file
 * exists and is not locked, then reads the project name and cost quota from the header. It then
 * sets the page's completion flag and selProjectName together. The wizard reads the chosen path
 * and project name back through getValue and getSelProjectName.
 */
package com.drametia.mole.molemanager.createproject;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HSelectFileComposite;
import com.drametia.mole.molemanager.util.PSFileExtensionUtil;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * <B>Class</B> SelectBaseFilePage
 * <p>
 * 说明：选择项目基础数据
 */
public class SelectBaseFilePage extends WizardPage {
	
	public static final String KEY = "SELECT_BASE";
	private HSelectFileComposite sfcBasePrj;
	/**
	 * Holds the project name of the last accepted file, and is reset to "" whenever a selection is
	 * rejected, so it is only meaningful while the page is complete.
	 */
	private String selProjectName = ""; //选择的工程名称
	
	public SelectBaseFilePage() {
		super(KEY);
		this.setTitle("选择工程");
		this.setDescription("选择合同价工程或者上一期进度结算工程");
		// The page starts incomplete, so the wizard cannot advance until afterSelectFile accepts a
		// file.
		this.setPageComplete(false);
	}
	
	@Override
	public void createControl(Composite parent) {
		// The two filter arrays are paired by index, so each extension filter lines up with the
		// display name at the same position.
		sfcBasePrj = new HSelectFileComposite(parent, "文件路径", "请选择一个工程文件……", new String[]{PSFileExtensionUtil.MQD_EXTENSION_FILTER , FileExtension.getFileFilter() }, new String[]{ PSFileExtensionUtil.MQD_EXTENSION_FILTER_NAME, FileExtension.getFileFilterName()}){
			@Override
			public boolean afterSelectFile(String path) {
				boolean accept = false;
				// Completion is cleared first so that every early return below leaves the page
				// incomplete.
				SelectBaseFilePage.this.setPageComplete(false);
				//确认文件存在
				boolean fileExist = FileUtil.fileExist(path);
				// A path that does not exist is rejected without any message.
				if(!fileExist){
					return accept;
				}
				//确认文件没有被锁定
				if(FileUtil.isFileLock(path)){
					DialogAssistant.openInfomation("文件被锁定，请选择其他文件创建!");
					return accept;
				}
				JSONObject prjInfo = SelectBaseFilePage.this.getSelectProjectInfo(path);
				accept = SelectBaseFilePage.this.accept(prjInfo);
				SelectBaseFilePage.this.setPageComplete(accept);
				if(accept){
					SelectBaseFilePage.this.selProjectName = prjInfo.getString("工程名称");
				}else{
					SelectBaseFilePage.this.selProjectName = "";
					DialogAssistant.openInfomation("结算版目前只支持17取费工程，请重新选择工程文件。");
				}
				return accept;
			}
		};
		setControl(sfcBasePrj);
		// This needs the page to already belong to a CreateProjectWizard, because initProjectPath
		// reaches the wizard through getWizard.
		initProjectPath();
	}
	
	/**
	 * Passes the survey's cost quota name, which is null if the header could not be read, to the
	 * year check with 2017 as the threshold.
	 */
	private boolean accept(JSONObject prjInfo){
		String cqName = prjInfo.getString("费用定额");
		return CostQuotaUtil.isAfterCostQuotaYear(cqName, 2017);
	}
	
	/**
	 * 获得选择的文件路径
	 * @return
	 */
	public String getValue() {
		return sfcBasePrj.getValue();
	}
	
	/**
	 * 获得选择项目的名称
	 * @return
	 */
	public String getSelProjectName(){
		return this.selProjectName;
	}

	/**
	 * Reads the header survey from the file and copies the two survey values into a JSON object.
	 * On IOException the trace is printed and the object is returned with whatever keys were
	 * stored before the failure.
	 */
	protected JSONObject getSelectProjectInfo(String path){
		JSONObject result = new JSONObject();
		try {
			File file = new File(path);
			Survey survey = ProjectZipUtil.getFileHeaderSurvey(file);
			result.put("工程名称", SurveyUtil.getSurveyItemValue(survey, "工程名称"));
			result.put("费用定额", SurveyUtil.getSurveyItemValue(survey, "费用定额"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public CreateProjectWizard getWizard() {
		return (CreateProjectWizard)super.getWizard();
	}
	
	/**
	 * 如果向导中已有工程路径，则赋值给文件选择框
	 */
	private void initProjectPath(){
		// An empty path from the wizard leaves the selector blank, and the page stays incomplete.
		String projectPath = getWizard().getProjectPath();
		if(StringUtil.isEmpty(projectPath)){
			return;
		}
		this.sfcBasePrj.setValue(projectPath);
	}
}
