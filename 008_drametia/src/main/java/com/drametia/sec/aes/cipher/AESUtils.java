/*
 * Decrypts AES data given a text key. Both entry points build the same 16-byte key through keyOf
 * and use a fresh Cipher in decrypt mode: one takes Base64 text and returns a string, the other
 * takes a whole file's raw bytes and writes them to a stream the caller owns. No state is shared
 * between calls, so they can come in any order.
 */
package com.drametia.sec.aes.cipher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密（JDK 的 AES/ECB/PKCS5Padding）。
 * <p>
 * 密钥：密钥字符串的 UTF-8 字节，不足 16 字节时右补 0，多于 16 字节时取前 16 字节（AES-128）。
 * 密文：文字为 Base64，文件为原始字节。
 */
public class AESUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private AESUtils() {
	}

	private static SecretKeySpec keyOf(String key) {
		// Arrays.copyOf cuts the UTF-8 bytes at 16, which can split a multibyte character. A null
		// key is handled the same as an empty one.
		byte[] bytes = Arrays.copyOf((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), 16);
		return new SecretKeySpec(bytes, "AES");
	}

	/**
	 * 解密 Base64 密文，明文按 charset 转为文字。
	 * @throws GeneralSecurityException 密钥不对或密文不完整（如 IllegalBlockSizeException、BadPaddingException）
	 */
	public static String decrypt(String base64CipherText, String key, String charset) throws GeneralSecurityException {
		byte[] data;
		try {
			// Base64 errors are rewrapped, so callers need to catch only GeneralSecurityException
			// for bad input.
			data = Base64Utils.decode(base64CipherText);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not Base64 text", e);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		// Charset.forName throws unchecked exceptions for an unknown or null charset name, outside
		// the declared checked exception.
		return new String(cipher.doFinal(data), Charset.forName(charset));
	}

	/**
	 * 解密文件，明文写入 out（不关闭 out）。
	 */
	public static void decryptFile(String key, String filePath, OutputStream out) throws IOException, GeneralSecurityException {
		// The whole file is read into memory and decrypted in one doFinal call, so its size is
		// bounded by the heap and by array limits.
		byte[] data = Files.readAllBytes(Paths.get(filePath));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		out.write(cipher.doFinal(data));
		out.flush();
	}
}
