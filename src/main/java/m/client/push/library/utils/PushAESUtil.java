package m.client.push.library.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import m.client.push.library.PushHandler;

/**
 * AES (ECB, PKCS5 padding, Base64 text) over the push storage: the same text always gives the
 * same cipher text, since stored keys are looked up by their encrypted form. The 16-character
 * key is made from the config's security-indexes and the package name.
 */
public class PushAESUtil {
	/**
	 * Built once per process from the first context's config, and every later context reuses that
	 * key.
	 */
	private static PushAESUtil instance;
	private final String key;

	private PushAESUtil(String seed) throws Exception {
		// The first 8 MD5 bytes, as two lowercase hex characters each, make 16 ASCII characters: a
		// 16-byte AES-128 key. A hash starting 0a 1b gives a key starting "0a1b".
		byte[] hash = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 8; i++)
			hex.append(String.format("%02x", hash[i]));
		key = hex.toString();
	}

	public static synchronized PushAESUtil getInstance(Context context) {
		if (instance == null) {
			try {
				// The seed is the security-indexes text followed by the package name, so the same
				// config in another package gives another key.
				instance = new PushAESUtil(PushHandler.getInstance().getPushConfigInfo(context).getSecurityIndexes() + context.getPackageName());
			} catch (Exception e) {
				// A failure is rethrown unchecked and leaves instance null, so the next call tries
				// to build the key again.
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public String encrypt(String text) throws Exception {
		// NO_WRAP keeps the Base64 on one line, so equal texts always give equal stored strings.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	/** The key in its stored (encrypted) form; decrypt(getkey()) gives the key itself */
	public String getkey() throws Exception {
		return encrypt(key);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The hex key is pure ASCII, so each character becomes exactly one key byte.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
		return cipher;
	}
}
