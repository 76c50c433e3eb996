/*
 * Imports a bid XML file into a project. It first checks that the path is an existing file, then
 * checks that the content has a recognized format, and only then hands the file to BidUtil.
 */
package com.drametia.mole.cxxml;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.helper.BidUtil;
import com.drametia.mole.molemanager.filemanage.backing.FileContentCompositeOperation;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.File;
import java.io.IOException;

/**
 * 其他格式招投标 XML 文件导入。
 * <p>
 * 可导入的是招投标导入能读的 XML（根节点为 GCZJWJ 或 JingJiBiao）；其他结构的 XML 无法识别，不导入。
 */
public class CXXmlFileAssistant {

	/**
	 * 导入 XML 文件到工程
	 * 
	 * @return 是否导入；文件无法识别时为 false
	 * @throws IOException 文件不存在
	 */
	public boolean importXMLFile(String filePath, Project project, ConvertConfig config) throws IOException {
		// A missing file is an error and throws; a file in an unrecognized format is not an error
		// and returns false.
		if (filePath == null || !new File(filePath).isFile()) {
			throw new IOException("文件不存在：" + filePath);
		}
		// The format check runs before the import, so unrecognized XML never reaches BidUtil.
		if (!new FileContentCompositeOperation().isFJXMLFormat(filePath)) {
			return false;
		}
		return BidUtil.importXMLFile(project, filePath, config);
	}
}
