/*
 * Shows one policy file at a time from a list, with a summary group giving its number, publish
 * date and execution date, and a browser that renders the file's HTML page. The index passed in
 * picks the first file shown. Previous and Next move the index, refill both the labels and the
 * browser, then enable or disable the buttons for the new position. Close goes through the
 * standard dialog handling.
 */
package com.drametia.atom.shell.project.policy;

import com.drametia.atom.cost.business.project.policy.ContentAdjustManager;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ViewPolicyFileDialog extends CommonDialog {

  /**
   * Custom button IDs for Previous and Next. buttonPressed matches on these instead of passing
   * them to the default handling, so pressing them keeps the dialog open.
   */
  private int previousButtonID = 0x401;
  private int nextButtonID = 0x402;
  private Label nameLabel;
  private Label publishLabel;
  private Label execLabel;
  private Browser browser;

  /**
   * 当前选择的政策文件索引
   */
  private int index;
  /**
   * 当前选择的定额对应的政策文件列表
   */
  private List<PolicyFile> currentFiles;
  private Button previousButton;
  private Button nextButton;
  private String costQuotaName;

  /**
   * The list and starting index are kept as given. The index must point at an entry of a non-empty
   * list, because the first fill reads that entry directly.
   */
  protected ViewPolicyFileDialog(Shell parentShell, String costQuotaName,
      List<PolicyFile> currentFiles, int index) {
    super(parentShell);
    this.currentFiles = currentFiles;
    this.index = index;
    this.costQuotaName = costQuotaName;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(1, false));

    Group group = new Group(container, SWT.NONE);
    group.setText("文件摘要"); //$NON-NLS-1$
    group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.horizontalSpacing = 15;
    group.setLayout(gridLayout);

    Label label = new Label(group, SWT.NONE);
    label.setBounds(0, 0, 54, 12);
    label.setText("政策文号"); //$NON-NLS-1$

    nameLabel = new Label(group, SWT.NONE);
    nameLabel.setText(""); //$NON-NLS-1$
    nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    Label label1 = new Label(group, SWT.NONE);
    label1.setText("发布日期"); //$NON-NLS-1$

    publishLabel = new Label(group, SWT.NONE);
    publishLabel.setText("New Label"); //$NON-NLS-1$

    Label label2 = new Label(group, SWT.NONE);
    label2.setText("执行日期"); //$NON-NLS-1$

    execLabel = new Label(group, SWT.NONE);
    execLabel.setText(""); //$NON-NLS-1$
    execLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    browser = new Browser(container, SWT.BORDER);
    browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    return container;
  }

  @Override
  protected Control createContents(Composite parent) {
    // Filling and button state must come after super.createContents, which builds the dialog area
    // and button bar, so the labels, browser and buttons exist before they are touched.
    Control composite = super.createContents(parent);
    fillDataByPolicy();
    updateButtonStatus();
    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    previousButton = createButton(parent, previousButtonID, "上一个(&P)",  //$NON-NLS-1$
        false);
    nextButton = createButton(parent, nextButtonID, "下一个(&N)", false); //$NON-NLS-1$
    createButton(parent, IDialogConstants.OK_ID, "关闭(&C)", true); //$NON-NLS-1$
  }

  /**
   * With three files, index 0 disables Previous and index 2 disables Next, because 2 is not below
   * the size minus one.
   */
  private void updateButtonStatus() {
    previousButton.setEnabled(index != 0);
    nextButton.setEnabled(index < currentFiles.size() - 1);
  }

  @Override
  protected void buttonPressed(int buttonId) {

    if (buttonId == previousButtonID) {
      // Previous
      int newIndex = index - 1;
      // The bound check turns a stray press at either end into a no-op instead of an out-of-range
      // get.
      if (newIndex < 0 || newIndex >= currentFiles.size()) {
        return;
      }
      changePolicyFile(newIndex);
    } else if (buttonId == nextButtonID) {
      // Next
      int newIndex = index + 1;
      if (newIndex < 0 || newIndex >= currentFiles.size()) {
        return;
      }
      changePolicyFile(newIndex);
    }
    else{
      super.buttonPressed(buttonId);
    }
  }

  private void changePolicyFile(int newIndex) {
    index = newIndex;
    fillDataByPolicy();
    updateButtonStatus();
  }

  /**
   * Loads the file at the current index. The labels take its name and date strings, then the page
   * named after the file plus .htm is looked up in the content-adjust folder for that name,
   * falling back to the policy path for the cost quota when no folder is returned.
   */
  private void fillDataByPolicy() {
    PolicyFile file = currentFiles.get(index);
    nameLabel.setText(file.getName());
    publishLabel.setText(file.getPublishStr());
    execLabel.setText(file.getExecStr());
    String folder = ContentAdjustManager.getContentAjustFolder(file.getName());
    if (StringUtil.isStringEmptyOrNull(folder)) {
      folder = SystemPathInfo.getPolicyFilePath(costQuotaName);
    }
    File path = new File(folder, file.getName() + ".htm"); //$NON-NLS-1$
    // A missing page loads about:blank, so the browser does not keep showing the previous file's
    // content.
    if (!path.exists()) {
      browser.setUrl("about:blank"); // $NON-NLS-1$
    } else {
      browser.setUrl("file://" + path.getPath()); //$NON-NLS-1$
    }

  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("查看政策文件");
  }

  @Override
  protected Point getInitialSize() {
    return new Point(750, 500);
  }
}
