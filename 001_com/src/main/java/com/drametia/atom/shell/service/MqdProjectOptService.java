/*
 * Supplies project operations for the shell: an auto-save path derived from the current project
 * folder, passwords passed through unchanged, and password checking that is always required.
 */
package com.drametia.atom.shell.service;

import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.mole.project.projectoperate.ProjectCtrlUtils;

import java.io.File;

/**
 * 工程操作服务
 */
public class MqdProjectOptService implements IProjectOptService{

	private static final String AUTO_SAVE_FOLDER_POSTFIX="_autosave";
	
	public String getPrjAutoSavePath() {
		File modelFile = ProjectCtrlUtils.getProjectFolderPath();
		String prjFile = modelFile.getPath();
		// The suffix is appended to the folder path itself, giving a sibling path; for example,
		// /work/prj becomes /work/prj_autosave.
		return new StringBuilder().append(prjFile).append(AUTO_SAVE_FOLDER_POSTFIX).toString();
	}


	/**
	 * 
	 * @Description:数据不需要加密，直接返回
	 * @Title:getPwd
	 * @param srcPwd 工程的原密码
	 * @return 原密码
	 */
	@Override
	public String getPwd(String srcPwd) {
		return srcPwd;
	}


	@Override
	public boolean isNeedcheckPwd(String oldPassword) {		
		return true;
	}

}
