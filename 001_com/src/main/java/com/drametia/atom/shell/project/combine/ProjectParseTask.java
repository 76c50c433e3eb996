/*
 * Opens a project file read-only for merging. start notifies the interceptor, asks for a password
 * when the file is encrypted, then parses on a new thread. A ProjectHelper is registered with the
 * shared manager only while the project is being opened. Outcomes go back to the interceptor on
 * the UI thread through asyncExec: afterParse on success, and afterThrowing on any failure,
 * including a rejected password.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.mole.project.dialog.CheckPasswordDialog;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 工程解析任务
 */
public class ProjectParseTask implements IProjectParser {
    private File file;
    private IParseInterceptor parseInterceptor;

    public ProjectParseTask(File file, IParseInterceptor parseInterceptor) {
        this.file = file;
        this.parseInterceptor = parseInterceptor;
    }

    public boolean start() {
        parseInterceptor.beforeParse();

        final ProjectDataModel project = checkPassword();
        if (project != null) {
            final StringBuffer returnValue = new StringBuffer();

            // Parsing runs off the UI thread, and its outcome reaches the interceptor through
            // processAfterParse or processAfterThrowing.
            new Thread(new Runnable() {
                public void run() {
                    boolean parseSuccess = parse(project);
                    returnValue.append(parseSuccess);
                }
            }).start();

            return new Boolean(returnValue.toString()).booleanValue();
        }
        return false;
    }

    /**检测工程密码*/
    private ProjectDataModel checkPassword() {
        try {
            ProjectDataModel pdm = new ProjectDataModel();
            // The model is built from the file name and the parent directory with a trailing
            // backslash, which OpenHandler later concatenates back into a full path.
            pdm.setId(-1L);
            pdm.setFileName(file.getName());
            pdm.setFilePath(FileUtil.includeTrailingBackslash(file.getParent()));

            CheckPasswordDialog dialog = new CheckPasswordDialog(getShell(), pdm);

            // Unencrypted files skip the dialog. For encrypted ones, only an open() result of 0
            // continues; any other result is reported as a password failure and yields null.
            if (dialog.isEncrypted()) {
                if (dialog.open() == 0) {
                    return pdm;
                } else {
                    processAfterThrowing(new Exception("密码验证失败"));
                    return null;
                }
            } else {
                return pdm;
            }
        } catch (Exception e) {
            processAfterThrowing(e);
            return null;
        }
    }

    public boolean parse(ProjectDataModel pdm) {
        try {
            ProjectHelper sourceHelper = new ProjectHelper(pdm);

            // The helper is registered read-only before the project opens, and the finally block
            // removes it whether opening succeeds or throws.
            sourceHelper.setReadOnly(true);
            ProjectHelperManager.getInstance().addProjectHelper(sourceHelper);

            sourceHelper.openExistProject();

            processAfterParse(sourceHelper);
        } catch (Exception e) {
            processAfterThrowing(e);
            return false;
        } finally {
            ProjectHelperManager.getInstance().removeProjectHelper(pdm);
        }
        return true;
    }

    public void processAfterParse(final ProjectHelper sourceHelper) {
        // asyncExec queues the callback on the display thread, so the worker thread returns
        // without waiting for the interceptor.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                parseInterceptor.afterParse(sourceHelper);
            }
        });
    }

    public void processAfterThrowing(final Exception e) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                parseInterceptor.afterThrowing(e);
            }
        });
    }

    /**
     * Requires an active workbench window; checkPassword calls this to parent the password dialog.
     */
    public Shell getShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
