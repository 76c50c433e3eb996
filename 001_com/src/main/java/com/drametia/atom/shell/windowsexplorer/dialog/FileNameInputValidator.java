/*
 * Checks a proposed file name for a JFace input dialog, returning an error message, or null when
 * the name is acceptable. The checks run in order and stop at the first failure: empty text,
 * illegal characters, a match in the supplied name list, a missing folder, and then an existing
 * file on disk.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * <B>文件名验证器</B>
 * 
 */
public class FileNameInputValidator implements IInputValidator{

	private String folder;
	
	private String ext;
	
	private List<String> existNames = new ArrayList<>();
	
	public FileNameInputValidator(String folder, String ext) {
		this.folder = folder;
		this.ext = ext;
	}
	public FileNameInputValidator(String folder, String ext, List<String> existNames) {
		this(folder, ext);
		this.existNames = existNames;
	}
	
	@Override
	public String isValid(String newText) {
		if(StringUtil.isEmpty(newText)){
			return "名称不能为空!";
		}
		// The later checks use the trimmed text, so " a " with ext ".txt" in folder "d" tests the
		// file d/a.txt.
		newText = newText.trim();
		if(!FileUtil.checkFileNameLegality(newText)){//非法文件名
			return "文件名称包含非法字符\\/:*?\"<>|，请修改!";
		}
		//验证是否存在
		if(!CollectionUtil.isEmpty(existNames) && existNames.contains(newText))
			return "文件已存在，请重新命名!";
		if(StringUtil.isEmpty(folder))
			return "文件夹不存在!";
		boolean fileExist = FileUtil.fileExist(new File(folder, newText+ext));
		if(fileExist)
			return "文件已存在，请重新命名!";
		return null;
	}

}
