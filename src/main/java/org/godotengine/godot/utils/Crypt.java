package org.godotengine.godot.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding and Base64 helpers. Failures are thrown unchecked, so callers that do not
 * catch them stop at the first bad input.
 */
public class Crypt {
	/**
	 * PKCS5 padding rounds the ciphertext up to the next 16 bytes. The 17-byte "level=3;coins=120"
	 * becomes 32 bytes, which is 44 Base64 characters.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static class AESKey {
		final SecretKeySpec key;
		final IvParameterSpec iv;

		/**
		 * Lengths are checked only when a cipher is initialised: the key must be 16, 24 or 32
		 * bytes and the IV 16 bytes.
		 */
		public AESKey(byte[] key, byte[] iv) {
			this.key = new SecretKeySpec(key, "AES");
			this.iv = new IvParameterSpec(iv);
		}

		/**
		 * The key is the SHA-256 of the secret and the IV the first 16 bytes of the SHA-256 of
		 * the key, so the same secret always gives the same ciphertext for the same plaintext.
		 */
		public AESKey(String secret) {
			// SHA-256 gives 32 bytes, so a secret always yields an AES-256 key, whatever its
			// length.
			this(sha256(secret.getBytes(StandardCharsets.UTF_8)),
					Arrays.copyOf(sha256(sha256(secret.getBytes(StandardCharsets.UTF_8))), 16));
		}
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] runAES(int mode, byte[] data, AESKey key) {
		try {
			// A fresh Cipher per call, because a Cipher holds state and cannot be shared across
			// threads.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key.key, key.iv);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong key or a corrupt ciphertext fails padding on decrypt and surfaces here as an
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] encryptAES(byte[] data, AESKey key) {
		return runAES(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptAES(byte[] data, AESKey key) {
		return runAES(Cipher.DECRYPT_MODE, data, key);
	}

	/** Single line, so the result can serve as a preferences key. */
	public static String toBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] fromBase64(String data) {
		// DEFAULT also accepts wrapped input. Malformed Base64 throws IllegalArgumentException.
		return Base64.decode(data, Base64.DEFAULT);
	}
}
