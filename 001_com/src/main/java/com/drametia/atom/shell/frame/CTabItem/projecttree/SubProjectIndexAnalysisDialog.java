/*
 * Shows the given sub projects under their project in a left tree grid and the features of the
 * first sub project's model in a right grid, then writes one XML file for each sub project whose
 * model has features into a folder the user picks. okPressed drives the export: isContinueExport
 * warns about sub projects without features, a directory dialog sets oldPath, getExportFileName
 * builds unique names, isCoverExport asks before overwriting, and export runs exportXml under a
 * progress dialog. The name list and the export loop must skip the same sub projects, because each
 * file name is matched to its sub project by position.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.jjzb.JJZBFeature;
import com.drametia.atom.cost.business.jjzb.JJZBInfo;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.atom.shell.frame.CTabItem.jjzb.JJZBFeatureGridCmp;
import com.drametia.atom.shell.frame.CTabItem.jjzb.JJZBSubPrcGridCmp;
import com.drametia.atom.shell.jjzb.export.JJZBPersistent;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * @description 单项工程指标分析对话框
 *
 */
public class SubProjectIndexAnalysisDialog extends CommonDialog {
    /**
     * Last directory chosen in okPressed; it pre-fills the next directory dialog, and
     * isCoverExport and exportXml both build target files from it, so it must be set before either
     * runs.
     */
    private String oldPath = "";
    private Button btnListing;
    private Button btnQuota;
    private Button btnOpenFolder;
    private Project project;
    private List<SubProject> subPrjs;
    private JJZBSubPrcGridCmp leftGridCmp;
    private JJZBFeatureGridCmp featureGridCmp;
    /**
     * Copied from the listing radio button in export() and passed to calcJJZB; true analyses by
     * listing, false by quota.
     */
    private boolean isListingAnalysis = true;
    /**
     * Taken from the project once; when true, the quota radio is preselected and the listing radio
     * is disabled.
     */
    private boolean isQuotaPricingType = false;

    public SubProjectIndexAnalysisDialog(Shell parentShell, Project project, List<SubProject> subPrjs) {
        super(parentShell);
        this.project = project;
        this.subPrjs = subPrjs;
        this.isQuotaPricingType = project.isQuotaPricingType();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.HORIZONTAL | SWT.LEFT);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The left area must exist before the right one, because createRightArea hands the feature
        // grid to leftGridCmp and initFeatureCmpData selects rows in the left grid.
        createLeftArea(sashForm);
        createRightArea(sashForm);
        sashForm.setWeights(new int[] {43, 57});
        return container;
    }

    private void createLeftArea(Composite parent) {
        leftGridCmp = new JJZBSubPrcGridCmp(parent, SWT.NONE, "subProjectIndexGridScheme.xml");
        leftGridCmp.setSubPrjs(subPrjs);
        List<TreeNode> input = initLeftCmpData();
        leftGridCmp.setInput(input);
        leftGridCmp.getGridTreeViewer().expandAll();
    }

    /**
     * Builds a single root node for the project with one child per sub project; with no sub
     * projects the root is returned without children.
     */
    private List<TreeNode> initLeftCmpData() {
        TreeNode node = new TreeNode(project);
        List<TreeNode> input = new ArrayList<TreeNode>();
        input.add(node);
        if (CollectionUtil.isEmpty(subPrjs))
            return input;

        List<TreeNode> children = new ArrayList<TreeNode>();
        for (SubProject subPrj : subPrjs) {
            TreeNode child = new TreeNode(subPrj);
            children.add(child);
        }
        node.setChildren(children);
        return input;
    }

    private void createRightArea(Composite parent) {
        featureGridCmp = new JJZBFeatureGridCmp(parent, SWT.NONE, "subProjectIndexRightGridScheme.xml");
        featureGridCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
        leftGridCmp.setFeatureGridCmp(featureGridCmp);
        List<JJZBFeature> input = initFeatureCmpData();
        featureGridCmp.setInput(input);
    }

    /**
     * Returns the features of the first sub project's model, or null when there are no sub
     * projects, no model or no features. Row selection relies on the tree being fully expanded:
     * row 0 is the project node and row 1 is the first sub project, so row 1 is selected only when
     * that sub project's features are shown.
     */
    private List<JJZBFeature> initFeatureCmpData() {
        if (CollectionUtil.isEmpty(subPrjs))
            return null;
        JJZBInfo modelJJZB = subPrjs.get(0).getModelJJZB();
        if (modelJJZB == null)
            return null;
        List<JJZBFeature> features = modelJJZB.getFeatures();
        if (CollectionUtil.isEmpty(features)) {
            featureGridCmp.setSubPrj(null);
            leftGridCmp.getGrid().select(0);
            return null;
        }
        leftGridCmp.getGrid().select(1);
        featureGridCmp.setSubPrj(subPrjs.get(0));
        return features;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("导出单项工程指标分析");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(760, 600);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return createCustomButtonBar(parent);
    }

    @Override
    protected Composite createLeftCustomButtonBar(Composite parent) {
        Composite composite = super.createLeftCustomButtonBar(parent);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = (GridLayout) composite.getLayout();
        // Four extra columns: one for each radio button and two for the checkbox, which spans two
        // cells.
        layout.numColumns += 4;
        btnListing = new Button(composite, SWT.RADIO);
        btnListing.setText("按清单分析");
        btnQuota = new Button(composite, SWT.RADIO);
        btnQuota.setText("按定额分析");
        if (isQuotaPricingType) {
            btnQuota.setSelection(true);
            btnListing.setEnabled(false);
        } else
            btnListing.setSelection(true);
        btnOpenFolder = new Button(composite, SWT.CHECK);
        btnOpenFolder.setText("导出后打开导出文件所在目录");
        btnOpenFolder.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));
        btnOpenFolder.setSelection(true);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridData data = new GridData(SWT.END, SWT.CENTER, false, false);
        Button btnExport = createButton(parent, IDialogConstants.OK_ID, "导出", true);
        btnExport.setImage(ShareIcons.getIcons("export.gif"));
        btnExport.setLayoutData(data);

        Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "退出", false);
        btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
        btnCancel.setLayoutData(data);
    }

    @Override
    protected void okPressed() {
        if (!this.isContinueExport()) {
            return;
        }

        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setText("选择导出目录");
        dialog.setMessage("请指定文件夹用于保存指标文件");
        // On the first export oldPath is empty, so the dialog opens at its default location.
        if (!StringUtil.isStringEmptyOrNull(oldPath)) {
            dialog.setFilterPath(oldPath);
        }
        // open() returns null when the user cancels, and the empty check below then ends the
        // export.
        String realPath = dialog.open();
        if (StringUtil.isStringEmptyOrNull(realPath))
            return;
        oldPath = realPath;
        File file = new File(realPath);
        if (!file.exists() || !file.isDirectory()) {
            DialogAssistant.openInfomation("导出目录不存在");
            return;
        }

        // Uses the same skip rule as exportXml (no model, or no features), so the n-th name
        // belongs to the n-th exported sub project.
        List<String> fileNames = new ArrayList<String>();
        for (SubProject subPrj : subPrjs) {
            JJZBInfo modelJJZB = subPrj.getModelJJZB();
            if (modelJJZB == null)
                continue;
            List<JJZBFeature> features = modelJJZB.getFeatures();
            if (CollectionUtil.isEmpty(features))
                continue;
            getExportFileName(fileNames, subPrj.getName(), 0);
        }
        if (!this.isCoverExport(fileNames))
            return;

        this.export(fileNames);
        if (btnOpenFolder.getSelection()) {
            IOSSupportService osService = ServiceFactory.createService(IOSSupportService.class);
            osService.openInExplorer(realPath);
        }
    }

    /**
     * Counts the sub projects whose model is missing or has no features. If every one is missing,
     * or the list is empty (0 == 0), it shows a message and stops; if some are missing, it asks
     * whether to go on. Example: 3 sub projects with 1 missing ask about 1 project and, if
     * confirmed, export the other 2.
     */
    private boolean isContinueExport() {
        int i = 0;
        for (SubProject subPrj : subPrjs) {
            JJZBInfo modelJJZB = subPrj.getModelJJZB();
            List<JJZBFeature> features = modelJJZB == null ? null : modelJJZB.getFeatures();
            if (CollectionUtil.isEmpty(features))
                i++;
        }
        if (i == subPrjs.size()) {
            DialogAssistant.openInfomation("单项工程专业类别均为空，请先设置");
            return false;
        } else if (i > 0) {
            if (DialogAssistant.openQuestion("存在" + i + "个未设置专业类别的单项工程无法导出指标数据，其余工程是否需要继续导出？") != Window.OK)
                return false;
            return true;
        }
        return true;
    }

    private void export(List<String> fileNames) {
        // The radio state is read here, before the runnable starts, so exportXml works from a
        // plain field and does not touch the button.
        isListingAnalysis = (btnListing.getSelection()) ? true : false;
        ProgressDialog proDialog = new ProgressDialog(getShell(), "导出指标文件");
        try {
            proDialog.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("导出中....", IProgressMonitor.UNKNOWN);
                    JobProgress jobProgress = new JobProgress(monitor);
                    exportXml(fileNames, jobProgress);
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            DialogAssistant.openInfomation("导出失败");
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            DialogAssistant.openInfomation("导出失败");
            return;
        }
        Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS, "导出成功", "成功导出");
    }

    /**
     * Collects every target path oldPath/name.xml that already exists; if none exists, it returns
     * true without asking.
     */
    private boolean isCoverExport(List<String> fileNames) {
        StringBuffer sb = new StringBuffer("以下文件已经存在于导出目录中，继续导出将覆盖原文件，是否继续？\n");
        String exitFiles = "";
        for (String fileName : fileNames) {
            File saveFile = new File(oldPath, fileName + ".xml");
            if (saveFile.exists())
                exitFiles += saveFile.getPath() + "\n";
        }
        if (!StringUtil.isStringEmptyOrNull(exitFiles)) {
            sb.append(exitFiles);
            if (DialogAssistant.openQuestion(sb.toString()) != Window.OK)
                return false;
            return true;
        }
        return true;
    }

    /**
     * Appends a name not yet in the list, adding "(n)" with the smallest free n. Example: names A,
     * A, A give A, A(1), A(2); the third call rejects A and A(1), then adds A(2).
     */
    private void getExportFileName(List<String> fileNames, String name, int i) {
        String newName = name;
        if (i > 0)
            newName = name + "(" + i + ")";

        if (!fileNames.contains(newName))
            fileNames.add(newName);
        else {
            i++;
            getExportFileName(fileNames, name, i);
        }
    }

    private void exportXml(List<String> fileNames, JobProgress jobProgress) {
        // One template is reused for every sub project; clearGrpSumInfo at the end of each pass
        // resets its group sums before the next calculation.
        JJZBTemplate jjzbTemplate = new JJZBTemplate(null);
        JJZBPersistent persistent = new JJZBPersistent();
        IOException failure = null;
        int i = 0;
        for (SubProject subPrj : subPrjs) {
            JJZBInfo modelJJZB = subPrj.getModelJJZB();
            if (modelJJZB == null)
                continue;

            List<JJZBFeature> features = modelJJZB.getFeatures();
            if (CollectionUtil.isEmpty(features))
                continue;

            // 文件名称
            String fileName = fileNames.get(i);
            // i counts only the exported sub projects, so it indexes fileNames and reports
            // progress in step with the name list.
            jobProgress.updateProgress(i);
            i++;
            jjzbTemplate.setTemplateInfo(modelJJZB.getId(), modelJJZB.getName());
            jjzbTemplate.readGrpInfo();

            jjzbTemplate.setFeatures(features);
            jjzbTemplate.setCostItems(CollectionUtil.createList(new CostItem[] {subPrj}));

            jjzbTemplate.setArea(modelJJZB.getArea());
            jjzbTemplate.calcJJZB(isListingAnalysis, false);

            File saveFile = new File(oldPath, fileName + ".xml");
            try {
                // A failure on one file is printed, and the loop goes on with the rest. The first
                // failure is thrown after the loop, so the export is reported as failed.
                persistent.export(jjzbTemplate, saveFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                if (failure == null)
                    failure = e;
            }
            jjzbTemplate.clearGrpSumInfo();
        }
        if (failure != null)
            throw new RuntimeException(failure);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // XOR flips the minimize bit: it is removed when the given style has it and added when it
        // does not.
        super.setShellStyle(newShellStyle ^ SWT.MIN);
    }
}
