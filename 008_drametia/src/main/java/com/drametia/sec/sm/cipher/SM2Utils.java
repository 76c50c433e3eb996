package com.drametia.sec.sm.cipher;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2 公钥加解密（GB/T 32918.4-2016，推荐曲线 sm2p256v1，杂凑 SM3）。
 * <p>
 * 新建时生成一对密钥；私钥为 32 字节大端整数，公钥为未压缩点 04||x||y（65 字节）。
 * 密文格式为 C1||C3||C2：C1 为 65 字节未压缩点，C3 为 32 字节 SM3 值，C2 与明文等长。
 */
public class SM2Utils {

	private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);

	private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);

	private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);

	private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);

	private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);

	private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	private static final int FIELD_SIZE = 32;

	private static final BigInteger THREE = BigInteger.valueOf(3);

	private static final SecureRandom RANDOM = new SecureRandom();

	private BigInteger privateKey;

	private BigInteger[] publicKey;

	/**
	 * 新建并生成一对密钥。
	 */
	public SM2Utils() {
		BigInteger d;
		do {
			d = new BigInteger(N.bitLength(), RANDOM);
		} while (d.signum() <= 0 || d.compareTo(N.subtract(BigInteger.ONE)) >= 0);
		privateKey = d;
		publicKey = multiply(new BigInteger[] { GX, GY }, d);
	}

	public byte[] getPriKey() {
		return toFixed(privateKey);
	}

	/**
	 * 设置私钥（大端整数），公钥随之改为其对应的公钥。
	 */
	public void setPriKey(byte[] key) {
		BigInteger d = new BigInteger(1, key);
		if (d.signum() <= 0 || d.compareTo(N) >= 0) {
			throw new IllegalArgumentException("Bad SM2 private key");
		}
		privateKey = d;
		publicKey = multiply(new BigInteger[] { GX, GY }, d);
	}

	public byte[] getPubKey() {
		return encodePoint(publicKey);
	}

	/**
	 * 设置公钥（未压缩点 04||x||y）。
	 */
	public void setPubKey(byte[] key) {
		BigInteger[] point = decodePoint(key);
		if (point == null) {
			throw new IllegalArgumentException("Bad SM2 public key");
		}
		publicKey = point;
	}

	/**
	 * 以公钥加密。
	 * @throws IOException 数据为空
	 */
	public byte[] encrypt(byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			throw new IOException("Nothing to encrypt");
		}
		while (true) {
			BigInteger k;
			do {
				k = new BigInteger(N.bitLength(), RANDOM);
			} while (k.signum() <= 0 || k.compareTo(N) >= 0);
			byte[] c1 = encodePoint(multiply(new BigInteger[] { GX, GY }, k));
			BigInteger[] s = multiply(publicKey, k);
			byte[] x2 = toFixed(s[0]);
			byte[] y2 = toFixed(s[1]);
			byte[] t = kdf(x2, y2, data.length);
			if (allZero(t)) {
				continue;
			}
			byte[] c2 = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				c2[i] = (byte) (data[i] ^ t[i]);
			}
			byte[] c3 = new SM3().update(x2).update(data).update(y2).digest();
			byte[] result = new byte[c1.length + c3.length + c2.length];
			System.arraycopy(c1, 0, result, 0, c1.length);
			System.arraycopy(c3, 0, result, c1.length, c3.length);
			System.arraycopy(c2, 0, result, c1.length + c3.length, c2.length);
			return result;
		}
	}

	/**
	 * 以私钥解密。
	 * @throws IOException 密文格式不对或校验不符（密钥不对或密文被改动）
	 */
	public byte[] decrypt(byte[] data) throws IOException {
		int c1Length = 1 + 2 * FIELD_SIZE;
		if (data == null || data.length <= c1Length + SM3.DIGEST_SIZE) {
			throw new IOException("Bad SM2 cipher text");
		}
		BigInteger[] c1 = decodePoint(Arrays.copyOfRange(data, 0, c1Length));
		if (c1 == null) {
			throw new IOException("Bad SM2 cipher text");
		}
		byte[] c3 = Arrays.copyOfRange(data, c1Length, c1Length + SM3.DIGEST_SIZE);
		byte[] c2 = Arrays.copyOfRange(data, c1Length + SM3.DIGEST_SIZE, data.length);
		BigInteger[] s = multiply(c1, privateKey);
		byte[] x2 = toFixed(s[0]);
		byte[] y2 = toFixed(s[1]);
		byte[] t = kdf(x2, y2, c2.length);
		if (allZero(t)) {
			throw new IOException("Bad SM2 cipher text");
		}
		byte[] plain = new byte[c2.length];
		for (int i = 0; i < c2.length; i++) {
			plain[i] = (byte) (c2[i] ^ t[i]);
		}
		byte[] u = new SM3().update(x2).update(plain).update(y2).digest();
		if (!Arrays.equals(u, c3)) {
			throw new IOException("SM2 check value does not match");
		}
		return plain;
	}

	/** 密钥派生函数：SM3(x2||y2||ct) 依次相接，ct 为从 1 起的 32 位计数 */
	private static byte[] kdf(byte[] x2, byte[] y2, int length) {
		byte[] result = new byte[length];
		int ct = 1;
		for (int off = 0; off < length; off += SM3.DIGEST_SIZE, ct++) {
			byte[] counter = { (byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct };
			byte[] h = new SM3().update(x2).update(y2).update(counter).digest();
			System.arraycopy(h, 0, result, off, Math.min(SM3.DIGEST_SIZE, length - off));
		}
		return result;
	}

	private static boolean allZero(byte[] bytes) {
		for (byte b : bytes) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static byte[] toFixed(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length == FIELD_SIZE) {
			return bytes;
		}
		byte[] result = new byte[FIELD_SIZE];
		if (bytes.length > FIELD_SIZE) {
			System.arraycopy(bytes, bytes.length - FIELD_SIZE, result, 0, FIELD_SIZE);
		} else {
			System.arraycopy(bytes, 0, result, FIELD_SIZE - bytes.length, bytes.length);
		}
		return result;
	}

	private static byte[] encodePoint(BigInteger[] point) {
		byte[] result = new byte[1 + 2 * FIELD_SIZE];
		result[0] = 0x04;
		System.arraycopy(toFixed(point[0]), 0, result, 1, FIELD_SIZE);
		System.arraycopy(toFixed(point[1]), 0, result, 1 + FIELD_SIZE, FIELD_SIZE);
		return result;
	}

	/** 未压缩点，不在曲线上时为 null */
	private static BigInteger[] decodePoint(byte[] bytes) {
		if (bytes == null || bytes.length != 1 + 2 * FIELD_SIZE || bytes[0] != 0x04) {
			return null;
		}
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(bytes, 1, 1 + FIELD_SIZE));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(bytes, 1 + FIELD_SIZE, bytes.length));
		BigInteger[] point = { x, y };
		return onCurve(point) ? point : null;
	}

	static boolean onCurve(BigInteger[] point) {
		BigInteger x = point[0];
		BigInteger y = point[1];
		if (x.signum() < 0 || x.compareTo(P) >= 0 || y.signum() < 0 || y.compareTo(P) >= 0) {
			return false;
		}
		return y.multiply(y).subtract(x.pow(3).add(A.multiply(x)).add(B)).mod(P).signum() == 0;
	}

	/** 点加（null 为无穷远点） */
	private static BigInteger[] add(BigInteger[] p1, BigInteger[] p2) {
		if (p1 == null) {
			return p2;
		}
		if (p2 == null) {
			return p1;
		}
		BigInteger lambda;
		if (p1[0].equals(p2[0])) {
			if (!p1[1].equals(p2[1]) || p1[1].signum() == 0) {
				return null;
			}
			lambda = THREE.multiply(p1[0].pow(2)).add(A).multiply(p1[1].shiftLeft(1).modInverse(P)).mod(P);
		} else {
			lambda = p2[1].subtract(p1[1]).multiply(p2[0].subtract(p1[0]).modInverse(P)).mod(P);
		}
		BigInteger x3 = lambda.pow(2).subtract(p1[0]).subtract(p2[0]).mod(P);
		BigInteger y3 = lambda.multiply(p1[0].subtract(x3)).subtract(p1[1]).mod(P);
		return new BigInteger[] { x3, y3 };
	}

	/** 倍点 kP（null 为无穷远点） */
	static BigInteger[] multiply(BigInteger[] point, BigInteger k) {
		BigInteger[] result = null;
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			result = add(result, result);
			if (k.testBit(i)) {
				result = add(result, point);
			}
		}
		return result;
	}
}
