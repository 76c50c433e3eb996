package com.drametia.sec.sm.cipher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * SM4 加解密（CBC 模式，PKCS#7 填充）。
 * <p>
 * 密钥与初始向量以文字给出：{@link #setHexString(boolean)} 为 true 时是 32 位十六进制文字，
 * 否则是 16 个字符（取其 UTF-8 字节，须恰为 16 字节）。
 */
public class SM4Utils {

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
		byte[] bytes = hexString ? Util.hexStringToBytes(text) : (text == null ? null : text.getBytes(StandardCharsets.UTF_8));
		if (bytes == null || bytes.length != SM4.BLOCK_SIZE) {
			throw new IllegalStateException("SM4 key and IV must be 16 bytes");
		}
		return bytes;
	}

	/**
	 * CBC 加密，末尾按 PKCS#7 填充；null 为 null。
	 */
	public byte[] encryptData_CBC(byte[] data) {
		if (data == null) {
			return null;
		}
		SM4 sm4 = new SM4(bytesOf(secretKey));
		byte[] chain = bytesOf(iv);
		int pad = SM4.BLOCK_SIZE - data.length % SM4.BLOCK_SIZE;
		byte[] input = Arrays.copyOf(data, data.length + pad);
		Arrays.fill(input, data.length, input.length, (byte) pad);
		byte[] output = new byte[input.length];
		byte[] block = new byte[SM4.BLOCK_SIZE];
		for (int off = 0; off < input.length; off += SM4.BLOCK_SIZE) {
			for (int i = 0; i < SM4.BLOCK_SIZE; i++) {
				block[i] = (byte) (input[off + i] ^ chain[i]);
			}
			sm4.processBlock(block, 0, output, off, true);
			chain = Arrays.copyOfRange(output, off, off + SM4.BLOCK_SIZE);
		}
		return output;
	}

	/**
	 * CBC 解密并去掉 PKCS#7 填充；null 为 null。
	 * @throws IllegalArgumentException 密文长度不是 16 的倍数或填充不对（密钥或初始向量不对）
	 */
	public byte[] decryptData_CBC(byte[] data) {
		if (data == null) {
			return null;
		}
		if (data.length == 0 || data.length % SM4.BLOCK_SIZE != 0) {
			throw new IllegalArgumentException("SM4 cipher text length must be a multiple of 16");
		}
		SM4 sm4 = new SM4(bytesOf(secretKey));
		byte[] chain = bytesOf(iv);
		byte[] output = new byte[data.length];
		for (int off = 0; off < data.length; off += SM4.BLOCK_SIZE) {
			sm4.processBlock(data, off, output, off, false);
			for (int i = 0; i < SM4.BLOCK_SIZE; i++) {
				output[off + i] ^= chain[i];
			}
			chain = Arrays.copyOfRange(data, off, off + SM4.BLOCK_SIZE);
		}
		return Arrays.copyOf(output, output.length - padLength(output));
	}

	private static int padLength(byte[] output) {
		int pad = output[output.length - 1] & 0xFF;
		if (pad < 1 || pad > SM4.BLOCK_SIZE) {
			throw new IllegalArgumentException("Bad SM4 padding");
		}
		for (int i = output.length - pad; i < output.length; i++) {
			if ((output[i] & 0xFF) != pad) {
				throw new IllegalArgumentException("Bad SM4 padding");
			}
		}
		return pad;
	}

	/**
	 * 解密文件中自 startPos 起到文件末尾的密文，明文写入 target（已有的文件被替换）。
	 */
	public void decryptData_CBC(File source, int startPos, File target) throws IOException {
		byte[] data;
		try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
			long length = in.length() - startPos;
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
			throw new IOException(e.getMessage(), e);
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
			out.write(plain);
		}
	}
}
