package m.client.android.library.core.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * AES/CBC/PKCS5Padding with the key from the app config (CommonLibHandler.g_strAESKey, the UTF-8
 * bytes of the string: 16, 24 or 32 bytes for AES-128/192/256).
 * Cipher data is laid out as IV (16 random bytes) followed by the CBC cipher text; encrypt returns
 * that as Base64 text (no line breaks), decryptToBytes reads it as raw bytes.
 * Without a configured key both methods throw; no built-in key exists.
 */
public class AESUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int BUFFER_SIZE = 4096;

	public AESUtil() {
	}

	/**
	 * Encrypts the UTF-8 bytes of plainText; returns Base64 of IV + cipher text.
	 */
	public String encrypt(String plainText) throws GeneralSecurityException {
		// A null text is encrypted as the empty string, so decrypting it gives back "" and never
		// null.
		if (plainText == null) {
			plainText = "";
		}
		return Base64.encodeToString(encryptToBytes(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * Encrypts the bytes; returns IV + cipher text, as decryptToBytes reads them.
	 */
	public byte[] encryptToBytes(byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for each call makes two encryptions of the same text differ. The IV
		// travels in front of the cipher text, so decrypting needs only the key.
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);

		// PKCS5 pads the cipher text to a multiple of 16. For 5 plain bytes the output is 16 IV +
		// 16 cipher = 32 bytes.
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return out;
	}

	/**
	 * Reads the whole stream (IV + cipher text) and returns the decrypted bytes. The stream is
	 * not closed.
	 */
	public byte[] decryptToBytes(InputStream in) throws IOException, GeneralSecurityException {
		if (in == null) {
			throw new IOException("no input stream");
		}
		// The key is checked before the stream is read, so a missing key fails without consuming
		// the input.
		SecretKeySpec key = getKey();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		byte[] data = bos.toByteArray();
		// At least one cipher block must follow the IV. Exactly 16 bytes would be an IV alone.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("cipher data too short");
		}

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		// A wrong key or altered data most often shows up here as a padding error, which is a
		// GeneralSecurityException.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private SecretKeySpec getKey() throws InvalidKeyException {
		String strKey = CommonLibHandler.getInstance().g_strAESKey;
		if (TextUtils.isEmpty(strKey)) {
			throw new InvalidKeyException("no AES key configured");
		}
		byte[] keyBytes = strKey.getBytes(StandardCharsets.UTF_8);
		// The length is counted in UTF-8 bytes, not characters. A 16-character key with one
		// non-ASCII character is over 16 bytes and is refused.
		if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
			throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes, got " + keyBytes.length);
		}
		return new SecretKeySpec(keyBytes, "AES");
	}
}
