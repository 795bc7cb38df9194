// Stand-in for the maker's utility library: salted password hashes and symmetric encryption.
package com.telnorio.t3series.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A salted SHA-256 hash as "salt$hash" (Base64), or null for null. */
	public static String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return encode(salt) + "$" + encode(hash(salt, password));
	}

	public static boolean checkPassword(String password, String encrypted) {
		if (password == null || encrypted == null || encrypted.indexOf('$') < 0) {
			return false;
		}
		try {
			String[] parts = encrypted.split("\\$", 2);
			byte[] salt = Base64.getDecoder().decode(parts[0]);
			return MessageDigest.isEqual(hash(salt, password), Base64.getDecoder().decode(parts[1]));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** AES-GCM with a key derived from the given key text; Base64 of the nonce and the cipher text. */
	public static String encrypt(String text, String key) {
		try {
			byte[] nonce = new byte[12];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha256(key.getBytes(StandardCharsets.UTF_8)), 16), "AES"),
					new GCMParameterSpec(128, nonce));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return encode(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hash(byte[] salt, String password) {
		byte[] text = password.getBytes(StandardCharsets.UTF_8);
		return sha256(ByteBuffer.allocate(salt.length + text.length).put(salt).put(text).array());
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
