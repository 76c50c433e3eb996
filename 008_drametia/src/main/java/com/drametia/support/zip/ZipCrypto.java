package com.drametia.support.zip;

import java.nio.charset.StandardCharsets;

/**
 * zip 的传统加密（PKWARE APPNOTE 6.1 “Traditional PKWARE Encryption”）：以密码初始化三个密钥，逐字节加解密。
 */
final class ZipCrypto {

	private static final int[] CRC_TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	private int key0 = 0x12345678;

	private int key1 = 0x23456789;

	private int key2 = 0x34567890;

	ZipCrypto(String password) {
		for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
			updateKeys(b);
		}
	}

	private static int crc32(int crc, byte b) {
		return CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}

	private void updateKeys(byte b) {
		key0 = crc32(key0, b);
		key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
		key2 = crc32(key2, (byte) (key1 >>> 24));
	}

	private int streamByte() {
		int temp = (key2 | 2) & 0xFFFF;
		return ((temp * (temp ^ 1)) >>> 8) & 0xFF;
	}

	void encrypt(byte[] data, int off, int len) {
		for (int i = off; i < off + len; i++) {
			byte plain = data[i];
			data[i] = (byte) (plain ^ streamByte());
			updateKeys(plain);
		}
	}

	void decrypt(byte[] data, int off, int len) {
		for (int i = off; i < off + len; i++) {
			byte plain = (byte) (data[i] ^ streamByte());
			data[i] = plain;
			updateKeys(plain);
		}
	}
}
