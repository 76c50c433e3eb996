/*
 * BaseCrypt variant that encrypts and decrypts the content with a JDK DES Cipher. Each call builds
 * a fresh Cipher from the key text and the algorithm string.
 */
package com.drametia.mole.persistent.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 内容区以 DES 加密的工程文件（JDK 的 DES 实现，密钥取密钥文字 UTF-8 字节的前 8 个）
 */
public class DESCrypt extends BaseCrypt {

	private static final String DEFAULT_ALGORITHM = "DES";

	/** 未给出密钥时使用的密钥 */
	private static final String DEFAULT_KEY = "DES_SECRET_PLACEHOLDER_0";

	/** 加密方式，如 "DES" 或 "DES/ECB/PKCS5Padding" */
	private final String algorithm;

	private final String key;

	public DESCrypt() {
		this(DEFAULT_ALGORITHM, DEFAULT_KEY);
	}

	public DESCrypt(String algorithm, String key) {
		// A null or empty algorithm falls back to plain "DES". A null key falls back to the
		// default key, but an empty key is used as given.
		this.algorithm = algorithm == null || algorithm.isEmpty() ? DEFAULT_ALGORITHM : algorithm;
		this.key = key == null ? DEFAULT_KEY : key;
	}

	private Cipher createCipher(int mode) throws IOException {
		try {
			byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
			// DESKeySpec needs at least 8 bytes, so a shorter key is padded with zero bytes; for
			// example, "abc" gives 3 key bytes followed by 5 zeros. Bytes beyond the first 8 are
			// ignored by DESKeySpec.
			if (keyBytes.length < DESKeySpec.DES_KEY_LEN) {
				byte[] padded = new byte[DESKeySpec.DES_KEY_LEN];
				System.arraycopy(keyBytes, 0, padded, 0, keyBytes.length);
				keyBytes = padded;
			}
			SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
			// The key is always built as a DES key, while the Cipher uses the configured
			// transformation. With plain "DES", the provider's default mode and padding apply.
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode, secretKey);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("DES 加解密初始化失败：" + e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void encrypt(InputStream in, OutputStream out) throws IOException {
		// NonClosingOutputStream lets cos.close() write the final padded block without closing the
		// file stream, which encryptProject still owns and closes.
		CipherOutputStream cos = new CipherOutputStream(new NonClosingOutputStream(out), createCipher(Cipher.ENCRYPT_MODE));
		copy(in, cos);
		// close is required; without it the final cipher block is never written and the file
		// cannot be decrypted.
		cos.close();
	}

	@Override
	protected void decrypt(InputStream in, OutputStream out) throws IOException {
		// Closing cis also closes in; the caller's own try-with-resources then closes it a second
		// time.
		try (CipherInputStream cis = new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE))) {
			copy(cis, out);
		}
	}
}
