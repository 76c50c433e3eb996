/*
 * Exports a 业绩备案 XML file for the current project. exportRecordFeature checks canExport, builds a
 * fixed ConvertConfig and asks for a target path only when none is given. exportSpecYJBZ then runs
 * three progress steps: export bid data to a temporary XML, read that into a JSONArray of
 * indicator summaries using rule/ZBRULE.xml and the 基坑支护 unit, and write the final file with that
 * JSON added under "GCZJWJ". Errors are collected as text in a StringBuffer, where empty means
 * success, and the temporary file is deleted in finally.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.shell.util.ztb.ZTBCheckUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.dialog.BidConvertConfigHelper;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.projectoperate.ProjectCtrlUtils;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.project.persistent.ZBSystemPersist;
import com.drametia.mole.zbfx.basic.util.ProjectXMLUtil;
import com.drametia.mole.zbfx.manager.xml.XMLManager;
import com.drametia.mole.zbfx.util.GCTZTransfer;
import com.drametia.mole.zbfx.util.SummaryManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class SetProjectFeatureComposite extends GCTZFeatureComposite {

	public SetProjectFeatureComposite(Composite parent, Project project) {
		super(parent, project);
	}
	
	@Override
	public YJBAProjectTreeComposite createTreeCom(Project project) {
		return new ExportYJBAProjectTreeComposite(this.sashMain, this, project);
	}
	
	/**
	 * Fixed settings: 2017 v2.0 XML type, no automatic sub-codes, and ZY price and quantity
	 * exported; exportFBJ is set afterwards by the caller.
	 */
	private ConvertConfig buildConvertConfig() {
		ConvertConfig config = new ConvertConfig();
		config.setAutoSetSubCode(false);
		config.setXmlType(XML_TYPE.XML2017_v2_0);
		config.setExportZYPrice(true);
		config.setExportZYQty(true);
		return config;
	}
	
	private FileDialog openFileDialog(Project project,ConvertConfig.BidListType bidlisttype) {
		FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SAVE);
		fileDialog.setText("导出业绩备案文件");
		fileDialog.setFilterExtensions(new String[] { "*.xml" });
		fileDialog.setFilterNames(new String[] { "业绩备案文件(*.xml)" });

		// The default name is the project name plus a suffix; setOverwrite(true) makes the SWT
		// dialog ask for confirmation before replacing an existing file.
		fileDialog.setFileName(project.getName() + "（业绩备案）.xml");
		fileDialog.setOverwrite(true);
		return fileDialog;
	}
	
	/**
	 * Returns true only when canExport passes, a path is obtained and the export returns an empty
	 * message; otherwise it returns false, showing a dialog for export errors. zbDataConfig drives
	 * the temporary bid-list export and supplies the 基坑支护 unit, while exptFBJ goes into the final
	 * export config.
	 */
	public boolean exportRecordFeature(String path,ConvertConfig zbDataConfig,boolean exptFBJ) {
		//如果自己支提示信息 直接返回 否,接着往下走
		if(!canExport()) {
			return false;
		}
		ConvertConfig config = buildConvertConfig();
		config.setExportFBJ(exptFBJ);
		FileDialog fileDialog = openFileDialog(project, config.getBidListingType());
		//如果 给定了 交给全的路径 ,那就不弹路径框了 
		path = StringUtil.isStringEmptyOrNull(path) ? fileDialog.open() : path;
		if (StringUtil.isStringEmptyOrNull(path)) {
			return false;
		}
		StringBuffer exportSpecYJBZ = exportSpecYJBZ(config,zbDataConfig, path);//核心 导出
		if (exportSpecYJBZ.length() != 0) {
			DialogAssistant.openInfomation("业绩备案导出失败,"
					+ exportSpecYJBZ.toString());
			return false;
		}
		return true;
	}
	
	/**是否能导出*/
	public boolean canExport() {
		// Checks run in order: null project, then ZTBCheckUtil.passATJGCLCheck, then validate.
		// Only a validate failure shows a message here.
		if(project == null) {
			return false;
		}
		if(!ZTBCheckUtil.passATJGCLCheck(project)) {
			return false;
		}
		if(!validate()) {
			DialogAssistant.openInfomation("各个工程指标模板和各专业工程特征内容为红色字段的不能为空！");
			return false;
		}
		return true;
	}
	/**检测是否有值未填写*/
	public boolean hasEmptyFeature() {
		// Reports missing values when there is no project or when isAllTZXMFill is false.
		if(project == null) {
			return true;
		}else if(!isAllTZXMFill()) {//基础信息没有填
			return true;
		}
		return false;
	}
	private StringBuffer exportSpecYJBZ(ConvertConfig exportConfig,ConvertConfig zbDataConfig, String path) {
		final ProgressDialog dialog = new ProgressDialog(this.getShell(), "导出业绩备案");
		final StringBuffer sbMsg = new StringBuffer();
		ProjectHelper projectHelper = ProjectHelperManager.getInstance().getProjectHelper(project);
		// The temporary file is named from the current milliseconds and placed in the folder of
		// the project's data model path; the finally block removes it.
		final String tempPath = new File(ProjectCtrlUtils.getFolderPath(projectHelper.getCurPrjDataModel().getPath()), System.currentTimeMillis()+".xml").getPath();
		final ZBSystemPersist persist = ZBSystemPersist.getZBSystemPersist();
		if (StringUtil.isStringEmptyOrNull(tempPath)) {
			sbMsg.append("导出业绩备案XML文件失败");
			return sbMsg;
		}

		try {
			final JSONArray jsonArray = new JSONArray();
			// The three runs share tempPath, jsonArray and sbMsg through these final locals.
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在获取工程信息", IProgressMonitor.UNKNOWN);
					try {
						persist.exportBidList(project, zbDataConfig, tempPath);
					} catch (IOException e) {
						e.printStackTrace();
						sbMsg.append("获取工程信息出错");
					}
					monitor.done();
				}
			});
			// Stops before the analysis step, since that step reads tempPath, which the first step
			// should have written.
			if (sbMsg.length() > 0) {
				return sbMsg;
			}
			// 分析工程
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在分析工程信息", IProgressMonitor.UNKNOWN);
					try {
						SummaryManager manager = SummaryManager.getInstance();
						List<Summary> sumList = manager.getSumList("rule/ZBRULE.xml");
						String jkzhUnit = zbDataConfig.getZkzfUnit();
						// The unit goes onto the summary rules before the XML is read. After
						// loadGCTZ it is set again on the JSON, so the array always ends with a
						// 基坑支护 entry carrying it.
						setJKZHUnit(sumList, jkzhUnit);
						jsonArray.addAll(ProjectXMLUtil.readProjectXML(tempPath, sumList));
						GCTZTransfer.loadGCTZ(project, jsonArray, sumList);
						//替换基坑支护单位
						setJKZHUnit(jsonArray, jkzhUnit);
					} catch (Exception e) {
						e.printStackTrace();
						sbMsg.append("分析工程信息出错");
						return;
					}
					monitor.done();
				}
			});
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在导出工程业绩备案", IProgressMonitor.UNKNOWN);
					BidProjectHelper helper = new BidProjectHelper();
					//分格式导出
					BidConvertConfigHelper.fillConvertConfig(exportConfig, SurveyUtil.getSurveyItemValue(project.getSurvey(),"总造价"), project.getName());
					exportConfig.setExptZylb("房屋建筑与装饰工程");
					try {
						helper.exportYJBA(project, path, exportConfig, null);
						XMLManager manager = new XMLManager();
						// The final file is written first, then reopened to add jsonArray under
						// the "GCZJWJ" key.
						manager.addGCTZ2File(path, "GCZJWJ",jsonArray);
					} catch (IOException e) {
						e.printStackTrace();
						sbMsg.append("导出指标EXCEL模板失败，若是覆盖文件，请先关闭被覆盖文件");
					} catch (DocumentException e) {
						e.printStackTrace();
						sbMsg.append("导出指标EXCEL模板失败，若是覆盖文件，请先关闭被覆盖文件");
					}
					monitor.done();
				}
			});

		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			sbMsg.append("导出指标EXCEL模板失败");
			return sbMsg;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			sbMsg.append("导出指标EXCEL模板失败");
			return sbMsg;
		}finally {
			// Runs on every exit from the try, including the early return after the first step.
			FileUtil.deleteFile(tempPath);
		}
		return sbMsg;
	}
	
	/**给整个工程填充基坑支护单位*/
	protected void setJKZHUnit(JSONArray jsonArray,String jkzhUnit) {
		if(jsonArray == null) {
			return ;
		}
		JSONObject jkzh = null;
		for(Object object : jsonArray) {
			if(!(object instanceof JSONObject)) {
				continue;
			}
			JSONObject json = (JSONObject)object;
			if(StringUtil.sameStr("基坑支护", json.getString("name"))) {
				jkzh = json;
				break;
			}
		}
		if(jkzh == null) {//没有基坑支护时新增
			jkzh = new JSONObject();
			jkzh.put("name", "基坑支护");
			jsonArray.add(jkzh);
		}
		jkzh.put("slunit", jkzhUnit == null ? "" : jkzhUnit);
	}
	/**给整个工程填充基坑支护单位*/
	protected void setJKZHUnit(List<Summary> sumList,String unit) {
		Summary summary = null;
		for(Summary sum : sumList) {
			Summary temp = sum.getSumByName("基坑支护");
			if(temp != null) {
				summary = temp;
				break;
			}
			
		}
		if(summary == null) {
			return ;
		}
		List<Summary> items = summary.getItems();
		if(CollectionUtil.isEmpty(items)) {
			return ;
		}
		Summary item = items.get(0);
		if(item instanceof SLSummary) {
			((SLSummary)item).setJldw(unit == null ? "" : unit);
		}
	}
	
	/**刷新特征信息*/
	public void refreshData() {
		// Refreshes the project tree so edited feature values are shown again.
		this.treeComp.getGridTreeViewer().refresh();
	}
}
