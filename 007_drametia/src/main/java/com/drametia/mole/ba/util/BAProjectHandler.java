/*
 * Decrypts a chosen encrypted project file into a temporary "BA" folder while a modal progress
 * dialog runs, then returns the path of the decrypted copy. The worker and the calling thread
 * share two StringBuffers captured by the anonymous runnable: one gets an error message, the other
 * the output path. They are read only after run returns.
 */
package com.drametia.mole.ba.util;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class BAProjectHandler {

	public String getDecProjectFile(File openFile) {
		ProgressDialog pDialog = new ProgressDialog(ShellUtils.getActiveShell(), "打开云帆备案工程文件");
		// Non-empty only when decryptBAFile reported a failure; the message is shown after the
		// dialog closes.
		final StringBuffer sb = new StringBuffer();
		final StringBuffer sbPath = new StringBuffer();
		try {
			pDialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在解密工程文件……", IProgressMonitor.UNKNOWN);
					// The system temp directory is preferred; SystemPathInfo supplies the fallback
					// when that property is empty or not an existing directory.
					String userDataFilePath = System.getProperty("java.io.tmpdir");
					if (StringUtil.isStringEmptyOrNull(userDataFilePath) || !FileUtil.directoryExist(userDataFilePath)) {
						userDataFilePath = SystemPathInfo.getSystemTmpFilePath();
					}
					File baRootFile = new File(userDataFilePath, "BA");
					if (!FileUtil.directoryExist(baRootFile)) {
						baRootFile.mkdirs();
					}
					// The output name comes from the source name plus the project extension, so
					// reopening the same source reuses the same path; decryptBAFile deletes any
					// old file there first.
					File saveBaFile = new File(baRootFile,
							FileUtil.getTrueFileName(openFile.getAbsolutePath()) + FileExtension.FILE_EXTENSION);
					int result = BAUtils.decryptBAFile(openFile, saveBaFile);
					if (result != 0) {
						sb.append("备案文件解密失败。");
						return;
					}
					sbPath.append(saveBaFile.getPath());
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (sb.length() > 0) {
			DialogAssistant.openInfomation(sb.toString());
			return null;
		}
		// If run threw, both buffers stay empty and "" is returned instead of null; the caller
		// treats both as failure.
		return sbPath.toString();
	}

}
