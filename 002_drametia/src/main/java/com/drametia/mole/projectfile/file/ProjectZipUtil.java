/*
 * Reads a project file's Survey metadata and access password, and writes project folders to a
 * compressed archive that carries a trimmed Survey as its comment object. Reading first tries the
 * plain survey description in the file header. Only if that yields nothing is the file decrypted
 * into a temporary copy, whose archive comment is parsed before the copy's parent folder is
 * deleted. Writing deletes any existing target, reduces the Survey to a fixed set of item names,
 * attaches it to the version-specific comment service and zips the folder.
 */
package com.drametia.mole.projectfile.file;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.zip.CompressManager;
import com.drametia.support.zip.ICompressCommentService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

/**
 * 描述：zip压缩解压工具类，增加密码 <br>
 */

public class ProjectZipUtil
{
	/**
	 * 解析zip文件信息，含加密过程
	 * @param fileSrc
	 * @return Survey
	 * @throws IOException
	 */
	public static Survey parseZipInfo(File fileSrc) throws IOException
	{
		// The header path avoids decrypting the whole file; a non-null header Survey is returned
		// as it is.
		Survey result = getFileHeaderSurvey(fileSrc);
		if (result != null) return result;
		String desFile = ProjectContentService.getDecryProjectFile(fileSrc);
		if (!FileUtil.fileExist(desFile)) return null;
		File zipFile = new File(desFile);
		result = getSurveyByZipInfo(zipFile);
		// Deletes the whole parent folder of the decrypted copy, not just the copy, and runs only
		// after the Survey has been read from it.
		FileUtil.deleteFolder(zipFile.getParent());
		return result;
	}

	/**
	 * 获取打开文件时，含有的Surveyinfo，主要用于解决文件核心数据区无法解密的情况显示最基本信息
	 * @param fileSrc
	 * @return Survey
	 * @throws IOException
	 */
	public static Survey getFileHeaderSurvey(File fileSrc) throws IOException
	{
		Survey result = null;
		ProjectFileHead fileHeader = ProjectContentService.scanProjectHeader(fileSrc);
		// Only the encrypted description is tested here; the plain description is checked on its
		// own below, so a header with an encrypted value but an empty plain value still returns
		// null.
		if (fileHeader == null || StringUtil.isStringEmptyOrNull(fileHeader.getEncSurveyDesc())) return result;
		String surveyDesc = fileHeader.getSurveyDesc();
		if (StringUtil.isStringEmptyOrNull(surveyDesc)) return result;
		try
		{
			// Malformed XML or a non-Survey root is caught below and logged, leaving null so
			// callers fall back to decryption.
			result = (Survey) PersistentUtil.getXStream().fromXML(surveyDesc);
		}
		catch (Exception e)
		{
			HyLogUtil.logInfo("解析zip头异常：" + surveyDesc);
		}
		return result;
	}

	/**
	 * 文件密码字符串 <br>
	 * @param file
	 * @return String
	 * @throws IOException
	 * @throws ZipException
	 */
	public static String getProjectPwd(File file) throws IOException, ZipException
	{
		// The empty string is returned both for a missing file and when no password is found, so
		// callers cannot tell the two apart.
		if (!FileUtil.fileExist(file)) return "";
		Survey result = getFileHeaderSurvey(file);
		if (result != null) return getSurveyPwd(result);
		String decryProjectFile = ProjectContentService.getDecryProjectFile(file);
		if (!FileUtil.fileExist(decryProjectFile)) return "";
		File decFile = new File(decryProjectFile);
		String curPwd = getPwdByZipFile(decFile);
		FileUtil.deleteFolder(decFile.getParent());
		return curPwd;
	}

	/**
	 * 获取zip服务类 <br>
	 * @param version
	 * @return CompressManager
	 */
	private static CompressManager getSaveProjectCompress(String version)
	{
		return ProjectCryptManager.getCompressService(version);
	}

	/**
	 * 功能描述：把指定目录下的文件压成zip格式的压缩文件 <br>
	 * @param toZipFolder 要进行压缩的文件目录
	 * @param saveFile 被压缩后存放的zip文件
	 * @return boolean
	 */
	public static boolean zipFile(Survey survey, File toZipFolder, String saveFile)
	{
		// Saves with the fixed version string "9.10", which selects the compress service.
		return zipFile(survey, toZipFolder, saveFile, "9.10");
	}

	/**
	 * 功能描述：把文件压成zip格式的压缩文件 <br>
	 * @param toZipFolder 要进行压缩的文件目录
	 * @param saveFile 被压缩后存放的zip文件
	 * @return boolean
	 */
	public static boolean zipFile(Survey survey, File toZipFolder, String saveFile,
		String version)
	{
		boolean result = true;
		//先删除已存在的保存文件
		File saveF = new File(saveFile);
		if (saveF.exists() && saveF.isFile()) saveF.delete();
		// Changes the caller's Survey in place before it becomes the archive comment.
		removeUnuseItem(survey);
		CompressManager compService = getSaveProjectCompress(version);
		ICompressCommentService commentService = compService.getCommentService();
		// Without a comment service the archive is written with no Survey attached.
		if (commentService != null) commentService.setCommentObject(survey);
		try
		{
			compService.zip(toZipFolder, saveF);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 去除打开工程时的额外信息 <br>
	 * @param survey
	 */
	private static void removeUnuseItem(Survey survey)
	{
		List<SurveyItem> surveyItems = survey.getSurveyItems();
		Iterator<SurveyItem> iterator = surveyItems.iterator();
		// Names of the items to keep; for example, with items "工程名称" and "备注", only "工程名称"
		// remains.
		Set<String> exGrpNames = CollectionUtil.createSet(new String[] { "工程名称", "工程编号", "费用定额",
			"总造价", "计价方式", "编制类型", "密码", "地市", "区县", "综合价信息价", "机械台班信息价", "材料库",
			"创建时间" });
		while (iterator.hasNext())
		{
			SurveyItem surveyItem = iterator.next();
			// Kept items are skipped, and every other item is removed through the iterator, which
			// allows the list to be edited during the loop.
			if (exGrpNames.contains(surveyItem.getName())) continue;
			iterator.remove();
		}
	}

	/**
	 * 获取文件打开时，zip的service <br>
	 * @return CompressManager
	 */
	private static CompressManager getOpenProjectCompress()
	{
		// Opening always uses the current project version constant, whatever version the file was
		// saved with.
		return ProjectCryptManager
			.getCompressService(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}

	/**
	 * 功能描述：解压zip文件 <br>
	 * @param srcFile 压缩文件
	 * @param desPath 需要解压到的目录
	 * @return boolean
	 */
	@Deprecated
	public static boolean unZipCompressFile(String srcFile, String desPath)
	{
		boolean result = false;
		try
		{
			getOpenProjectCompress().unzip(new File(srcFile), new File(desPath));
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * 根据文件获取文件进入密码 <br>
	 * @param zipFile
	 * @return String
	 * @throws IOException
	 */
	private static String getPwdByZipFile(File zipFile) throws IOException
	{
		Survey survey = getSurveyByZipInfo(zipFile);
		// A null Survey from an unreadable archive yields the empty string.
		return getSurveyPwd(survey);
	}

	/**
	 * 根据survey获取进入密码 <br>
	 * @param survey
	 * @return String
	 */
	public static String getSurveyPwd(Survey survey)
	{
		if (survey == null) return "";
		// The password is the value of the item named "密码", which is also on the keep list in
		// removeUnuseItem, so it survives saving.
		SurveyItem item = survey.getItemByName("密码");
		return item == null ? "" : item.getValue();
	}

	/**
	 * 根据压缩文件获取压缩路径中内容 <br>
	 * @param fileZip
	 * @return Survey
	 * @throws IOException
	 * @throws ZipException
	 */
	private static Survey getSurveyByZipInfo(File fileZip) throws IOException, ZipException
	{
		// A missing or zero-length file returns null before any compress service is fetched.
		if (!FileUtil.fileExist(fileZip) || fileZip.length() <= 0) return null;
		CompressManager compService = getOpenProjectCompress();
		ICompressCommentService commentService = compService.getCommentService();
		if (commentService != null)
		{
			Object obj = commentService.getCommentObject(fileZip);
			// A comment object of any other type, or no comment service at all, gives null.
			if (obj instanceof Survey) return (Survey) obj;
		}
		return null;
	}
}
