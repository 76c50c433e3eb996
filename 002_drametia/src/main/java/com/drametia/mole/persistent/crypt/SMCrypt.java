/*
 * BaseCrypt variant that runs the content through an SM4 block cipher built by SM4Utils. The key
 * and the IV are each derived from text by an MD5 digest on every call.
 */
package com.drametia.mole.persistent.crypt;

import com.drametia.sec.sm.cipher.SM4Utils;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 内容区以国密 SM4 加密的工程文件：CBC 模式、PKCS#7 填充；
 * 16 字节的密钥与初始向量分别取密钥文字、向量文字（UTF-8）的 MD5 摘要
 */
public class SMCrypt extends BaseCrypt {

	private final String key;

	private final String iv;

	public SMCrypt(String key, String iv) {
		// A null key or IV is treated as empty text, so the instance never holds null.
		this.key = key == null ? "" : key;
		this.iv = iv == null ? "" : iv;
	}

	private static byte[] md5(String text) throws IOException {
		try {
			// MD5 always yields 16 bytes, which fits the 16-byte key and IV that SM4 uses.
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	private PaddedBufferedBlockCipher createCipher(boolean encrypt) throws IOException {
		return SM4Utils.createCipher(encrypt, md5(key), md5(iv));
	}

	@Override
	protected void encrypt(InputStream in, OutputStream out) throws IOException {
		// Same pattern as DESCrypt: the non-closing wrapper lets close() write the final padded
		// block while the file stream stays open.
		CipherOutputStream cos = new CipherOutputStream(new NonClosingOutputStream(out), createCipher(true));
		copy(in, cos);
		cos.close();
	}

	@Override
	protected void decrypt(InputStream in, OutputStream out) throws IOException {
		// The BouncyCastle CipherInputStream strips the padding at end of stream before the bytes
		// reach out.
		try (CipherInputStream cis = new CipherInputStream(in, createCipher(false))) {
			copy(cis, out);
		}
	}
}
