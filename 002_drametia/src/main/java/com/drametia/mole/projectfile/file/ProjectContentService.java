/*
 * Reads and writes the binary layout of a project file: the marker "MZF00", a four-byte big-endian
 * length, a text head handled by ProjectFileHead, then the encrypted project data. The readers
 * find where the encrypted data starts, also walking containers that begin with "MON" and hold
 * several nested blocks. They store the head's version in ProjectFileConstant.CUR_PROJECT_VERSINO,
 * and getDecryProjectFile then uses that version to choose the decryptor, so the header must be
 * read before decryption. The writers build the same layout from a version and an optional survey,
 * and I/O failures with short or empty messages are reported as a file-lock error.
 */
package com.drametia.mole.projectfile.file;

import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.persistent.inf.IProjectCrypt;
import com.drametia.mole.persistent.inf.ProjectCryptManager;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;

public class ProjectContentService {
	/**
	 * The five-character marker found at offset 0 of a plain project file and at the start of the
	 * project block inside a "MON" container.
	 */
	private static final String FILE_HEAD = "MZF00";
	private static final String MON_HEAD = "MON";
	
	/**
	 * 获取加密工程内容的字节偏移量，文件被删除或无法读取时抛出错误
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public static int getEncryProjectContent(File f) throws IOException{
		// Opens the file once to read three bytes. A "MON" prefix is handled on this same handle,
		// while other files are reopened by extractEncContent. The result is the offset of the
		// encrypted data, 0 when no MZF00 header is found, or -1 for a file under six bytes.
		if ( f.isFile() && f.exists()) {
			RandomAccessFile accessFile = null;
            try {
            	accessFile = new RandomAccessFile(f,"r");
            	
            	// 1.读文件头信息，判断文件头格式
            	byte[] monTagType = new byte[3];
            	// 读入文件头
            	accessFile.read(monTagType);
            	String monTag = new String(monTagType);	
            	
            	//带MON头的集成工程文件处理
            	if ( MON_HEAD.equals(monTag)){
            		return getEncryptPrjWithMonHeader(accessFile);
            	}
            	
            	//单独工程文件处理
            	return extractEncContent(f);
            	
            }catch(FileNotFoundException e) {
            	// Every failure path clears the stored version. An IOException thrown by
            	// extractEncContent also lands here and passes through createFileLockException a
            	// second time.
            	ProjectFileConstant.CUR_PROJECT_VERSINO = "";
            	e.printStackTrace();
            	throw new IOException("文件被删除，无法读取工程内容");
            }catch(IOException ie){
            	ProjectFileConstant.CUR_PROJECT_VERSINO = "";
            	throw createFileLockException(ie);
            } catch (Exception e) {
            	// Any other exception is rethrown as an IOException that carries only its message.
            	throw new IOException(e.getLocalizedMessage());
            }finally{
            	if (accessFile!=null){
            		accessFile.close();
            	}
            }
		}
		// Reached for directories and paths that do not exist.
		throw new IOException("文件被删除，无法读取工程内容");
	}
	
	public static String getDecryProjectFile(File fileSrc) throws IOException{
		String desPath="";
		// Returns null when fileSrc is not an existing file, and an empty string when the file is
		// shorter than six bytes (offset -1). Otherwise it returns the path of a newly written
		// temp.tmp. A file without the MZF00 marker gives offset 0, so its whole content goes to
		// the decryptor.
		if (fileSrc.exists() && fileSrc.isFile()) {
			int skipBytes = extractEncContent(fileSrc);
			//文件是一个加密工程文件，要解密出一个tmp文件用来返回
			if (skipBytes>=0) {
				// 工作目录\\Project\\时间戳毫秒数\\temp.tmp
				File projectFile = new File(SystemPathInfo.getWorkBenchPath(), "Project");
				// The folder is named by the current time in milliseconds, giving
				// <workbench>/Project/<millis>/temp.tmp.
				File tmpFile = new File(projectFile, String.valueOf(System.currentTimeMillis()));
				desPath = tmpFile.getPath() + File.separator;
				tmpFile.mkdirs();
				desPath = desPath + "temp.tmp";
				//解密到desPath文件
				getOpenProjectCrypt().decryptProjectContent(fileSrc, skipBytes, new File(desPath));
			}
			return desPath;
		}
		return null;
	}

	/**
	 * 获取打开当前工程文件version所对应的解密方法
	 * @return
	 */
	private static IProjectCrypt getOpenProjectCrypt() {
		// Depends on CUR_PROJECT_VERSINO from the latest header read, so it must run after
		// extractEncContent has read the same file.
		return ProjectCryptManager.getProjectCrypt(ProjectFileConstant.CUR_PROJECT_VERSINO);
	}
	

	/**
	 * 增加密码信息到工程概况中
	 * @param survey
	 * @param newPwd 为空则为去掉密码
	 * @return
	 */
	public static boolean addPwd2Survey(Survey survey,String newPwd){
		// Stores the MD5 hash of the password in the survey item named "密码", creating that item if
		// it is missing; a null or empty password clears the value. Returns true whenever survey
		// is non-null, even when hashing throws and the value is left unchanged.
		if (survey==null) return false;
		
		SurveyItem item = survey.getItemByName("密码");
		if (item==null){
			item = new SurveyItem();
			item.setName("密码");
			survey.add(item);
		}
		try {
			if (!StringUtil.isStringEmptyOrNull(newPwd)){
				item.setValue(MD5Util.getMD5(newPwd));
			}else{
				//去掉密码
				item.setValue("");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 获取加密的工程内容信息.
	 * @param f
	 * @return 加密区的字节偏移量，文件过短时为-1.
	 * @throws IOException
	 */
	private static int extractEncContent(File f) throws IOException{
		RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(f,"r");
			
			//0.文件长度小于6字节，返回-1
			int length = (int) accessFile.length();
        	// Files under six bytes are rejected before the five-byte marker is read.
        	if (length<6){
        		return -1;
        	}
        	
        	// 1.读文件头信息，判断文件头格式
        	accessFile.seek(0);
        	byte[] readData = new byte[5];
        	// 读入文件头
        	accessFile.read(readData);
        	
        	String fheader = new String(readData);
        	// Layout: bytes 0–4 hold the marker, bytes 5–8 the head length N, bytes 9 to 8+N the
        	// head text, and the encrypted data starts at 9+N. For example, N = 120 gives offset
        	// 129.
        	if ( FILE_HEAD.equals(fheader)){
        		// 2.读取头描述剩余长度
        		accessFile.seek(5);
        		byte[] headLen = new byte[4];
        		accessFile.read(headLen);	
        		// 3.读取头描述内容
        		accessFile.seek(9);
        		int len = bytes2int(headLen);
        		// N must be positive and below length-8, so the head ends inside the file: a
        		// 200-byte file accepts N up to 191, which ends exactly at its last byte.
        		if (len<=0 || len>= (length-8)) {
        			throw new IOException("文件解析失败。");
        		}
        		byte[] head=new byte[len];
            	accessFile.read(head);
            	
            	String strHead = new String(head);
            	ProjectFileHead fileHead = new ProjectFileHead();
            	fileHead.parseFileHead(strHead);
            	
            	// Records the head's version for the later choice of decryptor.
            	ProjectFileConstant.CUR_PROJECT_VERSINO = fileHead.getVersion();
            	
            	return (9 + len);
        	}else{
        		// A file without the marker is treated as data starting at offset 0, and the
        		// stored version is cleared.
        		ProjectFileConstant.CUR_PROJECT_VERSINO = "";
        		return 0;
        	}
    	}catch(FileNotFoundException e) {
    		ProjectFileConstant.CUR_PROJECT_VERSINO = "";
    		// The empty message makes createFileLockException substitute the fixed lock message,
    		// so a missing file is reported as locked here.
    		throw createFileLockException(new IOException(""));
    	}catch(IOException ie){
    		ProjectFileConstant.CUR_PROJECT_VERSINO = "";
    		throw createFileLockException(ie);
    	} catch (Exception e) {
        	throw new IOException(e.getLocalizedMessage());
        }finally{
        	if (accessFile!=null){
        		accessFile.close();
        	}
        }
	}
	
	/**
	 * 读取工程文件头文件内容，返回一个ProjectFileHead对象.
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public static ProjectFileHead scanProjectHeader(File f) throws IOException{
		
		// Parses the head the same way as extractEncContent but returns it, or null when the
		// marker is missing, and never changes CUR_PROJECT_VERSINO.
		RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(f,"r");
			
			//0.文件长度小于6字节时，先读取全部内容
            int length = (int) accessFile.length();
            if (length<6){
            	byte[] test = new byte[length];
            	accessFile.read(test);
            }
            
            // 1.读文件头信息，判断文件头格式
            accessFile.seek(0);
            byte[] readData = new byte[5];
            // 读入文件头
            accessFile.read(readData);
            
            String fheader = new String(readData);
            if ( FILE_HEAD.equals(fheader)){
            	// 2.读取头描述剩余长度
            	accessFile.seek(5);
            	byte[] headLen = new byte[4];
            	accessFile.read(headLen);	
            	// 3.读取头描述内容
            	accessFile.seek(9);
            	int len = bytes2int(headLen);
            	// Same bound as in extractEncContent; for a file of six to eight bytes, length-8
            	// is at most 0, so every head length is rejected.
            	if (len<=0 || len>= (length-8)) {
            		throw new IOException("工程文件解析出错。");
            	}
            	byte[] head=new byte[len];
                accessFile.read(head);
                
                String strHead = new String(head);
                ProjectFileHead fileHead = new ProjectFileHead();
                fileHead.parseFileHead(strHead);
                return fileHead;
            }else{
            	return null;
            }
		}catch(FileNotFoundException e) {
        	throw createFileLockException(new IOException(""));
        }catch(IOException ie){
        	throw createFileLockException(ie);
        } catch (Exception e) {
        	throw new IOException(e.getLocalizedMessage());
        }finally{
        	if (accessFile!=null){
        		accessFile.close();
        	}
        }
	}
	
	/**
	 * 为工程数据被加密后的文件，添加一个“占位”的头文件
	 * @param content
	 * @param fileVersion
	 * @return
	 */
	public static byte[] addHeader2Project(byte[] content, String fileVersion){
		byte[] result = null;
		
		// Builds marker + four-byte head length + head text + content. The head carries only the
		// version and software info, with no survey.
		ProjectFileHead fileHead = new ProjectFileHead();
		fileHead.setVersion(fileVersion);
		
		String version = fileHead.genFileHead();
		
		//头长度用4个字节存储
		int size = version.length();
		byte[] bSize = int2bytes(size);
		
		// pos is the write cursor: the marker goes at 0, the length at 5, the head at 9, then the
		// content.
		int pos = FILE_HEAD.getBytes().length;
		int totalLen = pos + bSize.length + version.getBytes().length + content.length;
		
		result = new byte[totalLen];
		System.arraycopy(FILE_HEAD.getBytes(), 0, result, 0, pos);
		System.arraycopy(bSize, 0, result, pos, bSize.length);
		
		pos += bSize.length;
		System.arraycopy(version.getBytes(), 0, result, pos, version.getBytes().length);
		pos += version.getBytes().length;
		System.arraycopy(content, 0, result, pos, content.length);
		
		return result;
	}
	
	/**
	 * 获取工程文件头的字节流
	 * @param survey
	 * @param fileVersion
	 * @return
	 * 			文件头的字节流
	 */
	public static byte[] getProjectHeader(Survey survey,String fileVersion){
		byte[] result = null;
		
		// Same layout but without content; the survey is serialised to XML and embedded in the
		// head. The stored length is the head's byte count in the platform default charset.
		ProjectFileHead fileHead = new ProjectFileHead();
		fileHead.setVersion(fileVersion);
		
		String xml = PersistentUtil.getXStream().toXML(survey);
		fileHead.setSurveyDesc(xml);
		
		String headContent = fileHead.genFileHead();
		
		//头长度用4个字节存储
		int size = headContent.getBytes().length;
		byte[] bSize = int2bytes(size);
		
		int pos = FILE_HEAD.getBytes().length;
		int totalLen = pos + bSize.length + headContent.getBytes().length;
		
		result = new byte[totalLen];
		System.arraycopy(FILE_HEAD.getBytes(), 0, result, 0, pos);
		System.arraycopy(bSize, 0, result, pos, bSize.length);
		
		pos += bSize.length;
		System.arraycopy(headContent.getBytes(), 0, result, pos, headContent.getBytes().length);
		
		return result;
	}
	
	/**  
     * int转byte[]  
     * @param value 需要转换的int  
     * @return  高位在前的4字节数组
     */ 
	private static byte[] int2bytes(int value){ 
		// Big-endian order, so 300 becomes {0,0,1,44}, which bytes2int reads back as 300.
		byte[] result=new byte[4];
        // 由高位到低位  
        for (int i = 0; i < 4; i++) {
        	//右移位数最高为24
            int offset = (4 - 1 - i) * 8;
            result[i] = (byte) (value >>> offset);
        }
        return result;
	}
    
    /** 
     * byte数组中取int数值，适用于(高位在前，低位在后)的顺序，和int2bytes()配套使用 
     */  
    private static int bytes2int(byte[] values){  
    	int result=0;
        // Masking with 0xff keeps a negative byte such as (byte)0x80 from filling the upper bits
        // with ones. Only the first four bytes are read, so the array must hold at least four.
        int mask = 0x000000ff;
        int tmp = 0;
        for ( int i=0; i<4; i++) {
        	result <<= 8;
        	tmp = values[i] & mask;
        	result |= tmp;
        }
        return result;
    }
    
    /**
     * 带MON头的集成工程文件，存在嵌套的项目数据
     * 1.读取项目表;
     * 2.跳过各项目数据，找到工程文件头;
     * 3.读取文件头内容;
     * 4.解析文件头内容;
     * 5.返回加密区的字节偏移量，无法解析时为0;
     * @param accessFile
     * @return
     * @throws IOException
     */
    @Deprecated
    private static int getEncryptPrjWithMonHeader(RandomAccessFile accessFile) throws IOException{
    	// 1.读取项目表
    	
    	// 1.1.读取项目表长度信息
    	accessFile.seek(3);
    	// "MON" layout: a 3-byte tag, a 4-byte table length L, a 4-byte path length P, then L+P
    	// bytes. After that comes either the MZF00 block or further blocks of [4-byte
    	// length][4-byte path length][data][path].
    	byte[] monLength = new byte[4];
    	accessFile.read(monLength);	
    	
    	// 1.2.读取项目表
    	int len = bytes2int(monLength);
    	// 读取路径长度
    	accessFile.seek(3 + 4);
    	byte[] pathLen = new byte[4];
    	accessFile.read(pathLen);	
    	int pathLength = bytes2int(pathLen);
    	
    	// The first candidate block starts at 11+L+P; for example, L = 100 and P = 20 gives offset
    	// 131.
    	accessFile.seek(len + 3 + 4 + 4 + pathLength);
    	byte[] projectHead = new byte[5];
    	accessFile.read(projectHead);
    	
    	String head = new String(projectHead);
    	// 项目表长度 + MON头 + 长度头 + 路径长度头 + 路径长度
    	int currentLen = len + 3 + 4 + 4 + pathLength;
    	// 多项目数据
    	while(!FILE_HEAD.equals(head)){
    		// Each block that is not the project block is skipped by its two stored lengths plus
    		// their own 8 bytes. A read of fewer than five bytes at the next position, including
    		// end of file, ends the search with 0.
    		byte[] monLen = new byte[4];
    		byte[] path = new byte[4];
    		accessFile.seek(currentLen);
    		accessFile.read(monLen);
    		accessFile.seek(currentLen + 4);
    		accessFile.read(path);
    		
    		currentLen = currentLen + bytes2int(monLen) + bytes2int(path) + 8;
    		accessFile.seek(currentLen);
    		if (accessFile.read(projectHead) < projectHead.length) {
    			return 0;
    		}
    		
    		head = new String(projectHead);
    	}
    	
    	// 2.读取指定数据
      	accessFile.seek(currentLen+5);
		byte[] headLen = new byte[4];
		accessFile.read(headLen);	

		accessFile.seek(currentLen+9);
		int lenInt = bytes2int(headLen);
		// Head lengths outside 1 to 1023 are not parsed and give 0. Otherwise the version is
		// recorded, and the encrypted data starts 9+N bytes after the block start.
		if (lenInt>0 && lenInt<1024) {
			byte[] headByte = new byte[lenInt];
			accessFile.read(headByte);
			
			String strHead = new String(headByte);
			ProjectFileHead fileHead = new ProjectFileHead();
			fileHead.parseFileHead(strHead);
			
			ProjectFileConstant.CUR_PROJECT_VERSINO = fileHead.getVersion();
			// 头部分长度
			return currentLen + lenInt + 9;
		}
		
		return 0;
    }
    
    /**
     * Messages that are null, empty or shorter than six characters are replaced by the fixed
     * file-lock message; longer messages keep the original exception.
     */
    private static IOException createFileLockException(IOException e){
		String localizedMessage = e.getLocalizedMessage();
		if (StringUtil.isStringEmptyOrNull(localizedMessage)
			|| localizedMessage.length()<6){
			return new IOException("另一个程序已锁定文件的一部分，进程无法访问。");
		}
		return e;
		
	}
}
