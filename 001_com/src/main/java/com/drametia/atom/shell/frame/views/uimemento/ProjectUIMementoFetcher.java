/*
 * Supplies the UI backup handler for commands run on a project. It returns the project tree
 * composite passed in, which therefore serves as the IUIBackup itself.
 */
package com.drametia.atom.shell.frame.views.uimemento;

import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIBackupFetcher;

/**
 * 项目的命令执行前后 界面的保存还原
 */
public class ProjectUIMementoFetcher implements IUIBackupFetcher {

    private ProjectTreeComposite composite;

    public ProjectUIMementoFetcher(ProjectTreeComposite composite){
        this.composite=composite;
    }

    @Override
    public IUIBackup getBackupHandler() {
        return composite;
    }

}
