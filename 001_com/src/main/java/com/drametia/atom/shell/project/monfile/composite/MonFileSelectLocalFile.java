/*
 * Builds the list of local 信息价 (.zhj) or 机械台班 (.tbj) files offered for selection. Both public
 * queries pass their extension to genFileList. genFileList scans the month folder and the temp
 * export folder reported by ZipExportEngine, and applies the query conditions to file names. It
 * turns each match into a ReportPeriodDataModel whose name is the file name without its extension
 * and whose path is the full file path.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.shell.zip.ZipExportEngine;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MonFileSelectLocalFile {
	
	//query machine file
	public static List<ReportPeriodDataModel> queryMachineFiles(final QueryInfo[] queryInfos ){
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		//generate tbj file
		genFileList(".tbj", queryInfos, allMonFiles );
		
		return allMonFiles;
	}
	
//	query material file
	public static List<ReportPeriodDataModel> queryMaterialFiles(final QueryInfo[] queryInfos) {
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		//generate zhj file
		genFileList(".zhj",queryInfos,allMonFiles);

		return allMonFiles;
	}
	
	/**
	 * collect the files with the given extension from the month folder and the temp folder
	 * 
	 * @param extendName
	 * @param queryInfos
	 * @param allMonFiles
	 */
	private static void genFileList(final String extendName, final QueryInfo[] queryInfos,List<ReportPeriodDataModel> allMonFiles) {
		String filePath = SystemPathInfo.getMonthFilePath();
		File f = new File(filePath);
		ZipExportEngine zipExportEngine = new ZipExportEngine();
		// getPigonholeFile runs before getExportPath is read. The temp directory is whatever
		// export path the engine reports afterwards, and a null or empty path skips the temp scan.
		zipExportEngine.getPigonholeFile();
		
		String tempFilePath = zipExportEngine.getExportPath();
		//temp filePath where is zhj file or tbj file
		File tempFileDirectory = null;
		if(!StringUtil.isStringEmptyOrNull(tempFilePath))
			tempFileDirectory = new File(tempFilePath);
		if (f.exists() && f.isDirectory()) {
			FileFilter fileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// A file passes only if it has the right extension and every non-null
					// condition holds. For "!=", the name must differ from value plus extension.
					// Any other operation is treated as contains and matches the value without its
					// first and last characters, so a value "[abc]" requires "abc" in the name.
					if (pathname.getPath().endsWith(extendName)) {
						if (queryInfos != null && queryInfos.length > 0) {
							for (QueryInfo queryInfo : queryInfos) {
								if (queryInfo != null) {
									String operation = queryInfo.getOperation();
									String value = queryInfo.getPropertyValue();
									if(operation.equals("!="))
									{
										//pathname not equal volue
										if(pathname.getName().equals(new StringBuilder(String.valueOf(value)).append(extendName).toString()))
											return false;
									}else{
									//contains value
									if (pathname.getName().indexOf(value.substring(1, value.length() - 1)) < 0) 
										return false;
									}
								}
							}
							return true;
						}
						return true;
					}
					return false;
				}
			};
			
			File[] monFiles = f.listFiles(fileFilter);
			//filter,fileList is all files
			List<File> fileList = new ArrayList<File>();
			//for equal
			List<String> fileNameList = new ArrayList<String>();
			for (File file : monFiles) {
				fileList.add(file);
				fileNameList.add(file.getName());
			}
			//get files from temp path
			if(tempFileDirectory != null ){
				File[] tempFiles = tempFileDirectory.listFiles(fileFilter);
				if(!CollectionUtil.isEmpty(tempFiles)){
					for(File file : tempFiles  ){
						// A temp file whose name already exists in the month folder is skipped, so
						// the month folder copy takes precedence.
						if(!fileNameList .contains(file.getName()) )
							fileList.add(file); 
					}
				}
			}
			
			File[] sortFiles = new File[fileList.size()];
			fileList.toArray(sortFiles);
			if (sortFiles != null && sortFiles.length > 0) {
				Arrays.sort(sortFiles, new Comparator() {
					public int compare(Object o1, Object o2) {
						return 1;
					}
				});
				for (int i = 0; i < sortFiles.length; i++) {
					File file = sortFiles[i];
					String fileName = file.getName();
					// Cuts the extension off, so "abc.zhj" becomes "abc".
					fileName = fileName.substring(0, fileName.length() - extendName.length());
					ReportPeriodDataModel reportPeriodDataModel = new ReportPeriodDataModel();
					reportPeriodDataModel.setName(fileName);
					reportPeriodDataModel.setPath(file.getPath());
					allMonFiles.add(reportPeriodDataModel);
				}
			}
		}
	}
}
