package m.client.push.library.seed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (RFC 4269) of encrypted push messages: ECB with PKCS7 padding over
 * Base64 text; the 128-bit key is the key text's first 16 UTF-8 bytes (zero-filled if shorter).
 */
public class SEED {
	public static byte[] decryptFromBase64(String base64, String key) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
		// The key is cut or zero-filled to 16 bytes. For example, a 20-byte key uses bytes 0–15.
		cipher.init(false, new KeyParameter(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16)));
		byte[] in = Base64.decode(base64, Base64.DEFAULT);
		// getOutputSize is only an upper bound. The padding that doFinal removes is why the result
		// is cut to n: 32 bytes carrying 5 padding bytes yield 27.
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		// Bad padding, as from a wrong key, makes doFinal throw.
		n += cipher.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}
}
