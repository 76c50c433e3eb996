/*
 * Three-page JFace wizard for the performance filing export: project features, listing features,
 * then material statistics types. Finish is enabled only by the canFinish flag, which other code
 * sets through setCanFinish, and not by the pages' own completion state. On finish, a multi-select
 * dialog with both options preselected picks XML export and/or indicator Excel export. Each export
 * builds a new ConvertConfig from loadConfig, which also carries the unit given to setJkzhUnit.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.hyamke.mole.zbfx.action.ZBFXAction;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.basic.ui.dilaog.MultiSelectOptionDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.FileDialog;

public class YJBAWizard extends Wizard {
    /**
     * Kept as a field because exportXML hands the actual writing to this page.
     */
    private SetProjectFeaturePage prjPage;
    /**
     * Starts false, so Finish stays disabled until setCanFinish(true) is called.
     */
    private boolean canFinish = false;
    private String jkzhUnit;

    public boolean isCanFinish() {
        return canFinish;
    }

    public void setCanFinish(boolean canFinish) {
        this.canFinish = canFinish;
    }

    public boolean isHelpAvailable() {
        return true;
    }


    public YJBAWizard() {
        super();
        setWindowTitle("导出业绩备案");
    }

    /**
     * Adds the pages of this wizard.
     */
    public void addPages() {
        prjPage = new SetProjectFeaturePage();
        addPage(prjPage);
        addPage(new SetListingFeaturePage());
        addPage(new SetMateSumTypePage());
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        return super.getNextPage(page);
    }

    /**
     * Replaces JFace's page-based rule with the flag alone.
     */
    public boolean canFinish(){
        return canFinish;
    }
    
    /**
     * Performs any actions appropriate in response to the user having
     * pressed the Finish button, or refuse if finishing now is not permitted.
     */
    public boolean performFinish() {
        //需要选择导出的形式
        List<String> expOpt = new ArrayList<>();
        expOpt.add("导出业绩备案XML");
        expOpt.add("导出指标Excel");

        MultiSelectOptionDialog dialog = new MultiSelectOptionDialog(getShell(),"选择导出形式","",expOpt);
        // Both formats start checked; the user unchecks what is not wanted.
        dialog.setSelected(expOpt);
        boolean xmlExported = false;
        boolean excelExported = false;
        if(dialog.open() == Dialog.OK){
            if(dialog.getSelected().contains("导出业绩备案XML")){
                xmlExported = exportXML();
            }

            if(dialog.getSelected().contains("导出指标Excel")){
                //导出指标
                ZBFXAction zbfxAction = new ZBFXAction(loadConfig());
                excelExported = zbfxAction.runAction();
            }
        }

        // Returns true only when both exports ran and succeeded. Unchecking one format,
        // cancelling, or any failed export returns false, and JFace then keeps the wizard open.
        if(xmlExported && excelExported){
            return true;
        }else {
            return false;
        }
    }

    private boolean exportXML(){
        //设置对话框，获取文件名
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        // The suggested file name is built from the survey's project-name item; a name X gives
        // "X（业绩备案）.xml".
        String prjName = SurveyUtil.getSurveyItemValue(project.getSurvey(),"工程名称");
        FileDialog saveDialog = FileDialogCreator.getSaveDialog(ShellUtils.getActiveShell(),
                prjName + "（业绩备案）.xml",null);
        FileDialogCreator.setFilter(saveDialog,new String[] {"*.xml"},
                new String[] {"福建省业绩备案文件（*.xml）"});

        String outputPath = saveDialog.open();
        // A null path means the save dialog was cancelled; nothing is written and false is
        // returned.
        if(outputPath != null && prjPage != null){
            if(prjPage.doExptFeature2Local(outputPath,loadConfig())){
                DialogAssistant.openInfomation("业绩备案导出成功。");
                return true;
            }else
                return false;
        }
        return false;
    }

    private ConvertConfig loadConfig(){
        // A new config is built on every call, so the XML and Excel exports get separate but
        // identical settings.
        ConvertConfig config = new ConvertConfig();
        config.setExportJGEquip(true);
        config.setExportQuota(true);
        config.setWithQuotaCode(true);
        config.setExportStandarFeeName(true);

        config.setExportFBJ(false);

        config.setExportZYPrice(true);
        config.setExportZYQty(true);
        config.setExportNameWithTag(false);
        config.setExportSBF(false);

        //导出，默认导出清单控制表的方式
        config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
        config.setExportListing(false);
        config.setAutoSetSubCode(true);    //自动在设置子细目

        //当前业绩备案选用版本
        config.setXmlType(XML_TYPE.XML2017_v2_0);

        //使用页面设置的单位
        config.setZkzfUnit(jkzhUnit);

        return config;
    }

    public void setJkzhUnit(String jkzhUnit) {
        this.jkzhUnit = jkzhUnit;
    }
}
