package com.drametia.mole.persistent.crypt;

import com.drametia.sec.sm.cipher.SM4;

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

	private static final int BUFFER_SIZE = 64 * 1024;

	private final String key;

	private final String iv;

	public SMCrypt(String key, String iv) {
		this.key = key == null ? "" : key;
		this.iv = iv == null ? "" : iv;
	}

	private static byte[] md5(String text) throws IOException {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void encrypt(InputStream in, OutputStream out) throws IOException {
		SM4 engine = new SM4(md5(key));
		byte[] chain = md5(iv);
		byte[] buffer = new byte[BUFFER_SIZE];
		byte[] block = new byte[SM4.BLOCK_SIZE];
		int pending = 0;
		int n;
		while ((n = readFully(in, buffer)) > 0) {
			for (int i = 0; i < n; i++) {
				block[pending++] = buffer[i];
				if (pending == SM4.BLOCK_SIZE) {
					encryptBlock(engine, block, chain, out);
					pending = 0;
				}
			}
			if (n < buffer.length) {
				break;
			}
		}
		// PKCS#7 填充：总补满一个分组，长度恰为整组时补一整组
		int pad = SM4.BLOCK_SIZE - pending;
		for (int i = pending; i < SM4.BLOCK_SIZE; i++) {
			block[i] = (byte) pad;
		}
		encryptBlock(engine, block, chain, out);
	}

	private static void encryptBlock(SM4 engine, byte[] block, byte[] chain, OutputStream out) throws IOException {
		for (int i = 0; i < SM4.BLOCK_SIZE; i++) {
			block[i] ^= chain[i];
		}
		engine.processBlock(block, 0, chain, 0, true);
		out.write(chain, 0, SM4.BLOCK_SIZE);
	}

	@Override
	protected void decrypt(InputStream in, OutputStream out) throws IOException {
		SM4 engine = new SM4(md5(key));
		byte[] chain = md5(iv);
		byte[] cipherBlock = new byte[SM4.BLOCK_SIZE];
		byte[] plain = new byte[SM4.BLOCK_SIZE];
		byte[] previous = null;
		while (true) {
			int n = readFully(in, cipherBlock);
			if (n == 0) {
				break;
			}
			if (n < SM4.BLOCK_SIZE) {
				throw new IOException("工程文件解析失败：内容不完整。");
			}
			if (previous != null) {
				out.write(previous, 0, SM4.BLOCK_SIZE);
			}
			engine.processBlock(cipherBlock, 0, plain, 0, false);
			for (int i = 0; i < SM4.BLOCK_SIZE; i++) {
				plain[i] ^= chain[i];
			}
			System.arraycopy(cipherBlock, 0, chain, 0, SM4.BLOCK_SIZE);
			previous = plain.clone();
		}
		if (previous == null) {
			throw new IOException("工程文件解析失败：内容为空。");
		}
		int pad = previous[SM4.BLOCK_SIZE - 1] & 0xff;
		if (pad < 1 || pad > SM4.BLOCK_SIZE) {
			throw new IOException("工程文件解析失败：密钥不符。");
		}
		for (int i = SM4.BLOCK_SIZE - pad; i < SM4.BLOCK_SIZE; i++) {
			if ((previous[i] & 0xff) != pad) {
				throw new IOException("工程文件解析失败：密钥不符。");
			}
		}
		out.write(previous, 0, SM4.BLOCK_SIZE - pad);
	}

	/**
	 * 读满缓冲区或读到流尾
	 * 
	 * @return 读到的字节数
	 */
	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}
}
