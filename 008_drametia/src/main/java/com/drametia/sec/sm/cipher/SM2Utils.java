/*
 * Holds one SM2 key pair and encrypts or decrypts with it. The constructor generates a fresh pair.
 * setPriKey replaces both halves consistently, while setPubKey replaces only the public point, so
 * decrypt keeps using the private key already held. The curve domain and the random source are
 * static and shared by all instances. Each encrypt or decrypt builds its own engine, so no cipher
 * state passes between calls.
 */
package com.drametia.sec.sm.cipher;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 公钥加解密（GB/T 32918.4-2016，推荐曲线 sm2p256v1，杂凑 SM3；Bouncy Castle 实现）。
 * <p>
 * 新建时生成一对密钥；私钥为 32 字节大端整数，公钥为未压缩点 04||x||y（65 字节）。
 * 密文格式为 C1||C3||C2：C1 为 65 字节未压缩点，C3 为 32 字节 SM3 值，C2 与明文等长。
 */
public class SM2Utils {

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(),
			CURVE.getN(), CURVE.getH());

	/**
	 * The byte length of a scalar or coordinate on this 256-bit curve.
	 */
	private static final int FIELD_SIZE = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	private BigInteger privateKey;

	private ECPoint publicKey;

	/**
	 * 新建并生成一对密钥。
	 */
	public SM2Utils() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		privateKey = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
		publicKey = ((ECPublicKeyParameters) pair.getPublic()).getQ();
	}

	public byte[] getPriKey() {
		// asUnsignedByteArray left-pads with zeros, so a small scalar still encodes to 32 bytes.
		return BigIntegers.asUnsignedByteArray(FIELD_SIZE, privateKey);
	}

	/**
	 * 设置私钥（大端整数），公钥随之改为其对应的公钥。
	 */
	public void setPriKey(byte[] key) {
		BigInteger d = new BigInteger(1, key);
		// The scalar must lie in 1..n-1, where n is the curve order. It is read as unsigned, so
		// leading zero bytes in key are accepted.
		if (d.signum() <= 0 || d.compareTo(DOMAIN.getN()) >= 0) {
			throw new IllegalArgumentException("Bad SM2 private key");
		}
		privateKey = d;
		// Derives the public point as d·G and normalizes it to affine coordinates, so getEncoded
		// yields plain x and y.
		publicKey = DOMAIN.getG().multiply(d).normalize();
	}

	public byte[] getPubKey() {
		return publicKey.getEncoded(false);
	}

	/**
	 * 设置公钥（未压缩点 04||x||y）。
	 */
	public void setPubKey(byte[] key) {
		try {
			publicKey = CURVE.getCurve().decodePoint(key);
		} catch (RuntimeException e) {
			// Any runtime failure from decoding the point is reported as IllegalArgumentException.
			throw new IllegalArgumentException("Bad SM2 public key", e);
		}
	}

	/**
	 * 以公钥加密。
	 * @throws IOException 数据为空
	 */
	public byte[] encrypt(byte[] data) throws IOException {
		// Null and empty input are rejected before the engine runs. The output is therefore always
		// 97 bytes longer than the data: a 65-byte C1 plus a 32-byte C3.
		if (data == null || data.length == 0) {
			throw new IOException("Nothing to encrypt");
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// The engine draws its ephemeral key from the shared random, so encrypting the same data
		// twice gives different cipher text.
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN), RANDOM));
		try {
			return engine.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * 以私钥解密。
	 * @throws IOException 密文格式不对或校验不符（密钥不对或密文被改动）
	 */
	public byte[] decrypt(byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("Bad SM2 cipher text");
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(privateKey, DOMAIN));
		try {
			return engine.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException | RuntimeException e) {
			throw new IOException("Bad SM2 cipher text", e);
		}
	}
}
