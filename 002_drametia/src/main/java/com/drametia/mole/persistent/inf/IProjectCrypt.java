/*
 * Contract for encrypting a project folder into a compressed file and for decrypting a project
 * file's content into blocks in a folder, chosen per version by ProjectCryptManager.
 */
package com.drametia.mole.persistent.inf;

import java.io.File;
import java.io.IOException;

public interface IProjectCrypt {
	/**
	 * 工程部分加密
	 *
	 * @param fileValues 需要加密的文件键值信息
	 * @param srcFolder  需要加密的源文件夹
	 * @param desDst     加密后压缩文件保存路径
	 * @throws IOException
	 */
	void encryptProject(byte[] fileValues, File srcFolder, File desDst) throws IOException;

	/**
	 * 工程部分解密
	 *
	 * @param profile 工程文件对象
	 * @param mode    类型
	 * @param desDir  保存解密文件块
	 * @throws IOException
	 */
	void decryptProjectContent(File profile, int mode, File desDir) throws IOException;


}
