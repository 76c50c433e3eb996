/*
 * Imports a bid XML file, in one of two formats, into a newly created project. Each public entry
 * point checks the dialog's input and builds a ProjectDataModel. It then has the dialog create the
 * project and packs the chosen options into an ImportParmModel. The private worker registers a
 * ProjectHelper with the shared ProjectHelperManager, initialises the Project and runs the
 * converter. On success it applies bid handling, recalculates, saves and closes, then unregisters
 * the helper. Problems reach the user through DialogAssistant messages rather than thrown
 * exceptions.
 */
package com.drametia.mole.molemanager.filemanage.util;

import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.cxxml.CXXmlFileAssistant;
import com.drametia.mole.molemanager.filemanage.importproject.composite.ImportCXXMLComposite;
import com.drametia.mole.molemanager.filemanage.importproject.composite.ImportParmModel;
import com.drametia.mole.molemanager.filemanage.importproject.composite.ImportXMLComposite;
import com.drametia.mole.molemanager.util.FileMgrOperateSingle;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.projectoperate.BidingHandler;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.IOException;

public class ImportProjectXMLUtil {
	
	/**
	 * 新增项目. 
	 * @param importComposite  导入界面
	 * @param dealBiding  是否处理招投标
	 * @return 返回二元组，左值表示是否执行了导入，右值为ProjectDataModel对象，导入失败为null
	 */
	public static Tuple<Boolean, ProjectDataModel> importXMLToPdm(ImportXMLComposite importComposite, boolean dealBiding) {
		// Starts as (false, null), and every early return hands back this value, meaning no import
		// was attempted.
		Tuple<Boolean, ProjectDataModel> tupe = new Tuple<Boolean, ProjectDataModel>(false, null);

		// 首先检查文件名等输入
		if (!importComposite.checkFileName() || !importComposite.checkFxfee()) {
			return tupe;
		}

		ProjectDataModel pdm = importComposite.fillPdm();

		String jsms = importComposite.getJsms();
		// A null or empty jsms from the dialog leaves whatever value fillPdm put into pdm.
		if (!StringUtil.isStringEmptyOrNull(jsms)) {
			pdm.setJsms(jsms);
		}
		// Captured before createNewProject so it can be put back afterwards, overriding any value
		// that call leaves on pdm.
		String mateDBName = pdm.getMateDBName();
		
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		// A non-empty message describes what is incomplete; it is shown and the method stops
		// before any project is created.
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return tupe;
		}

		// 非17规范导出的文件配合17费用定额导入时，询问是否继续
		String wjmc = importComposite.getWjmc();
		String version = importComposite.getVersion();
		if (BidUtil.con17XMLAndCostQuota(wjmc, version, pdm.getRuleFileName())) {
			int result = DialogAssistant.openQuestion("招投标文件不是根据17规范导出，使用17费用定额导入后会出现单位工程类别无法匹配，是否继续导入？");

			// Any answer other than index 0 cancels the import.
			if (result != 0) {
				return tupe;
			}
		}

		if (!importComposite.createNewProject(pdm)) {
			return tupe;
		}

		pdm.setMateDBName(mateDBName);

		ImportParmModel importParmModel = new ImportParmModel();
		importParmModel.setAutoListingCode(importComposite.isAutoListingCode());
		importParmModel.setDealBiding(dealBiding);
		importParmModel.setImportCtrl(importComposite.isImportCtrlPrice());
		importParmModel.setVersion(importComposite.getVersion());
		importParmModel.setWjmc(importComposite.getWjmc());
		importParmModel.setFilePath(importComposite.getFilePath());
		importParmModel.setApplyQuota(importComposite.isApplyQuota());
		// Unlike the CX path, the version, wjmc, apply-quota flag and bzlb are passed on so the
		// worker can configure the converter's XML type and quota handling.
		importParmModel.setBzlb(importComposite.getFileBZLB());
		
		if (!importXMLFile(pdm, importParmModel)) {
			pdm = null;
		} else {
			// After a successful import, the cost mode of pdm (unit-level or part-level) is stored
			// as the global XML default cost type.
			GlobalParamsUtils.saveXMLDefCostType(pdm.isUnitCost().booleanValue() ? "单位工程取费" : "分部工程取费");
		}
		
		// Left is true once the import was attempted, even if it failed; right is then null, so
		// callers tell success from failure by right.
		tupe.setLeft(true);
		tupe.setRight(pdm);
		
		return tupe;
	}
	
	public static Tuple<Boolean, ProjectDataModel> importCXXMLToPdm(ImportCXXMLComposite importComposite, boolean dealBiding) {
		Tuple<Boolean, ProjectDataModel> tupe = new Tuple<Boolean, ProjectDataModel>(false, null);

		// 首先检查文件名等输入
		if (!importComposite.checkFileName() || !importComposite.checkFxfee()) {
			return tupe;
		}

		ProjectDataModel pdm = importComposite.fillPdm();

		String mateDBName = pdm.getMateDBName();
		
		String msg = importComposite.checkPrjInfoIntegrality(pdm);
		if (msg.length() > 0) {
			DialogAssistant.openInfomation(msg);
			return tupe;
		}

		if (!importComposite.createNewProject(pdm)) {
			return tupe;
		}

		pdm.setMateDBName(mateDBName);

		// The CX format carries only these four options; version, wjmc, bzlb and apply-quota stay
		// unset.
		ImportParmModel importParmModel = new ImportParmModel();
		importParmModel.setAutoListingCode(importComposite.isAutoListingCode());
		importParmModel.setDealBiding(dealBiding);
		importParmModel.setImportCtrl(importComposite.isImportCtrlPrice());
		importParmModel.setFilePath(importComposite.getFilePath());
		
		if (!importCXXMLFile(pdm, importParmModel)) {
			pdm = null;
		}
		
		tupe.setLeft(true);
		tupe.setRight(pdm);
		
		return tupe;
	}
	
	private static boolean importCXXMLFile(ProjectDataModel pdm, ImportParmModel importParmModel) {
		boolean result = false;

		// The helper is registered before initProject runs and removed only after save or close,
		// so the manager holds it for the whole conversion.
		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			Project project = createProject(helper);
			
			ConvertConfig config = new ConvertConfig();
			config.setAutoSetSubCode(importParmModel.isAutoListingCode());
			config.setAuotoSave(true);
			config.setCostQuotaName(pdm.getRuleFileName());
			CXXmlFileAssistant assitant = new CXXmlFileAssistant();
			String filePath = importParmModel.getFilePath();
			// The rule file name of pdm is given to the converter as the cost-quota name.
			result = assitant.importXMLFile(filePath, project, config);

			if (result) {
				if (importParmModel.isDealBiding()) {
					BidingHandler.handleBiding(project);
				}
				// 导入完成之后，计算，并保存文件哦
				project.reCalcAllQty();
				// Quantities are recalculated and the project calculated before saving, and saving
				// comes before close.
				project.calc();
				helper.save(false);
				helper.close();
				DialogAssistant.openInfomation(String.format("已成功导入：%s。", filePath));
			} else {
				helper.close();
				// Only the constructor's effect is used; the instance is discarded.
				new FileMgrOperateSingle(true);
				DialogAssistant.openInfomation("XML文件无法识别，无法导入。");
			}

			// 从管理器中删除
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		
		return result;
	}
	
	private static boolean importXMLFile(ProjectDataModel pdm, ImportParmModel importParmModel) {
		boolean result = false;

		ProjectHelper helper = new ProjectHelper(pdm);
		ProjectHelperManager.getInstance().addProjectHelper(helper);
		try {
			Project project = createProject(helper);

			ConvertConfig config = new ConvertConfig();
			config.setApplyQuota(importParmModel.isApplyQuota());
			config.setAutoSetSubCode(importParmModel.isAutoListingCode());
			config.setImportCtrlPrice(importParmModel.isImportCtrl());
			config.setAuotoSave(true);
			String wjmc = importParmModel.getWjmc();
			String version = importParmModel.getVersion();
			// The XML type comes from the same wjmc and version pair that the caller checked
			// against the 17 rule.
			config.setXmlType(XML_TYPE.getXMLType(wjmc, version));
			config.setBzlb(importParmModel.getBzlb());
			
			result = doImportXML(project, config, importParmModel.getFilePath());

			if (result) {
				if (importParmModel.isDealBiding()) {
					new BidingHandler();
					BidingHandler.handleBiding(project);
				}
				// 导入完成之后，计算，并保存文件哦
				project.reCalcAllQty();
				project.calc();
				helper.save(false);
				helper.close();
				DialogAssistant.openInfomation(String.format("已成功导入：%s。", importParmModel.getFilePath()));
			} else {
				helper.close();
				new FileMgrOperateSingle(true);
			}

			// 从管理器中删除
			ProjectHelperManager.getInstance().removeProjectHelper(pdm);
			
		} catch (IOException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		} catch (BusinessException e) {
			DialogAssistant.openInfomation(e.getLocalizedMessage());
		}
		
		return result;
	}

	protected static boolean doImportXML(Project project, ConvertConfig config, String filePath) {
		// Forwards to BidUtil, whose parameters take the project first and filePath before config.
		return BidUtil.importXMLFile(project, filePath, config);
	}
	
	/**
	 * Exceptions from initProject pass straight to the import workers, which show them as dialogs.
	 */
	private static Project createProject(ProjectHelper helper) throws IOException, BusinessException {
		Project project = helper.initProject(false);
		
		return project;
	}
}
