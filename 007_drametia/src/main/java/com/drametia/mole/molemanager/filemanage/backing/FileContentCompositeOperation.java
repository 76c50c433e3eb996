/*
 * Copies a project file into the default work folder under a free name, and tells whether an XML
 * file's root element has one of two known names. importProject returns a new ProjectDataModel
 * describing the copy. It shows a message and returns null when the source is missing or the copy
 * fails. isFJXMLFormat reads only as far as the first start element.
 */
package com.drametia.mole.molemanager.filemanage.backing;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 文件管理器的工程文件操作：导入工程文件到工作目录，判断招标 XML 文件的格式。
 */
public class FileContentCompositeOperation {

	/**
	 * 把工程文件复制到工作目录（同名文件已存在时加序号），作为新工程
	 * 
	 * @param filePath 工程文件
	 * @return 新工程的信息；文件不存在或复制失败时为 null
	 */
	public ProjectDataModel importProject(String filePath) {
		if (filePath == null || !new File(filePath).isFile()) {
			DialogAssistant.openInfomation("工程文件不存在：" + filePath);
			return null;
		}
		File src = new File(filePath);
		File folder = new File(SystemPathInfo.getDefaultWorkCatalog());
		String name = src.getName();
		int pos = name.lastIndexOf('.');
		String baseName = pos > 0 ? name.substring(0, pos) : name;
		String ext = pos > 0 ? name.substring(pos) : "";
		File target = new File(folder, name);
		// Numbers from 1 until a free name is found: if "plan.ext" exists, the copy becomes
		// "plan(1).ext", then "plan(2).ext".
		for (int i = 1; target.exists(); i++) {
			target = new File(folder, baseName + "(" + i + ")" + ext);
		}
		try {
			folder.mkdirs();
			// Files.copy with no options throws if the target exists, so a file that appears after
			// the loop leads to the failure message and null.
			Files.copy(src.toPath(), target.toPath());
		} catch (IOException e) {
			DialogAssistant.openInfomation("导入工程文件失败：" + e.getLocalizedMessage());
			return null;
		}
		ProjectDataModel pdm = new ProjectDataModel();
		// The project name is the source's base name, without the "(n)" that may have been added
		// to the file name.
		pdm.setName(baseName);
		pdm.setFilePath(folder.getPath());
		pdm.setFileName(target.getName());
		Date now = new Date();
		pdm.setCreateDate(now);
		pdm.setModifyDate(now);
		return pdm;
	}

	/**
	 * 是否福建招投标 XML 格式：根元素为 GCZJWJ 或 JingJiBiao
	 */
	public boolean isFJXMLFormat(String filePath) {
		if (filePath == null || !new File(filePath).isFile()) {
			return false;
		}
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// The reader will not process DTDs or external entities; only the root element's name is
		// needed.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (InputStream in = Files.newInputStream(new File(filePath).toPath())) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamReader.START_ELEMENT) {
						String root = reader.getLocalName();
						// Returns at the first start element, so only the root is compared,
						// ignoring case; an empty document, an unreadable file or a parse error
						// gives false.
						return "GCZJWJ".equalsIgnoreCase(root) || "JingJiBiao".equalsIgnoreCase(root);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException | XMLStreamException e) {
			return false;
		}
		return false;
	}
}
