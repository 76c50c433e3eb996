/*
 * Keeps one exported copy of the project in a CPSDB folder under the helper's work attachment
 * folder. Before exporting under the project's name, it deletes any files with the PSDB extension
 * already in that folder.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.persistent.ps.manager.PSDBManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;

import java.io.File;
import java.util.List;

/**
 * 将项目保存到当前psdb目录
 *
 */
public class SavePSDBManager {

    public static File getCurrentPSDBFolder(ProjectHelper projectHelper) {
        File workAttachFolder = projectHelper.getWorkAttachFolder();
        return new File(workAttachFolder, "CPSDB");
    }

    /**
     * This class only builds the path of the history subfolder; it never creates it or writes to
     * it.
     */
    public static File getCurrentPSDBHisFolder(ProjectHelper projectHelper) {
        return new File(getCurrentPSDBFolder(projectHelper), "history");
    }

    public static void savePSDBFile(ProjectHelper projectHelper) {
        Project project = projectHelper.getProject();
        if (project == null) {
            return;
        }
        // A project whose total counts as zero is not exported, and any export already in the
        // folder is kept.
        if (NumberUtil.doubleIsZero(project.getTotal())) {
            return;
        }
        File attachFolder = getCurrentPSDBFolder(projectHelper);
        if (!FileUtil.directoryExist(attachFolder)) {
            attachFolder.mkdirs();
        }
        // Old exports are deleted before the new one is written, so a renamed project does not
        // leave its previous export behind.
        List<File> psdbFiles = FileUtil.searchFiles(attachFolder, "*", new String[]{PSDBManager.FILE_PSDB_EXTENSION}, false);
        if (!CollectionUtil.isEmpty(psdbFiles)) {
            psdbFiles.stream().forEach(file -> file.delete());
        }
        File saveAsFile = new File(attachFolder, project.getName() + PSDBManager.FILE_PSDB_EXTENSION);
        PSDBManager.export(project, saveAsFile.getPath());
    }
}
