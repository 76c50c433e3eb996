/*
 * A read-only dialog that shows one fixed policy notice from a folder under the cost-quota path.
 * After the base contents are built, it reads a ".pol" XML file through XStream (with a date
 * converter) to fill the number, publish-date and execution-date labels. It then loads a matching
 * ".htm" file with the same base name into an embedded Browser. The only button closes the dialog.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.policy.DateConveter;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.support.tools.FileUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * @title: SimpleViewPolicyDialog
 * @description: 查看政策文件
 */
public class SimpleViewPolicyDialog extends CommonDialog {

    /**
     * The base name shared by the policy data file and the help page.
     */
    private static String FILE_NAME = "厦建价[2021]11号";  //政策文件名
    private static String POLICY_EXT = ".pol";  //发布政策文件扩展名
    private static String HELP_FILE_EXT = ".htm";  //政策帮助文件扩展名

    private Label nameLabel;
    private Label publishLabel;
    private Label execLabel;
    private Browser browser;

    public SimpleViewPolicyDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // One column holds the summary group above the browser.
        GridLayout gl_container = new GridLayout(1, false);
        container.setLayout(gl_container);

        // 文件概要布局
        Group groupTextSummary = new Group(container, SWT.NONE);
        groupTextSummary.setText("文件摘要");
        groupTextSummary.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Two columns, so each title label sits beside its value label.
        GridLayout gl_group = new GridLayout(2, false);
        gl_group.horizontalSpacing = 15;
        groupTextSummary.setLayout(gl_group);

        Label numberTitleLabel = new Label(groupTextSummary, SWT.NONE);
        numberTitleLabel.setBounds(0, 0, 54, 12);
        numberTitleLabel.setText("政策文号");

        // 政策文号   发布日期   执行日期
        nameLabel = new Label(groupTextSummary, SWT.NONE);
        nameLabel.setText("");
        nameLabel.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        Label publishTitleLabel = new Label(groupTextSummary, SWT.NONE);
        publishTitleLabel.setText("发布日期");

        publishLabel = new Label(groupTextSummary, SWT.NONE);
        // This text stays visible if the policy file is missing or cannot be read.
        publishLabel.setText("New Label");

        Label execTitleLabel = new Label(groupTextSummary, SWT.NONE);
        execTitleLabel.setText("执行日期");

        execLabel = new Label(groupTextSummary, SWT.NONE);
        execLabel.setText("");
        execLabel.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));


        // 文档浏览
        browser = new Browser(container, SWT.BORDER);
        // grab vertical lets the browser take the height left below the summary.
        browser.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        return container;
    }


    @Override
    protected Control createContents(Composite parent) {
        // The widgets exist only after super.createContents has run createDialogArea, so filling
        // has to come afterwards.
        Control composite = super.createContents(parent);

        //填充文件摘要和网页的内容
        fillDataByPolicy();

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The close button uses OK_ID, so pressing it ends the dialog through the normal OK path.
        createButton(parent, IDialogConstants.OK_ID, "关闭(&C)", true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
    }


    /**
     * 根据政策配置文件来填充文件摘要字段  和  网页
     */
    private void fillDataByPolicy() {
        String folder = SystemPathInfo.getCostQuatoFilePath();
        // Both files are looked up in the same sub-folder; only the extension differs.
        File file = FileUtil.build(folder, "限价政策",
                FILE_NAME + POLICY_EXT);
        // If the data file is absent, the labels keep their initial text.
        if (file.exists()) {
            PolicyFile policyFile = readPolicyFromFile(file);
            if (policyFile != null) {
                nameLabel.setText(policyFile.getName());
                publishLabel.setText(policyFile.getPublishStr());
                execLabel.setText(policyFile.getExecStr());
            }
        }
        File path = FileUtil.build(folder, "限价政策",
                FILE_NAME + HELP_FILE_EXT);
        if (!path.exists()) {
            // Without the help page, the browser shows an empty page instead of keeping older
            // content.
            browser.setUrl("about:blank");
        } else {
            // The local file path becomes a file URL for the browser.
            browser.setUrl("file://" + path.getPath());
        }
        
    }

    private PolicyFile readPolicyFromFile(File file) {
        PolicyFile policyFile = null;
        try {
            XStream xs = PersistentUtil.getXStream();
            // The converter is registered before loading, so date fields in the XML can be read
            // into PolicyFile.
            xs.registerConverter(new DateConveter());
            policyFile = (PolicyFile) PersistentUtil.loadFromXML(xs, file);
        } catch (IOException e) {
            // A read failure is only printed, and null is returned; fillDataByPolicy then leaves
            // the labels unchanged.
            e.printStackTrace();
        }
        return policyFile;
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("终止最低控制线标准通知");
    }

    @Override
    protected Point getInitialSize() {
        // Width and height in pixels, leaving room for the summary and the page view.
        return new Point(750, 600);
    }
}
