/*
 * Encrypts and decrypts with SM4 in CBC mode with PKCS#7 padding, taking the key and IV as text
 * held on the instance. Callers set the key, the IV and the hex flag first. Every operation then
 * converts both texts to bytes through bytesOf and builds a fresh cipher, so the setters may
 * change between calls and nothing carries over from one operation to the next. The file method
 * reads a file from an offset, decrypts the bytes in memory and writes the plain text to another
 * file.
 */
package com.drametia.sec.sm.cipher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 加解密（CBC 模式，PKCS#7 填充；Bouncy Castle 实现）。
 * <p>
 * 密钥与初始向量以文字给出：{@link #setHexString(boolean)} 为 true 时是 32 位十六进制文字，
 * 否则是 16 个字符（取其 UTF-8 字节，须恰为 16 字节）。
 */
public class SM4Utils {

	/** 分组、密钥与初始向量的字节数 */
	private static final int BLOCK_SIZE = 16;

	private String secretKey = "";

	private String iv = "";

	private boolean hexString = false;

	public SM4Utils() {
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	/**
	 * 密钥与初始向量的文字是否为十六进制。
	 */
	public void setHexString(boolean hexString) {
		this.hexString = hexString;
	}

	private byte[] bytesOf(String text) {
		// Checked on every call. E.g. "0123456789abcdef0123456789abcdef" in hex mode gives 16
		// bytes, and 16 ASCII characters in text mode give 16 bytes, but 16 CJK characters give 48
		// UTF-8 bytes and are rejected.
		byte[] bytes = hexString ? Util.hexStringToBytes(text) : (text == null ? null : text.getBytes(StandardCharsets.UTF_8));
		if (bytes == null || bytes.length != BLOCK_SIZE) {
			throw new IllegalStateException("SM4 key and IV must be 16 bytes");
		}
		return bytes;
	}

	/**
	 * SM4 的 CBC 加解密器（Bouncy Castle），PKCS#7 填充
	 * 
	 * @param key 16 字节密钥
	 * @param iv 16 字节初始向量
	 */
	public static PaddedBufferedBlockCipher createCipher(boolean encrypt, byte[] key, byte[] iv) {
		// Static and independent of the instance fields, so callers can build an SM4 cipher
		// directly from their own byte key and IV.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()),
				new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		return cipher;
	}

	private byte[] process(boolean encrypt, byte[] data) {
		PaddedBufferedBlockCipher cipher = createCipher(encrypt, bytesOf(secretKey), bytesOf(iv));
		// getOutputSize gives an upper bound. E.g. encrypting 20 bytes allocates 32, and
		// decrypting 32 bytes allocates 32 before doFinal strips the padding, so the array is
		// trimmed to the real length at the end.
		byte[] output = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, output, 0);
		try {
			// doFinal must write at the offset processBytes reached; it handles the last block and
			// adds or checks the padding.
			length += cipher.doFinal(output, length);
		} catch (InvalidCipherTextException | DataLengthException e) {
			throw new IllegalArgumentException("Bad SM4 cipher text: " + e.getMessage(), e);
		}
		return Arrays.copyOf(output, length);
	}

	/**
	 * CBC 加密，末尾按 PKCS#7 填充；null 为 null。
	 */
	public byte[] encryptData_CBC(byte[] data) {
		return data == null ? null : process(true, data);
	}

	/**
	 * CBC 解密并去掉 PKCS#7 填充；null 为 null。
	 * @throws IllegalArgumentException 密文长度不是 16 的倍数或填充不对（密钥或初始向量不对）
	 */
	public byte[] decryptData_CBC(byte[] data) {
		return data == null ? null : process(false, data);
	}

	/**
	 * 解密文件中自 startPos 起到文件末尾的密文，明文写入 target（已有的文件被替换）。
	 */
	public void decryptData_CBC(File source, int startPos, File target) throws IOException {
		byte[] data;
		try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
			long length = in.length() - startPos;
			// A startPos beyond the end of the file gives a negative length and is rejected; the
			// int limit keeps the array size representable.
			if (startPos < 0 || length < 0 || length > Integer.MAX_VALUE) {
				throw new IOException("Bad start position " + startPos);
			}
			data = new byte[(int) length];
			in.seek(startPos);
			in.readFully(data);
		}
		byte[] plain;
		try {
			plain = decryptData_CBC(data);
		} catch (IllegalArgumentException e) {
			// Decryption failures are rewrapped, so this overload reports every error as
			// IOException.
			throw new IOException(e.getMessage(), e);
		}
		// FileOutputStream truncates an existing target. It is opened only after decryption
		// succeeds, so bad cipher text leaves the target untouched.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
			out.write(plain);
		}
	}
}
