/*
 * Combines a symmetric CBC cipher (sm4Utils) with a key pair (sm2Utils). Each instance starts with
 * a random 16-character key and IV for encrypting data, and exports them encrypted under the key
 * pair so they can be stored next to the data. A reader builds a new instance, sets the stored
 * private key first, and then passes the encrypted key and IV, which replace the random ones.
 */
package com.drametia.mole.persistent.project.persist7_3;

import com.drametia.sec.sm.cipher.SM2Utils;
import com.drametia.sec.sm.cipher.SM4Utils;
import com.drametia.sec.sm.cipher.Util;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public class PersistentEncUtil {
	/**
	 * Sixty-two characters: digits, then lower-case and upper-case letters.
	 */
	private static final String SUPPORTCHAR="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private SM4Utils sm4Utils;

	private SM2Utils sm2Utils;

	public PersistentEncUtil() {
		sm2Utils=new SM2Utils();
		sm4Utils=new SM4Utils();
	
		sm4Utils.setSecretKey(genRandom16String());
		sm4Utils.setHexString(false);
		sm4Utils.setIv(genRandom16String());
		
	}

	public byte[] encrypt(byte[] srcs) {
		// Null input is passed through unchanged; decryption below does the same.
		if (srcs == null) {
			return srcs;
		}
		return sm4Utils.encryptData_CBC(srcs);
	}

	public byte[] deccrypt(byte[] encs) {
		if (encs == null) {
			return encs;
		}
		return sm4Utils.decryptData_CBC(encs);
	}


	/**
	 * Each of the 16 characters is drawn with SecureRandom from the 62 allowed characters.
	 */
	private String genRandom16String() {
		StringBuffer sb=new StringBuffer();
		int length = SUPPORTCHAR.length();
		Random random =new SecureRandom();
		int nextInt =0;
		for (int i = 0; i < 16; i++) {
			nextInt = random.nextInt(length);
			sb.append(SUPPORTCHAR.charAt(nextInt));
		}
		return sb.toString();
	}

	/**
	 * Returns null when encryption throws, and that null is then passed on to the caller.
	 */
	public byte[] getS4Key() {
		String secretKey = sm4Utils.getSecretKey();
		try {
			return sm2Utils.encrypt(secretKey.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getS4IV() {
		String sm4IV = sm4Utils.getIv();
		try {
			return sm2Utils.encrypt(sm4IV.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getS2PriKey() {

		return sm2Utils.getPriKey();
	}

	public byte[] getS2PubKey() {
		return sm2Utils.getPubKey();
	}

	public void setS2PriKey(byte[] key) {
		sm2Utils.setPriKey(key);
		
	}
	public void setS2PubKey(byte[] key) {
		sm2Utils.setPubKey(key);
	}
	
	public void setS4IV(byte[] iv) {
		// A null argument, or a decryption that throws, leaves the random IV from the constructor
		// in place; setS4Key behaves the same way for the key.
		if(iv==null){
			return;
		}
		try {
			byte[] decrypt = sm2Utils.decrypt(iv);
			sm4Utils.setIv(Util.byteToString(decrypt));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setS4Key(byte[] key) {
		if(key==null){
			return;
		}
		try {
			byte[] decrypt = sm2Utils.decrypt(key);
			sm4Utils.setSecretKey(Util.byteToString(decrypt));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
