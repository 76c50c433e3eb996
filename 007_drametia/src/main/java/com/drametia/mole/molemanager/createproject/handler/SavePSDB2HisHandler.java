/*
 * Moves the project's current supplement library file from the CPSDB folder of its work attachment
 * folder into a "history" subfolder. The file is renamed to the next sequence number there. Every
 * path through savePSDB2History returns true, including the cases where there is no folder, no
 * file or no match and nothing is moved.
 */
package com.drametia.mole.molemanager.createproject.handler;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.baseitem.trans.handler.AbsBaseItemTransHandler;
import com.drametia.mole.persistent.ps.manager.PSDBManager;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.stream.Stream;

public class SavePSDB2HisHandler extends AbsBaseItemTransHandler{

	@Override
	protected boolean canProc(BaseItem item) {
		return item instanceof Project;
	}

	@Override
	protected boolean doHandler(BaseItem item) {
		Project project = (Project)item;
		return savePSDB2History(project);
	}
	
	
	/**
	 * The CPSDB folder sits directly under the helper's work attachment folder, and history sits
	 * under CPSDB.
	 */
	private File getCurrentPSDBFolder(ProjectHelper helper){
		File workAttachFolder = helper.getWorkAttachFolder();
		return new File(workAttachFolder, "CPSDB");
	}
	
	private File getCurrentPSDBHisFolder(ProjectHelper helper){
		return new File(getCurrentPSDBFolder(helper), "history");
	}
	
	/**
	 * 保存当前补充库文件到历史目录
	 * @return
	 */
	protected boolean savePSDB2History(Project project){
		ProjectHelper helper = ProjectHelperManager.getInstance().getProjectHelper(project);
		File psdbFolder = getCurrentPSDBFolder(helper);
		File hisFolder = getCurrentPSDBHisFolder(helper);
		// A project without a CPSDB folder has nothing to archive.
		if(!FileUtil.directoryExist(psdbFolder)){
			return true;
		}
		//先确认是否存在历史文件目录，不存在先创建出来
		if(!FileUtil.directoryExist(hisFolder)){
			hisFolder.mkdirs();
		}
		//查找当前目录下的补充库
		File[] curFiles = psdbFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				return StringUtil.endwith(name, PSDBManager.FILE_PSDB_EXTENSION);
			}
		});
		if(CollectionUtil.isEmpty(curFiles)){
			return true;
		}
		//如果找到的有多个补充库，找到与工程同名的补充库即可。
		if(curFiles.length != 1){
			// When several library files exist, only the one whose name without its extension
			// equals the project name is moved. If none matches, nothing is moved.
			File trueFile = Stream.of(curFiles).filter(f -> StringUtil.sameStr(FileUtil.getTrueFileName(f.getPath()), project.getName())).findFirst().orElse(null);
			if(trueFile == null){
				return true;
			}
			curFiles = new File[] {trueFile};
		}
		//找到当前的历史文件们
		File[] hisFiles = hisFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				return NumberUtil.isInt(name);
			}
		});
		if(CollectionUtil.isEmpty(hisFiles)){
			// Copying then deleting moves the file. The first archive becomes "1"; with three
			// existing numbered entries the next becomes "4", because the number is the count plus
			// one.
			FileUtil.fileCopy(curFiles[0].getPath(), new File(hisFolder, "1").getPath());
			FileUtil.deleteFile(curFiles[0]);
		}else{
			FileUtil.fileCopy(curFiles[0].getPath(), new File(hisFolder, String.valueOf(hisFiles.length + 1)).getPath());
			FileUtil.deleteFile(curFiles[0]);
		}
		return true;
	}

}
