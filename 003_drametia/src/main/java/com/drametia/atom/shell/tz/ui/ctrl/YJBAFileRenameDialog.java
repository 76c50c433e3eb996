/*
 * Asks the user to rename export files whose target names already exist, and blocks OK until every
 * name is usable. The dialog builds one VerifyComposite per entry of exportFiles, in the same
 * order, so index i in vFileNameCmps pairs with the i-th tuple. Each field checks its own name
 * against the disk, and each change re-enables OK only when every field is complete. okPressed
 * then checks again, this time also for clashes between the new names, and on success it replaces
 * each tuple's File in place. The caller reads the result from the Tuples it passed in.
 */
package com.drametia.atom.shell.tz.ui.ctrl;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.VerifyComposite;
import com.drametia.basic.ui.widget.VerifyResult;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class YJBAFileRenameDialog extends CommonDialog {

    /**
     * Prepended by autoReFileName as many times as needed until the name is free.
     */
    private static final String FILE_PREFIX = "复件-";

    /**
     * Each tuple holds a label (left) and the target file (right); autoReFileName and
     * fillExportFileTuple overwrite right in place.
     */
    private Tuples<String, File> exportFiles;

    /**
     * Filled in the iteration order of exportFiles; every index-based loop below depends on that
     * alignment.
     */
    private List<VerifyComposite> vFileNameCmps;

    public YJBAFileRenameDialog(Shell parentShell, Tuples<String, File> exportFiles) {
        super(parentShell);

        this.exportFiles = exportFiles;
        this.vFileNameCmps = new ArrayList<VerifyComposite>();
    }

    @Override
    public Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout grdLayout = new GridLayout(1, false);
        grdLayout.marginWidth = 5;
        grdLayout.marginHeight = 5;
        container.setLayout(grdLayout);

        Label lblNotify = new Label(container, SWT.WRAP);
        lblNotify.setForeground(ResourceManager.getColor(0, 0, 255));
        lblNotify.setText("以下专业业绩备案文件在导出目录中已存在，请修改业绩备案文件名称。");
        lblNotify.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        for (Iterator iterator = exportFiles.iterator(); iterator.hasNext();) {
            final Tuple<String, File> fileTuple = (Tuple<String, File>) iterator.next();

            String left = fileTuple.left();
            // Labels shorter than six characters are passed to fillLeftString with a full-width
            // space and width 6, so the field labels line up.
            if (left.length() < 6) {
                left = StringUtil.fillLeftString(left, '　', 6);
            }
            VerifyComposite txtFileName = new VerifyComposite(container, left, "请输入备案文件名称……", SWT.NONE) {
                protected void verifyInput(final VerifyResult result, String value) {
                    // The placeholder text counts as empty, so the hint is never accepted as a
                    // file name.
                    if (value.equals(tipMsg)) {
                        value = "";
                    }
                    checkBZName(fileTuple, result, value);
                }

                @Override
                public VerifyResult verify(final String text) {
                    // After its own check, each field recomputes OK across all fields; while the
                    // dialog area is still being built, the button bar does not exist yet, so a
                    // null button returns early.
                    VerifyResult verify = super.verify(text);
                    boolean complete = true;
                    for (VerifyComposite cmp : vFileNameCmps) {
                        VerifyResult vResult = cmp.getResult();
                        complete &= vResult.isComplete();
                    }
                    Button button = getButton(IDialogConstants.OK_ID);
                    if (button == null) {
                        return verify;
                    }
                    button.setEnabled(complete);
                    return verify;
                }
            };
            txtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // Starts with the existing, clashing name, so the user must change it or use auto
            // rename.
            txtFileName.setValue(fileTuple.right().getName());
            vFileNameCmps.add(txtFileName);
        }

        Composite cmpContainer = new Composite(container, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridLayout layout = LayOutUtil.createFillGridLayout();
        cmpContainer.setLayout(layout);
        // Set after setLayout but still applied, because GridLayout reads its margins when laying
        // out.
        layout.marginRight = 23;

        Button reFileNameBtn = WidgetFactory.createButton(cmpContainer, "自动重命名", buildAutoReFileNameSelectionAdapter());
        reFileNameBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL));
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        final Button button = getButton(IDialogConstants.OK_ID);
        // OK stays disabled until a field's verify finds that every field is complete.
        button.setEnabled(false);
    }

    private SelectionAdapter buildAutoReFileNameSelectionAdapter() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                autoReFileName();
            }
        };
    }

    protected void okPressed() {

        // Field checks only look at the disk; this pass also catches two fields given the same
        // name.
        Tuples<String, File> result = getAfterModifyFileTuple();
        if (!result.isEmpty()) {
            String msg = buildMsg(result);
            DialogAssistant.openInfomation(msg);
            return;
        }
        // Runs only when no problem was found, so tuples are rewritten all at once or not at all.
        fillExportFileTuple();
        super.okPressed();
    }

    private void fillExportFileTuple() {
        int i = 0;
        for (Iterator iterator = exportFiles.iterator(); iterator.hasNext();) {
            Tuple<String, File> fileTuple = (Tuple<String, File>) iterator.next();
            File right = fileTuple.right();
            String newFileName = this.vFileNameCmps.get(i++).getValue();
            // The case-insensitive test keeps "a.Xml" as it is and turns "a" into "a.xml".
            if (!newFileName.toUpperCase().endsWith(".XML")) {// 文件不是XML结尾时补全后缀
                newFileName += ".xml";
            }
            // The renamed file stays in the original file's directory.
            right = new File(right.getParent(), newFileName);
            fileTuple.setRight(right);
        }
    }

    private String buildMsg(Tuples<String, File> result) {
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
            Tuple<String, File> fileTuple = (Tuple<String, File>) iterator.next();
            // Lists one line per problem entry, with its label and full path, followed by a
            // closing request to rename.
            sb.append(String.format("专业:【%s】业绩备案文件【%s】已存在。", fileTuple.left(), fileTuple.right().getPath()));
            sb.append("\n");
        }
        sb.append("请重新修改以上专业业绩备案文件名称。");
        return sb.toString();
    }

    /**
     * Collects problem entries: an illegal name adds the unchanged original file, while an
     * existing or already-chosen target adds the new file. For example, two fields both set to "x"
     * give "x.xml" twice; the second is found in targets and reported. Illegal names never enter
     * targets.
     */
    private Tuples<String, File> getAfterModifyFileTuple() {
        int i = 0;
        Tuples<String, File> result = new Tuples<String, File>();
        List<File> targets = new ArrayList<File>();
        for (Iterator iterator = exportFiles.iterator(); iterator.hasNext();) {
            Tuple<String, File> fileTuple = (Tuple<String, File>) iterator.next();
            File right = fileTuple.right();
            String newFileName = this.vFileNameCmps.get(i++).getValue();
            if (!FileUtil.checkFileNameLegality(newFileName)) {
                result.add(fileTuple.left(), right);
                continue;
            }
            if (!newFileName.toUpperCase().endsWith(".XML")) {// 文件不是XML结尾时补全后缀
                newFileName += ".xml";
            }
            right = new File(right.getParent(), newFileName);
            if (right.exists() || targets.contains(right)) {
                result.add(fileTuple.left(), right);
            }
            targets.add(right);
        }
        return result;
    }

    @Override
    protected void configureShell(Shell newShell) {

        // The title is set before the base configureShell runs.
        newShell.setText("修改业绩备案文件名称");

        super.configureShell(newShell);
    }

    @Override
    protected Point getInitialSize() {
        // Grows 32 pixels per file, so three files give a height of 175 + 96 = 271.
        return new Point(500, 175 + 32 * exportFiles.size());
    }

    private void autoReFileName() {
        int i = 0;
        for (Iterator iterator = exportFiles.iterator(); iterator.hasNext();) {
            Tuple<String, File> fileTuple = (Tuple<String, File>) iterator.next();
            File right = fileTuple.right();
            // Keeps prefixing until no file has that name: if "a.xml" and "复件-a.xml" both exist,
            // the result is "复件-复件-a.xml". Names are only checked against the disk, not against
            // each other.
            while (right.isFile() && right.exists()) {
                right = new File(right.getParent(), FILE_PREFIX + right.getName());
            }
            // Updates both the field and the tuple, so the tuple already holds the new file before
            // OK is pressed.
            this.vFileNameCmps.get(i++).setValue(right.getName());
            fileTuple.setRight(right);
        }
    }

    /**
     * Checks in order: empty, then illegal characters in the trimmed name, then whether the name
     * (with ".xml" added if missing) already exists in the original file's directory; the first
     * failure sets the message and leaves the result incomplete.
     */
    private void checkBZName(final Tuple<String, File> fileTuple, final VerifyResult result, String newFileName) {
        if (StringUtil.isStringEmptyOrNull(newFileName)) {
            result.setComplete(false);
            result.setMsg("备案文件名称不能为空");
        } else {
            boolean chkName = FileUtil.checkFileNameLegality(newFileName.trim());
            if (!chkName) {
                result.setComplete(false);
                result.setMsg("备案文件名称不能包含\\/:*?\"<>|");
                return;
            }
            if (!newFileName.toUpperCase().endsWith(".XML")) {// 文件不是XML结尾时补全后缀
                newFileName += ".xml";
            }
            if (new File(fileTuple.right().getParent(), newFileName).exists()) {
                result.setComplete(false);
                result.setMsg("备案文件已存在");
                return;
            }
            result.setComplete(true);
            result.setMsg("");
        }
    }
}
