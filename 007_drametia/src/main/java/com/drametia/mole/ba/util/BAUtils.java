/*
 * Decrypts an encrypted project file, choosing between two layouts by its first four bytes. The
 * "ZJBA" layout is RSA-decrypted block by block with the embedded public key, straight into the
 * target. The "ZJB2" layout holds a length-prefixed, RSA-encrypted SM4 key, and the bytes after it
 * are decrypted with SM4 in CBC mode. Results come back as 0 for success or a negative error code
 * rather than as exceptions.
 */
package com.drametia.mole.ba.util;

import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.sec.sm.cipher.SM4Utils;
import com.drametia.sec.sm.cipher.Util;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class BAUtils {

	private final static String FILE_HEADER = "ZJBA";
	private final static String FILE_HEADER2 = "ZJB2";
	/**
	 * 非对称加密密钥算法
	 */
	private static final String KEY_ALGORITHM = "RSA";

	/**
	 * Each RSA ciphertext block handed to doFinal is at most this many bytes; it must equal the
	 * key's modulus length for decryption to succeed.
	 */
	private static final int MAX_DECRYPT_BLOCK = 128;
	/**
	 * Codes returned by decryptBAFile; success is 0, and BAProjectHandler only checks for
	 * non-zero.
	 */
	private static final int ERROR_FILE_NOT_EXIST = -1;
	private static final int ERROR_FILE_FORMAT = -2;
	private static final int ERROR_FAIL_CREAT_DIR = -3;
	private static final int ERROR_FAIL_DECRYPT = -4;
	/**
	 * Base64 X.509 public key used by both layouts.
	 */
	private final static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVBbNJUJzKJqeTp5nidZ9ln2rPH50PRiwEOO+yR/PcyQWRq7nR6l+Sh4Ii0UW/Db6BouSy+bByLkIeZc/8hlRzv7xWhKoIvle2awDQea2xF45RGMrUVd63TxSyV3pfFEPG2VKbl5AHN89NLroiDZ2OqX4NHUrujtvd1LwAO+oSXwIDAQAB";

	public static int decryptBAFile(File src, File target) {
		if (!FileUtil.fileExist(src)) {
			return ERROR_FILE_NOT_EXIST;
		}
		// Four bytes or fewer can hold at most the header, so there is nothing to decrypt.
		if (src.length() <= 4) {
			return ERROR_FILE_FORMAT;
		}
		File parentFile = target.getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			boolean mkdirs = parentFile.mkdirs();
			if (!mkdirs) {
				return ERROR_FAIL_CREAT_DIR;
			}
		}
		// Deleting first means a run that fails later leaves no stale output from an earlier run
		// at this path.
		if (target.exists()) {
			target.delete();
		}
		InputStream in = null;
		byte[] headerByte = new byte[4];
		try {
			in = new FileInputStream(src);
			in.read(headerByte);
		} catch (FileNotFoundException e) {
			return ERROR_FILE_NOT_EXIST;
		} catch (IOException e) {
			return ERROR_FILE_FORMAT;
		} finally {
			// The header stream is closed here; each layout reopens the file and skips past the
			// header itself.
			IOUtil.close(in);
		}
		// Built with the platform charset; the two ASCII header strings compare the same under
		// common charsets.
		String header = new String(headerByte);
		if (FILE_HEADER.equals(header)) {
			return decryptFromBA(src, target);
		} else if (FILE_HEADER2.equals(header)) {
			return decryptFromBA2(src, target);
		} else {
			return ERROR_FILE_FORMAT;
		}
	}

	/**
	 * Skips the 4-byte header, then decrypts each chunk of up to 128 bytes as its own RSA block
	 * and writes the plaintext in order. For example, a 260-byte file gives two 128-byte blocks.
	 */
	private static int decryptFromBA(File src, File target) {

		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
		} catch (FileNotFoundException e) {
			return ERROR_FILE_NOT_EXIST;
		}
		OutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(target));
		} catch (FileNotFoundException e) {
			return ERROR_FILE_NOT_EXIST;
		}
		try {
			byte[] keyBytes = Base64Utils.decode(publicKey);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			Key publicK = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, publicK);
			in.skip(4);
			byte[] encodedData = new byte[MAX_DECRYPT_BLOCK];
			int read = 0;
			while ((read = in.read(encodedData)) != -1) {
				// Passing the read count lets a short final chunk be decrypted at its real length.
				byte[] decBytes = cipher.doFinal(encodedData, 0, read);
				out.write(decBytes);
			}
			return 0;
		} catch (Exception e) {
			HyLogUtil.logError(e.getMessage());
			return ERROR_FAIL_DECRYPT;
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	/**
	 * Layout: bytes 0–3 header, bytes 4–7 key length, then that many bytes of RSA-encrypted key,
	 * then SM4 ciphertext. startPos ends as 8 + size; with size 128 the data starts at byte 136.
	 */
	private static int decryptFromBA2(File srcFile, File targetFile) {
		InputStream in = null;
		String decKey = null;
		int startPos = 8;
		try {
			in = new FileInputStream(srcFile);
			// 文件头之后依次为4字节密钥长度和RSA加密的SM4密钥
			in.skip(4);
			byte[] bSize = new byte[4];
			in.read(bSize);
			int size = Util.byteToInt(bSize);
			// Rejects a negative length, or one longer than the bytes left after the 8-byte
			// prefix.
			if (size < 0 || size > srcFile.length() - startPos) {
				return ERROR_FILE_FORMAT;
			}
			startPos += size;
			byte[] enckey = new byte[size];
			in.read(enckey);
			byte[] decKeyByte = decryptByPublicKey(enckey, publicKey);
			decKey = Util.byteToString(decKeyByte);
		} catch (FileNotFoundException e) {
			return ERROR_FILE_NOT_EXIST;
		} catch (IOException e) {
			return ERROR_FILE_FORMAT;
		} catch (Exception e) {
			HyLogUtil.logError(e.getMessage());
			return ERROR_FAIL_DECRYPT;
		} finally {
			IOUtil.close(in);
		}
		// The decrypted key text must be at least 64 characters long: characters 0–15 are the SM4
		// key and characters 48–63 are the IV.
		String key = decKey.substring(0, 16);
		String iv = decKey.substring(48, 64);
		try {
			SM4Utils sm4u = new SM4Utils();
			sm4u.setIv(iv);
			sm4u.setSecretKey(key);
			sm4u.setHexString(false);
			sm4u.decryptData_CBC(srcFile, startPos, targetFile);
			return 0;
		} catch (Exception e) {
			HyLogUtil.logError(e.getMessage());
			return ERROR_FAIL_DECRYPT;
		}
	}

	/**
	 * Decrypts in 128-byte blocks, calling doFinal on the whole buffer each time. The input length
	 * is therefore expected to be a multiple of MAX_DECRYPT_BLOCK, and the plaintext blocks are
	 * joined in order.
	 */
	private static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey) throws Exception {
		byte[] keyBytes = Base64Utils.decode(publicKey);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		Key publicK = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, publicK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(encryptedData);
		byte[] b = new byte[MAX_DECRYPT_BLOCK];
		// 对数据分段解密
		while ((in.read(b)) != -1) {
			byte[] cache = cipher.doFinal(b);
			out.write(cache);
		}
		in.close();
		byte[] decryptedData = out.toByteArray();
		out.close();
		return decryptedData;
	}
}
